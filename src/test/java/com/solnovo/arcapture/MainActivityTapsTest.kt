package com.solnovo.arcapture

import android.app.AlertDialog
import android.widget.TextView
import com.google.ar.core.StandIn
import com.google.ar.core.TrackingState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** Taps, rooms and levels, tracking loss and help through MainActivity, tapping the stand-in's 4 m x 3 m box room from its middle. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTapsTest {

    private lateinit var activity: MainActivity

    @Before
    fun startSketchOnly() {
        activity = boxStarted()
        // A tap before Start is refused with the start-first line.
        activity.click(R.id.gl_view)
        assertEquals(activity.getString(R.string.line_start_first), activity.status())
        activity.start()
    }


    @Test
    fun fourCornerTapsCloseTheRoomTheMiniMapShowsAndACornerTappedTwiceIsRefused() {
        activity.tapAt(-2f, 0f, -1.5f)
        activity.tapAt(2f, 0f, -1.5f)
        // A second tap on the same corner is refused, and the count stays at 2.
        activity.tapAt(2f, 0f, -1.5f)
        assertEquals("That corner is set — aim at the next one", activity.status())
        assertEquals(2, activity.capture.current.cornerCount)
        // drop(2) + take(1) taps the third and fourth corners, then the first again to close the
        // room.
        for ((x, z) in BOX_CORNERS.drop(2) + BOX_CORNERS.take(1)) activity.tapAt(x, 0f, z)
        val dims = activity.capture.captureSnapshot().currentRoom.dims!!
        // For 4 m × 3 m, width + depth is 7 and the area is 12.
        assertEquals(7f, dims.widthM + dims.depthM, 0.1f)
        assertEquals(12f, dims.widthM * dims.depthM, 0.3f)
    }

    @Test
    fun aDoorsTwoJambTapsPlaceADoor() {
        activity.tapTheBox()
        activity.click(R.id.chip_door)
        activity.tapAt(-0.5f, 0f, -1.5f)
        // After the first jamb, the indicator asks for the second tap.
        assertEquals("Door 1 · tap 2 of 2", activity.text(R.id.step_indicator))
        activity.tapAt(0.4f, 0f, -1.5f)
        val placed = activity.capture.captureSnapshot().currentRoom.placed.single()
        assertEquals(TapSketch.Label.DOOR, placed.opening.label)
        // Jambs at x = -0.5 and 0.4 are 0.9 m apart.
        assertEquals(0.9f, placed.widthM, 0.05f)
    }

    @Test
    fun aBaseCabinetFourStairsTapsACeilingTapAndATubEachGiveTheirItem() {
        activity.tapTheBox()
        activity.click(R.id.chip_cabinet)
        // Item 0 of the cabinet dialog gives a BASE tier; the two taps run along the east wall at
        // -0.5 m.
        shadowOf(latestDialog()).clickOnItem(0)
        activity.tapAt(2f, -0.5f, -1f)
        activity.tapAt(2f, -0.5f, 0.2f)
        activity.click(R.id.chip_stairs_bar)
        // The four stairs taps at -1.4 m make a single flight.
        for ((x, z) in listOf(-1.5f to 0.5f, -0.7f to 0.5f, -0.7f to -0.9f, -1.5f to -0.9f)) activity.tapAt(x, -1.4f, z)
        assertEquals(1, activity.capture.current.stairs.size)
        activity.click(R.id.chip_ceiling)
        activity.tapAt(0.5f, 1.1f, 0.3f)
        // A ceiling tap marks the room's own ceiling as measured.
        assertTrue(activity.capture.current.ownCeiling().measured)
        activity.click(R.id.chip_fixture)
        // Item 0 of the fixture dialog gives a TUB, which is added to cabinets after the base.
        shadowOf(latestDialog()).clickOnItem(0)
        activity.tapAt(-2f, -0.9f, 0.2f)
        activity.tapAt(-2f, -0.9f, 1.4f)
        assertEquals(listOf(TapSketch.Tier.BASE, TapSketch.Tier.TUB), activity.capture.current.cabinets.map { it.tier })
    }

    /** The box's door on its north wall, jambs tapped left to right or (from its other side) right to left. */
    private fun tapTheDoor(from: Float, to: Float) {
        activity.click(R.id.chip_door)
        activity.tapAt(from, 0f, -1.5f)
        activity.tapAt(to, 0f, -1.5f)
        // The tool goes back to Corner, so the next tap is read as a corner.
        activity.click(R.id.chip_corner)
    }

    private fun more(item: Int, then: Int) {
        activity.click(R.id.chip_more)
        shadowOf(latestDialog()).clickOnItem(item)
        // Picks an item on the More sheet, then an item in the dialog that opens next.
        shadowOf(latestDialog()).clickOnItem(then)
    }

    @Test
    fun undoNextRoomJoinRoomsAndALevelAboveEachChangeTheCapture() {
        activity.tapTheBox()
        // Undo takes back the closing tap and reopens the room.
        activity.click(R.id.chip_undo)
        assertTrue(!activity.capture.current.closed)
        // Tapping the first corner again closes the room once more.
        activity.tapAt(-2f, 0f, -1.5f)
        tapTheDoor(-0.5f, 0.4f)
        val epoch = activity.capture.currentEpoch
        activity.click(R.id.chip_next_room)
        assertEquals(2, activity.capture.roomCount)
        // A new room starts a later epoch.
        assertTrue(activity.capture.currentEpoch > epoch)
        activity.tapTheBox()
        // The same door is tapped from the second room's side, with its jambs in reverse order.
        tapTheDoor(0.4f, -0.5f)
        more(7, 0)
        // More item 7, choice 0, anchors room 1.
        assertTrue(activity.capture.isAnchored(1))
        more(8, 3)
        // More item 8 with choice 3 leaves room 0 current.
        assertEquals(0, activity.capture.currentIndex)
        // More item 8 with choice 0 adds level 1 and makes it current.
        more(8, 0)
        assertEquals(listOf(0, 1), activity.capture.levels)
        assertEquals(1, activity.capture.currentLevel)
    }

    @Test
    fun aTrackingLossAsksForACornerAgainAndTappingItRelinks() {
        for ((x, z) in BOX_CORNERS.take(3)) activity.tapAt(x, 0f, z)
        // Taps in the seconds before a drop are taken back: these were tapped before that.
        activity.lookAt(2f, 0f, 1.5f, 40)
        StandIn.trackingState = TrackingState.PAUSED
        activity.lookAt(2f, 0f, 1.5f, 15)
        StandIn.trackingState = TrackingState.TRACKING
        activity.lookAt(2f, 0f, 1.5f, 25)
        // After tracking returns, the ask names corner 3.
        assertEquals(Copy.line(RelinkAsk.askLine(3)), activity.status())
        // A tap answers the ask and re-links.
        activity.click(R.id.gl_view)
        assertEquals(Copy.line(RelinkAsk.LINKED_LINE), activity.status())
        activity.tapAt(-2f, 0f, 1.5f)
        assertEquals(4, activity.capture.current.cornerCount)
        // Re-find from the More… sheet asks for two corners far apart, then a third off their line.
        activity.click(R.id.chip_more)
        shadowOf(latestDialog()).clickOnItem(9)
        repeat(3) {
            // The corner number in the status is 1-based, so BOX_CORNERS[n − 1] is the corner
            // asked for.
            val n = Regex("corner (\\d)").find(activity.status())!!.groupValues[1].toInt()
            activity.tapAt(BOX_CORNERS[n - 1].first, 0f, BOX_CORNERS[n - 1].second)
        }
        assertEquals(Copy.line(RelinkAsk.LINKED_LINE), activity.status())
    }

    @Test
    fun helpOpensTheChipsTextAndTheStepsTheWalkStripFollowsAndThreeRefusalsOfOneKindShowTheirTip() {
        activity.click(R.id.chip_help)
        // With the default Corner tool, help shows that chip's text.
        assertEquals(Instructions.forLabel(TapSketch.Label.CORNER), shadowOf(latestDialog()).message)
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertEquals(activity.getString(R.string.howto_title), shadowOf(latestDialog()).title)
        activity.click(R.id.chip_more)
        // More item 10 starts the walkthrough at its first-corner step.
        shadowOf(latestDialog()).clickOnItem(10)
        val walk = activity.findViewById<TextView>(R.id.walk_counter)
        assertEquals(Walkthrough.counter(Walkthrough.Step.FIRST_CORNER), walk.text.toString())
        activity.tapTheBox()
        assertEquals(Walkthrough.counter(Walkthrough.Step.DOOR), walk.text.toString())
        // Three taps at a corner of the closed room are three refusals of one kind, which brings
        // up that kind's tip.
        repeat(3) { activity.tapAt(2f, 0f, 1.5f) }
        assertEquals(Tips.tipFor(Tips.Kind.CLOSED_ROOM).title, shadowOf(latestDialog()).title)
    }

    @Test
    fun aNewCaptureClearsTheTapsOnlyOnceTheGlThreadsWitnessLetsGoOfTheCaptureLock() {
        activity.tapTheBox()
        activity.click(R.id.stop_button)
        val held = CountDownLatch(1)
        var seen = listOf<Int>()
        val witness = thread {
            // Holds the capture's monitor for 300 ms and counts the taps at both ends of that
            // time.
            synchronized(activity.capture) {
                held.countDown()
                val before = activity.capture.taps.size
                Thread.sleep(300)
                seen = listOf(before, activity.capture.taps.size)
            }
        }
        // Start is called only once the thread holds the lock.
        held.await()
        // start() must wait for the monitor; if it cleared the taps while the lock was held, the
        // second count would be 0 and differ from the first.
        activity.start()
        witness.join()
        assertEquals(seen[0], seen[1])
        // Once the lock is released, Start has cleared every tap.
        assertEquals(0, activity.capture.taps.size)
    }
}
