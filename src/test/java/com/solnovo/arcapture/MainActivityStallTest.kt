package com.solnovo.arcapture

import com.google.ar.core.Pose
import com.google.ar.core.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

/** The depth-stall recovery and the witness through MainActivity, on the ARCore stand-in's stalled depth and moved anchors. */
@RunWith(RobolectricTestRunner::class)
class MainActivityStallTest {

    private lateinit var activity: MainActivity
    private val prompt get() = activity.text(R.id.tap_prompt)

    @Before
    fun startSketchOnly() {
        // The sketch is started, and ten sway frames run before each test begins.
        activity = boxStarted()
        activity.start()
        sway(10)
    }

    @After
    fun depthFlows() { StandIn.depthStalled = false }

    /** [frames] frames stepping to and fro along x, half a metre each way, the ring on the north wall. */
    private fun sway(frames: Int) = repeat(frames) { i ->
        aimAt(floatArrayOf(0f, 0f, -1.5f), floatArrayOf(abs(i % 10 - 5) / 10f, 0f, 0f))
        activity.frame()
    }

    /** Two taps while depth is stalled, each refused. */
    private fun tapTwice() = repeat(2) { activity.click(R.id.gl_view); sway(2) }

    @Test
    fun aStalledStreamWhileThePhoneMovesIsRevivedOnceTapsAreRefusedAndDepthBackGivesTheNextLine() {
        StandIn.depthStalled = true
        sway(40)
        // A stall while moving is not enough on its own; no prompt appears yet.
        assertNotEquals(Coach.STALL_PROMPT, prompt)
        tapTwice()
        // After two refused taps, the stall prompt and the sway line appear.
        assertEquals(Coach.STALL_PROMPT, prompt)
        assertEquals(Copy.SWAY, activity.status())
        StandIn.depthStalled = false
        sway(1)
        // A single frame with depth flowing brings back the first-corner line and clears the
        // prompt.
        assertEquals(activity.getString(R.string.line_corner_first), activity.status())
        assertEquals("", prompt)
    }

    @Test
    fun aSpotRunningHoldsTheReviveBackUntilItEnds() {
        StandIn.depthStalled = true
        activity.click(R.id.chip_spot)
        sway(40)
        tapTwice()
        // While the spot runs, the prompt stays down even after two refused taps.
        assertNotEquals(Coach.STALL_PROMPT, prompt)
        activity.click(R.id.chip_spot)
        sway(1)
        assertEquals(Coach.STALL_PROMPT, prompt)
    }

    @Test
    fun anchorsMovedByTheMapMoveTheirTapsEpochThroughTheWitness() {
        val made = StandIn.anchors.size
        activity.tapTheBox()
        val first = activity.capture.currentEpoch
        // Only the anchors made by the box's taps are shifted.
        val room1 = StandIn.anchors.drop(made)
        activity.click(R.id.chip_next_room)
        activity.tapAt(2f, 0f, 1.5f)
        // The first room's anchors move 0.3 m along x.
        room1.forEach { it.pose = Pose.makeTranslation(0.3f, 0f, 0f).compose(it.pose) }
        activity.lookAt(0f, 0f, -1.5f, 20)
        // 20 frames of witness give the first room's epoch tx 0.3.
        assertEquals(0.3f, activity.capture.frames.frameOf(first).tx, 0.02f)
    }
}
