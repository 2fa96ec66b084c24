package com.solnovo.arcapture

import android.Manifest
import android.app.AlertDialog
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.google.ar.core.Pose
import com.google.ar.core.StandIn
import com.google.ar.core.TrackingState
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import scrivn.ScrivnServer
import java.io.File
import java.time.Duration
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

// How the MainActivity tests drive the app: start it, press its views, answer its dialogs, move the stand-in camera.

/** MainActivity set up with the camera allowed and its GL surface made, 1080 x 1920. */
fun started(): ActivityController<MainActivity> {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    return Robolectric.buildActivity(MainActivity::class.java).setup().also {
        it.get().renderer.onSurfaceCreated(null, null)
        it.get().renderer.onSurfaceChanged(null, 1080, 1920)
    }
}

/** Start, and the start dialog's [choice] (0: sketch only, 1: with the photo walk). */
fun MainActivity.start(choice: Int = 0) {
    click(R.id.start_button)
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice)
}

fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun MainActivity.status() = text(R.id.status)

/** Runs the main looper until [what] gives a value; network calls and file writers run on worker threads. */
fun <T> waitFor(what: () -> T?): T {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        what()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/** The dialog titled [title], once it shows. */
fun MainActivity.dialog(title: Int): AlertDialog = waitFor {
    (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && shadowOf(it).title == getString(title) }
}

/** The latest dialog, once the main looper has run. */
fun latestDialog(): AlertDialog {
    shadowOf(Looper.getMainLooper()).idle()
    return ShadowAlertDialog.getLatestAlertDialog()
}

/** The stand-in camera at [eye], turned [yaw] left of -z and [pitch] up (radians), as a quaternion of half angles. */
fun aim(yaw: Double, pitch: Double, eye: FloatArray = FloatArray(3)) {
    val h = yaw / 2; val p = pitch / 2
    StandIn.cameraPose = Pose(eye, floatArrayOf((cos(h) * sin(p)).toFloat(), (sin(h) * cos(p)).toFloat(),
        (-sin(h) * sin(p)).toFloat(), (cos(h) * cos(p)).toFloat()))
}

/** The stand-in camera at [eye] looking at [at]. */
fun aimAt(at: FloatArray, eye: FloatArray = FloatArray(3)) {
    val x = at[0] - eye[0]; val y = at[1] - eye[1]; val z = at[2] - eye[2]
    aim(atan2(-x, -z).toDouble(), atan2(y, hypot(x, z)).toDouble(), eye)
}

/** One camera frame, 0.1 s after the last. */
fun MainActivity.frame() {
    ShadowSystemClock.advanceBy(Duration.ofMillis(100))
    renderer.onDrawFrame(null)
}

/** [frames] frames with the camera [pitchDeg] up, turned round [turns] times, stepping [stepM] along x a frame. */
fun MainActivity.turnRound(frames: Int, turns: Int = 1, stepM: Float = 0f, pitchDeg: Double = -20.0) {
    for (i in 0 until frames) {
        aim(2 * Math.PI * turns * i / frames, Math.toRadians(pitchDeg), floatArrayOf(stepM * i, 0f, 0f))
        frame()
    }
}

/** [frames] frames with the camera at eye level in the room's middle looking at (x, y, z). */
fun MainActivity.lookAt(x: Float, y: Float, z: Float, frames: Int = 1) {
    aimAt(floatArrayOf(x, y, z))
    repeat(frames) { frame() }
}

/** A tap on the camera view, looking at (x, y, z). */
fun MainActivity.tapAt(x: Float, y: Float, z: Float) {
    lookAt(x, y, z)
    click(R.id.gl_view)
}

/** The stand-in's 4 m x 3 m box room's corners (x, z), going round. */
val BOX_CORNERS = listOf(-2f to -1.5f, 2f to -1.5f, 2f to 1.5f, -2f to 1.5f)

/** The box's four corners at eye level going round, then corner 1 again, which closes the room. */
fun MainActivity.tapTheBox() {
    for ((x, z) in BOX_CORNERS + BOX_CORNERS.take(1)) tapAt(x, 0f, z)
}

/** Opens Review from the mini-map, then touches its plan at [along] metres along wall [edge] of the current room. */
fun MainActivity.touchWall(edge: Int, along: Float) {
    click(R.id.mini_map)
    shadowOf(Looper.getMainLooper()).idle()
    val uv = capture.captureSnapshot().currentRoom.outline!!.uv
    val j = (edge + 1) % (uv.size / 2)
    val len = hypot(uv[2 * j] - uv[2 * edge], uv[2 * j + 1] - uv[2 * edge + 1])
    val u = uv[2 * edge] + (uv[2 * j] - uv[2 * edge]) * along / len
    val v = uv[2 * edge + 1] + (uv[2 * j + 1] - uv[2 * edge + 1]) * along / len
    val origin = previewPlan.uvAt(0f, 0f)!!
    val scale = previewPlan.drawnScale
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
        findViewById<View>(R.id.preview_view).dispatchTouchEvent(
            MotionEvent.obtain(0, 0, action, (u - origin[0]) * scale, (v - origin[1]) * scale, 0))
}

/** Share, the plan's title left empty: the files saved, by what follows their time stamp. */
fun MainActivity.shareFiles(): Map<String, File> {
    click(R.id.share_button)
    dialog(R.string.plan_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    waitFor { shadowOf(this).nextStartedActivity }
    return PlanFiles.folder(this).listFiles()!!.associateBy { it.name.substringAfterLast('-') }
}

/** room.json's width and depth, the shorter first. */
fun roomDims(json: File) = JSONObject(json.readText()).let { listOf(it.getDouble("width_m"), it.getDouble("depth_m")).sorted() }

/** MainActivity started with the camera allowed in the stand-in's 4 m x 3 m box room, tracking. */
fun boxStarted(): MainActivity {
    StandIn.room = StandIn.Room(4f, 3f, 2.5f)
    StandIn.trackingState = TrackingState.TRACKING
    return started().get()
}

/** The box room started, sketch only, with the box tapped round and closed. */
fun boxTapped(): MainActivity = boxStarted().apply { start(); tapTheBox() }

/** The account's Scan a pairing code, the scanner reading [link], until the pairing is stored. */
fun MainActivity.pairByScan(link: String) {
    GmsBarcodeScanning.stage(link)
    click(R.id.account_button)
    shadowOf(dialog(R.string.account_title_signed_out)).clickOnItem(2)
    dialog(R.string.send_pair_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    waitFor { scrivn.storedAccount() }
}

/** Starts the Scrivn stand-in on this machine for a debuggable build (the sign-in form's Server field, pairing links to any host); its origin. */
fun ScrivnServer.startForDebugBuild(): String {
    val app = RuntimeEnvironment.getApplication()
    app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    return "http://127.0.0.1:" + start(0)
}
