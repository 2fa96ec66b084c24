/*
 * Runs the account, send, share and report jobs end to end through MainActivity's dialogs against
 * a ScrivnServer started on this machine for each test. Dialogs are found by title, their EditText
 * fields filled in layout order and their buttons pressed. What arrived is then read back from the
 * server's own records of scans and reports. The helpers share the activity and origin set in
 * start(), so they work only after @Before, and stop() shuts the server after every test.
 */
package com.solnovo.arcapture

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.ar.core.StandIn
import com.google.ar.core.TrackingState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import scrivn.ScrivnServer

/** Account, send, share and report through MainActivity, against the Scrivn stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
class ScrivnJobsTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own server and no accounts,
     * limits or scans carry over.
     */
    private val server = ScrivnServer()
    private lateinit var origin: String
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // The origin returned here is what the tests sign in to, put in pairing links and compare
        // against the stored account's origin.
        origin = server.startForDebugBuild()
        activity = started().get()
    }

    @After
    fun stop() = server.stop()

    private fun message(d: AlertDialog) = shadowOf(d).message.toString()

    private fun press(d: AlertDialog, which: Int) = d.getButton(which).performClick()

    private fun item(title: Int, index: Int) = shadowOf(activity.dialog(title)).clickOnItem(index)

    /**
     * Walks the view tree depth first and collects every EditText in layout order, which is the
     * order fill() pairs with its texts; a dialog with name, email and password fields takes texts
     * 0, 1 and 2 in that order.
     */
    private fun fields(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { fields(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Types [texts] into the dialog's fields in order and presses its positive button. */
    private fun fill(title: Int, vararg texts: String) {
        val d = activity.dialog(title)
        // zip stops at the shorter list, so fields without a text keep what they hold and extra
        // texts are dropped; fill(plan_title, "12 Elm Street") sets only the first field.
        fields(d.window!!.decorView).zip(texts).forEach { (field, text) -> field.setText(text) }
        press(d, AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * Null means signed out, which is what the wait after sign-out polls for.
     */
    private fun account() = activity.scrivn.storedAccount()

    /** An account made on the server, paired by scanning a pairing link it issued. */
    private fun pairByScan() = activity.pairByScan("$origin/pair?code=" + server.pairingCode(EMAIL))

    /**
     * Start, a 4 m x 3 m room of corner taps, Stop; with [walk], a photo walk in which the depth
     * camera turns round the room first.
     */
    private fun tapRoom(walk: Boolean = false) {
        activity.click(R.id.start_button)
        // Item 1 of the capture choice is the photo walk; the walk branch sets the 4 x 3 x 2.5 m
        // room and tracking before turning, so the turn sees that room.
        item(R.string.capture_choice_title, if (walk) 1 else 0)
        if (walk) {
            StandIn.room = StandIn.Room(4f, 3f, 2.5f)
            StandIn.trackingState = TrackingState.TRACKING
            activity.turnRound(72, stepM = 0.01f)
        }
        // Four corners, then a tap 0.1 m and 0.05 m off the first corner, which closes the room;
        // every tap is at 1.2 m over a floor at 0.
        for ((x, y) in listOf(0f to 0f, 4f to 0f, 4f to 3f, 0f to 3f, 0.1f to 0.05f)) {
            activity.capture.tap(TapSketch.Label.CORNER, TapSketch.Point(x, y, 1.2f), 2.5f, false, 0f, floorZ = 0f)
        }
        activity.click(R.id.stop_button)
    }

    @Test
    fun signUpSignInScansLeftSignOutAndPairing() {
        // The Server field, kept from a first sign-in that stops at the empty email, points the
        // sign-up at the stand-in.
        activity.click(R.id.account_button)
        item(R.string.account_title_signed_out, 0)
        fill(R.string.account_sign_in_title, "", "", origin)
        press(activity.dialog(R.string.account_sign_in_title), AlertDialog.BUTTON_NEGATIVE)
        activity.click(R.id.account_button)
        item(R.string.account_title_signed_out, 1)
        fill(R.string.account_create_title, "Ada Lovelace", EMAIL, PASSWORD)
        // The check-email dialog's positive button leads on to the sign-in dialog that the next
        // fill() works.
        press(activity.dialog(R.string.account_check_email_title), AlertDialog.BUTTON_POSITIVE)

        // A wrong password must bring up account_sign_in_failed with the server's message; its OK
        // returns to sign-in for the right password.
        fill(R.string.account_sign_in_title, EMAIL, "not the password", origin)
        val refused = activity.dialog(R.string.account_sign_in_failed)
        assertEquals("The email or password is not right.", message(refused))
        press(refused, AlertDialog.BUTTON_POSITIVE)
        fill(R.string.account_sign_in_title, EMAIL, PASSWORD, origin)
        // waitFor polls, because the account is stored only once sign-in has answered.
        assertEquals("example.com", waitFor { account() }.organizationName)

        activity.click(R.id.account_button)
        val signedIn = activity.dialog(R.string.account_title)
        // No limit was set for this account, and the message must show 0 of 3 scans used.
        assertTrue(message(signedIn), message(signedIn).contains("0 of 3 free scans used this month."))
        press(signedIn, AlertDialog.BUTTON_NEGATIVE)
        // The account dialog's negative button leads to the sign-out confirmation; the wait after
        // it ends only when no account is stored.
        press(activity.dialog(R.string.account_sign_out_title), AlertDialog.BUTTON_POSITIVE)
        waitFor { if (account() == null) true else null }

        // Scanning a pairing link alone, with no password, must bring back the user's name and the
        // server's origin.
        pairByScan()
        assertEquals("Ada Lovelace", account()!!.userName)
        assertEquals(origin, account()!!.origin)
    }

    @Test
    fun aTappedRoomIsSentIntoANewClaim() {
        server.signUp(EMAIL, PASSWORD, "Ada Lovelace")
        pairByScan()
        tapRoom(walk = true)
        activity.click(R.id.send_button)
        // Item 0 of the send picker, then OK on the level dialog; the server must then hold
        // exactly one scan whose captureId, capture format and photo count match the activity's.
        item(R.string.send_pick_title, 0)
        press(activity.dialog(R.string.send_level_title), AlertDialog.BUTTON_POSITIVE)
        activity.dialog(R.string.send_done_title)
        val scan = server.scans().single()
        assertEquals(activity.captureId, scan["captureId"])
        assertEquals("arcapture-room/1", (scan["capture"] as Map<*, *>)["format"])
        assertEquals(activity.keyframes.count, scan["photos"])
    }

    @Test
    fun sharingWritesThePlanAndPastTheFreeScansIsRefused() {
        server.signUp(EMAIL, PASSWORD, "Ada Lovelace")
        // A limit of 1 lets the first share through and refuses the second.
        server.setScanLimit(EMAIL, 1)
        pairByScan()
        tapRoom()
        activity.click(R.id.share_button)
        fill(R.string.plan_title, "12 Elm Street")
        // The share starts a chooser whose EXTRA_INTENT is an ACTION_SEND_MULTIPLE; files are
        // keyed by extension, so a single jpg is looked at, and it must be non-empty and among the
        // shared streams.
        val chooser = waitFor { shadowOf(activity).nextStartedActivity }
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val shared = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val files = PlanFiles.folder(activity).listFiles()!!.associateBy { it.name.substringAfterLast('.') }
        assertTrue(files.keys.toString(), files.getValue("jpg").length() > 0)
        assertTrue(shared.toString(), shared.contains(PlanFiles.uri(files.getValue("jpg"))))

        // A new capture is one more scan: past the month's one, the share is refused.
        tapRoom()
        activity.click(R.id.share_button)
        assertEquals("You've used your 1 free scans this month.", message(activity.dialog(R.string.account_no_scans_title)))
    }

    @Test
    fun theRawExportsLieBesideThePlan() {
        // No account is signed in here: shareFiles() must still write the raw exports, with one
        // walk frame per keyframe and at least three.
        tapRoom(walk = true)
        val files = activity.shareFiles()
        // A PLY file begins with "ply" and a newline.
        assertEquals("ply\n", files.getValue("points.ply").readBytes().decodeToString(0, 4))
        val frames = JSONObject(files.getValue("walk.json").readText()).getJSONArray("frames")
        assertEquals(activity.keyframes.count, frames.length())
        assertTrue(frames.length() >= 3)
        val dims = roomDims(files.getValue("room.json"))
        assertEquals(3.0, dims[0], 0.1)
        assertEquals(4.0, dims[1], 0.1)
    }

    @Test
    fun aReportReachesScrivn() {
        server.signUp(EMAIL, PASSWORD, "Ada Lovelace")
        pairByScan()
        tapRoom()
        activity.click(R.id.review_report)
        val d = activity.dialog(R.string.report_title)
        fields(d.window!!.decorView)[0].setText("The door came out too wide")
        press(d, AlertDialog.BUTTON_POSITIVE)
        activity.dialog(R.string.report_sent_title)
        val report = server.reports().single()
        assertEquals("The door came out too wide", report["note"])
        assertEquals(activity.captureId, report["captureId"])
        assertEquals(EMAIL, report["account"])
    }

    @Test
    fun leavingWhileAReportIsSentShowsNoDialogOnTheClosedScreen() {
        server.signUp(EMAIL, PASSWORD, "Ada Lovelace")
        pairByScan()
        // The report is sent on a thread named scan-report; idling the main looper lets the press
        // start the send, and finish() comes before that thread is joined, so its answer arrives
        // after the screen closed. The report must still reach the server, but the last dialog
        // must not be a showing report_sent dialog.
        activity.click(R.id.review_report)
        press(activity.dialog(R.string.report_title), AlertDialog.BUTTON_POSITIVE)
        shadowOf(Looper.getMainLooper()).idle()
        activity.finish()
        Thread.getAllStackTraces().keys.filter { it.name == "scan-report" }.forEach { it.join() }
        assertEquals(1, server.reports().size)
        val last = latestDialog()
        assertTrue(!last.isShowing || shadowOf(last).title != activity.getString(R.string.report_sent_title))
    }

    companion object {
        const val EMAIL = "ada@example.com"
        const val PASSWORD = "difference engine"
    }
}
