package com.solnovo.arcapture

import android.app.AlertDialog
import android.opengl.GLES20
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.webkit.ValueCallback
import android.webkit.WebView
import com.google.ar.core.StandIn
import com.google.ar.core.TrackingState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView
import scrivn.ScrivnServer

/**
 * The exterior and its finish through MainActivity: the house is the ARCore stand-in's
 * box, 10 m x 8 m, seen from outside; the finish runs the stand-in engine script against the
 * Scrivn stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ExteriorJobsTest.FramebufferGles::class, ExteriorJobsTest.ScriptWebView::class])
class ExteriorJobsTest {

    /** Robolectric's GL does nothing: here a shader is made and compiles and a framebuffer is complete, so frames can be grabbed. */
    @Implements(GLES20::class)
    class FramebufferGles {
        companion object {
            @JvmStatic @Implementation fun glCreateShader(type: Int) = type
            @JvmStatic @Implementation fun glCheckFramebufferStatus(target: Int) = GLES20.GL_FRAMEBUFFER_COMPLETE
            @JvmStatic @Implementation fun glGetShaderiv(shader: Int, pname: Int, params: IntArray, offset: Int) { params[offset] = 1 }
        }
    }

    /** Robolectric's WebView runs no script: this one runs what is evaluated in Rhino, with the page's ScanBridge. */
    @Implements(WebView::class)
    class ScriptWebView : ShadowWebView() {
        @field:RealObject lateinit var real: WebView
        private fun <T> js(run: (Context) -> T): T = Context.enter().let { cx ->
            cx.optimizationLevel = -1
            try { run(cx) } finally { Context.exit() }
        }
        private val scope = js { it.initStandardObjects() }

        /** The engine's bridge, whose class the script cannot reach. */
        class Bridge(private val target: Any) {
            private fun call(name: String, vararg args: Any?): Any? =
                target.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(target, *args)
            fun input(id: String) = call("input", id) as String
            fun put(id: String, piece: String) { call("put", id, piece) }
            fun done(id: String, error: String) { call("done", id, error) }
        }

        @Implementation
        override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
            js { ScriptableObject.putProperty(scope, "ScanBridge", Context.javaToJS(Bridge(getJavascriptInterface("ScanBridge")), scope)) }
            Handler(Looper.getMainLooper()).post { webViewClient.onPageFinished(real, baseUrl) }
        }

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            val r = js { it.evaluateString(scope, script, "page", 1, null) }
            callback?.onReceiveValue(if (r is CharSequence) JSONObject.quote(r.toString()) else "null")
        }
    }

    private val server = ScrivnServer()
    private lateinit var origin: String
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        origin = server.startForDebugBuild()
        StandIn.room = StandIn.Room(10f, 8f, 3f)
        StandIn.trackingState = TrackingState.TRACKING
        activity = started().get()
    }

    @After
    fun stop() = server.stop()


    /** The start dialog's handler, given the exterior (the build's switch offers Open Scrivn in its place). */
    private fun startExterior() {
        MainActivity::class.java.getDeclaredMethod("onStartChoice", OutsideInScrivn.Choice::class.java)
            .apply { isAccessible = true }.invoke(activity, OutsideInScrivn.Choice.EXTERIOR_AR)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
    }

    /** One frame with the camera at [eye] looking at [at]. */
    private fun look(eye: FloatArray, at: FloatArray) {
        aimAt(at, eye)
        activity.renderer.onDrawFrame(null)
    }

    /** A tap on the camera view. */
    private fun tap() {
        val t = SystemClock.uptimeMillis()
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            activity.findViewById<View>(R.id.gl_view).dispatchTouchEvent(MotionEvent.obtain(t, t, a, 540f, 960f, 0))
    }

    /** Side [k] of [sides] of the box walked: its bottom-left then bottom-right corner, aimed at from 3 m out. */
    private fun walkSide(k: Int, sides: Int = 4) {
        // Outward normal, and the left corner seen from outside, for the south, east, north and west faces.
        val (nx, nz) = listOf(0f to 1f, 1f to 0f, 0f to -1f, -1f to 0f)[k]
        val ends = listOf(floatArrayOf(-4.7f, 4f, 4.7f, 4f), floatArrayOf(5f, 3.7f, 5f, -3.7f),
            floatArrayOf(4.7f, -4f, -4.7f, -4f), floatArrayOf(-5f, -3.7f, -5f, 3.7f))[k]
        for (e in 0..1) {
            val at = floatArrayOf(ends[2 * e], -1.1f, ends[2 * e + 1])
            look(floatArrayOf(at[0] + 3 * nx, 0f, at[2] + 3 * nz), at)
            tap()
        }
        if (k < sides - 1) activity.click(R.id.ext_guide_button1)
    }

    /** A photo of the south face, whole, from 9 m out. */
    private fun photoOfTheFront() {
        activity.click(R.id.chip_ext_photo)
        look(floatArrayOf(0f, 0f, 13f), floatArrayOf(0f, 0.1f, 4f))
    }

    @Test
    fun walkingRoundClosesTheFootprintKeepsASidePhotoAndShowsTheSide() {
        startExterior()
        assertTrue(activity.photoRoute)
        for (k in 0..3) walkSide(k)
        val x = activity.capture.exterior
        assertTrue(x.footprint().closed)
        assertEquals(4, x.footprint().sides.size)
        assertEquals(activity.getString(R.string.guide_lap_closed_tape), activity.text(R.id.status))

        photoOfTheFront()
        assertEquals("Photo 1 · covers: Side 1", activity.text(R.id.status).substringBefore(" · square").substringBefore(" · the"))

        activity.click(R.id.ext_guide)
        activity.click(R.id.ext_prev)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.exterior_overlay).visibility)
        assertEquals("Side 3", activity.text(R.id.exterior_title))
        assertEquals(listOf(TapSketch.feetInches(x.elevation(2)!!.lengthM), "Photos: "), activity.text(R.id.exterior_line).lines().map { it.take(8) })
        assertEquals(10f, x.elevation(2)!!.lengthM, 0.2f)
    }

    @Test
    fun aPhotoAlongTheFrontWithItsLeftEndBehindTheCameraCoversIt() {
        startExterior()
        for (k in 0..3) walkSide(k)
        activity.click(R.id.chip_ext_photo)
        look(floatArrayOf(2f, 0f, 6f), floatArrayOf(4f, -1.1f, 4f))
        assertEquals("Photo 1 · covers: Side 1", activity.text(R.id.status).substringBefore(" · square").substringBefore(" · the"))
    }

    /** An account paired by scanning a link the server issued. */
    private fun pair() {
        server.signUp(EMAIL, "correct horse", "Ada Lovelace")
        server.setScanLimit(EMAIL, 1)
        activity.pairByScan("$origin/pair?code=" + server.pairingCode(EMAIL))
    }

    /** Stop, past the photo checklist. */
    private fun stopPastChecklist() {
        activity.click(R.id.stop_button)
        if (activity.state.capturing) activity.dialog(R.string.photo_checklist_stop_title).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Stop, past the photo checklist, and the guide's Finish exterior. */
    private fun stopAndFinish() {
        stopPastChecklist()
        assertEquals("Finish exterior", activity.text(R.id.ext_guide_button1))
        activity.click(R.id.ext_guide_button1)
    }

    @Test
    fun finishingTracesThePhotographedSideAndPastTheFreeScansIsRefused() {
        pair()
        startExterior()
        for (k in 0..3) walkSide(k)
        photoOfTheFront()
        stopAndFinish()
        val trace = waitFor { server.traces().singleOrNull() }
        assertEquals(activity.captureId, trace["captureId"])
        assertEquals(0.0, trace["index"])
        waitFor { activity.text(R.id.roof_line).takeIf { it.contains("read off 1 photo(s)") } }
        assertTrue(activity.text(R.id.roof_line), activity.text(R.id.roof_line).contains(" SQ · pitch 4/12 (assumed)"))

        // A second capture is one more scan: past the month's one, Scrivn refuses to read it.
        startExterior()
        walkSide(0, sides = 1)
        photoOfTheFront()
        stopAndFinish()
        waitFor { activity.text(R.id.roof_status).takeIf { it == "You've used your 1 free scans this month." } }
        assertEquals(1, server.traces().size)
    }

    @Test
    fun finishTappedTwiceReadsThePhotographedSideOnce() {
        pair()
        startExterior()
        for (k in 0..3) walkSide(k)
        photoOfTheFront()
        stopAndFinish()
        activity.click(R.id.ext_guide_button1)
        waitFor { activity.text(R.id.roof_line).takeIf { it.contains("read off 1 photo(s)") } }
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(1, server.traces().size)
    }

    @Test
    fun afterUndoTheNextCornerTapIsTaken() {
        startExterior()
        walkSide(0, sides = 1)
        activity.click(R.id.ext_undo)
        tap()
        assertEquals(2, activity.capture.exterior.side(0).base.size)
    }

    /** Stopped, the roof screen opened, until the stand-in engine's roof shows. */
    private fun roofLine(): String {
        stopPastChecklist()
        activity.click(R.id.ext_roof)
        return waitFor { activity.text(R.id.roof_line).takeIf { "Footprint" in it } }
    }

    @Test
    fun theRoofsEndsTurnAnEndToHipAndTheRoofWithIt() {
        startExterior()
        for (k in 0..3) walkSide(k)
        val gable = roofLine()
        assertTrue(gable, "Ends: Side 2 gable (assumed) · Side 4 gable (assumed)" in gable && "0 hip(s)" in gable)
        activity.click(R.id.roof_ends)
        shadowOf(latestDialog()).clickOnItem(0)
        val hip = waitFor { activity.text(R.id.roof_line).takeIf { "Side 2 hip" in it } }
        assertTrue(hip, "2 hip(s)" in hip && "2 rake(s)" in hip)
    }

    @Test
    fun aGarageDoorTypedAgainstATappedOneScalesTheFootprint() {
        startExterior()
        for (k in 0..3) walkSide(k)
        // A 3 m garage door on the west face, the side walked last: a corner at its threshold, then the opposite top corner.
        activity.click(R.id.chip_ext_hand)
        shadowOf(latestDialog()).clickOnItem(1)
        for ((z, y) in listOf(1.5f to -1.1f, -1.5f to 0.8f)) { look(floatArrayOf(-8f, 0f, z), floatArrayOf(-5f, y, z)); tap() }
        activity.click(R.id.ext_guide_button2)
        latestDialog().run {
            (shadowOf(this).view as EditText).setText("9 ft")
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        val line = roofLine()
        assertTrue(line, "Scaled to the garage door: 9 ft." in line)
        val m2 = Regex("Footprint ([0-9.]+) m").find(line)!!.groupValues[1].toFloat()
        assertEquals(80f * (9 * 0.3048f / 3f) * (9 * 0.3048f / 3f), m2, 2f)
    }

    private companion object {
        const val EMAIL = "ada@example.com"
    }
}
