package com.solnovo.arcapture

import android.Manifest
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.ar.core.Pose
import com.google.ar.core.StandIn
import com.google.ar.core.TrackingState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** Jobs J4-J8 and J15 through MainActivity, tapping the stand-in's 4 m x 3 m box room from its middle. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTapsTest {

    private lateinit var activity: MainActivity

    @Before
    fun startSketchOnly() {
        StandIn.room = StandIn.Room(4f, 3f, 2.5f)
        StandIn.trackingState = TrackingState.TRACKING
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.renderer.onSurfaceCreated(null, null)
        activity.renderer.onSurfaceChanged(null, 1080, 1920)
        click(R.id.gl_view)
        assertEquals(activity.getString(R.string.line_start_first), status())
        click(R.id.start_button)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun status() = activity.findViewById<TextView>(R.id.status).text.toString()
    private fun latest(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Frames 0.1 s apart with the camera at eye level in the middle looking at (x, y, z). */
    private fun lookAt(x: Float, y: Float, z: Float, frames: Int = 1) {
        val yaw = atan2(-x, -z) / 2; val pitch = atan2(y, hypot(x, z)) / 2
        StandIn.cameraPose = Pose(floatArrayOf(0f, 0f, 0f),
            floatArrayOf(cos(yaw) * sin(pitch), sin(yaw) * cos(pitch), -sin(yaw) * sin(pitch), cos(yaw) * cos(pitch)))
        repeat(frames) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100))
            activity.renderer.onDrawFrame(null)
        }
    }

    private fun tapAt(x: Float, y: Float, z: Float) { lookAt(x, y, z); click(R.id.gl_view) }

    private val corners = listOf(-2f to -1.5f, 2f to -1.5f, 2f to 1.5f, -2f to 1.5f)

    /** The four corners at eye level going round, then corner 1 again closes the room. */
    private fun tapTheBox() {
        for ((x, z) in corners + corners.take(1)) tapAt(x, 0f, z)
    }

    @Test
    fun fourCornerTapsCloseTheRoomTheMiniMapShowsAndACornerTappedTwiceIsRefused() {
        tapAt(-2f, 0f, -1.5f)
        tapAt(2f, 0f, -1.5f)
        tapAt(2f, 0f, -1.5f)
        assertEquals("That corner is set — aim at the next one", status())
        assertEquals(2, activity.capture.current.cornerCount)
        for ((x, z) in corners.drop(2) + corners.take(1)) tapAt(x, 0f, z)
        val dims = activity.capture.captureSnapshot().currentRoom.dims!!
        assertEquals(7f, dims.widthM + dims.depthM, 0.1f)
        assertEquals(12f, dims.widthM * dims.depthM, 0.3f)
    }

    @Test
    fun aDoorsTwoJambTapsPlaceADoor() {
        tapTheBox()
        click(R.id.chip_door)
        tapAt(-0.5f, 0f, -1.5f)
        assertEquals("Door 1 · tap 2 of 2", activity.findViewById<TextView>(R.id.step_indicator).text.toString())
        tapAt(0.4f, 0f, -1.5f)
        val placed = activity.capture.captureSnapshot().currentRoom.placed.single()
        assertEquals(TapSketch.Label.DOOR, placed.opening.label)
        assertEquals(0.9f, placed.widthM, 0.05f)
    }

    @Test
    fun aBaseCabinetFourStairsTapsACeilingTapAndATubEachGiveTheirItem() {
        tapTheBox()
        click(R.id.chip_cabinet)
        shadowOf(latest()).clickOnItem(0)
        tapAt(2f, -0.5f, -1f)
        tapAt(2f, -0.5f, 0.2f)
        click(R.id.chip_stairs_bar)
        for ((x, z) in listOf(-1.5f to 0.5f, -0.7f to 0.5f, -0.7f to -0.9f, -1.5f to -0.9f)) tapAt(x, -1.4f, z)
        assertEquals(1, activity.capture.current.stairs.size)
        click(R.id.chip_ceiling)
        tapAt(0.5f, 1.1f, 0.3f)
        assertTrue(activity.capture.current.ownCeiling().measured)
        click(R.id.chip_fixture)
        shadowOf(latest()).clickOnItem(0)
        tapAt(-2f, -0.9f, 0.2f)
        tapAt(-2f, -0.9f, 1.4f)
        assertEquals(listOf(TapSketch.Tier.BASE, TapSketch.Tier.TUB), activity.capture.current.cabinets.map { it.tier })
    }

    /** The box's door on its north wall, jambs tapped left to right or (from its other side) right to left. */
    private fun tapTheDoor(from: Float, to: Float) {
        click(R.id.chip_door)
        tapAt(from, 0f, -1.5f)
        tapAt(to, 0f, -1.5f)
        click(R.id.chip_corner)
    }

    private fun more(item: Int, then: Int) {
        click(R.id.chip_more)
        shadowOf(latest()).clickOnItem(item)
        shadowOf(latest()).clickOnItem(then)
    }

    @Test
    fun undoNextRoomJoinRoomsAndALevelAboveEachChangeTheCapture() {
        tapTheBox()
        click(R.id.chip_undo)
        assertTrue(!activity.capture.current.closed)
        tapAt(-2f, 0f, -1.5f)
        tapTheDoor(-0.5f, 0.4f)
        val epoch = activity.capture.currentEpoch
        click(R.id.chip_next_room)
        assertEquals(2, activity.capture.roomCount)
        assertTrue(activity.capture.currentEpoch > epoch)
        tapTheBox()
        tapTheDoor(0.4f, -0.5f)
        more(7, 0)
        assertTrue(activity.capture.isAnchored(1))
        more(8, 3)
        assertEquals(0, activity.capture.currentIndex)
        more(8, 0)
        assertEquals(listOf(0, 1), activity.capture.levels)
        assertEquals(1, activity.capture.currentLevel)
    }

    @Test
    fun aTrackingLossAsksForACornerAgainAndTappingItRelinks() {
        for ((x, z) in corners.take(3)) tapAt(x, 0f, z)
        // Taps in the seconds before a drop are taken back: these were tapped before that.
        lookAt(2f, 0f, 1.5f, 40)
        StandIn.trackingState = TrackingState.PAUSED
        lookAt(2f, 0f, 1.5f, 15)
        StandIn.trackingState = TrackingState.TRACKING
        lookAt(2f, 0f, 1.5f, 25)
        assertEquals(Copy.line(RelinkAsk.askLine(3)), status())
        click(R.id.gl_view)
        assertEquals(Copy.line(RelinkAsk.LINKED_LINE), status())
        tapAt(-2f, 0f, 1.5f)
        assertEquals(4, activity.capture.current.cornerCount)
        // Re-find from the More… sheet asks for two corners far apart.
        click(R.id.chip_more)
        shadowOf(latest()).clickOnItem(9)
        repeat(2) {
            val n = Regex("corner (\\d)").find(status())!!.groupValues[1].toInt()
            tapAt(corners[n - 1].first, 0f, corners[n - 1].second)
        }
        assertEquals(Copy.line(RelinkAsk.LINKED_LINE), status())
    }

    @Test
    fun helpOpensTheChipsTextAndTheStepsTheWalkStripFollowsAndThreeRefusalsOfOneKindShowTheirTip() {
        click(R.id.chip_help)
        assertEquals(Instructions.forLabel(TapSketch.Label.CORNER), shadowOf(latest()).message)
        latest().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertEquals(activity.getString(R.string.howto_title), shadowOf(latest()).title)
        click(R.id.chip_more)
        shadowOf(latest()).clickOnItem(10)
        val walk = activity.findViewById<TextView>(R.id.walk_counter)
        assertEquals(Walkthrough.counter(Walkthrough.Step.FIRST_CORNER), walk.text.toString())
        tapTheBox()
        assertEquals(Walkthrough.counter(Walkthrough.Step.DOOR), walk.text.toString())
        repeat(3) { tapAt(2f, 0f, 1.5f) }
        assertEquals(Tips.tipFor(Tips.Kind.CLOSED_ROOM).title, shadowOf(latest()).title)
    }
}
