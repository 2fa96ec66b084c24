package com.solnovo.arcapture

import com.google.ar.core.StandIn
import com.google.ar.core.TrackingState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tracking loss and spot photos through MainActivity: a tracking loss in the closed box room, its record, its re-link question and a spot deferring it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityRelinkTest {

    private lateinit var activity: MainActivity
    private val ask get() = Copy.line(RelinkAsk.askLine(4))

    @Before
    fun closeTheBoxThenLoseTracking() {
        activity = boxTapped()
        // The taps are older than the seconds before the drop that it takes back.
        activity.lookAt(-2f, 0f, 1.5f, 40)
        StandIn.trackingState = TrackingState.PAUSED
        activity.lookAt(-2f, 0f, 1.5f, 15)
        StandIn.trackingState = TrackingState.TRACKING
    }

    @Test
    fun theLossAsksForCorner4TheJsonCarriesItsBracketAndTheReTapRelinks() {
        activity.lookAt(-2f, 0f, 1.5f, 25)
        assertEquals(ask, activity.status())
        val epochs = JSONObject(TapSketchJson.build(activity.capture)!!).getJSONArray("epochs")
        val after = (0 until epochs.length()).map { epochs.getJSONObject(it) }.single { it.getInt("epoch") == 1 }
        assertEquals(1.5, after.getDouble("untracked_s"), 0.05)
        // The camera stood still: it came back where it was lost.
        assertEquals(after.getJSONArray("lost_cam").getDouble(0), after.getJSONArray("back_cam").getDouble(0), 0.05)
        activity.click(R.id.gl_view)
        assertEquals(Copy.line(RelinkAsk.LINKED_LINE), activity.status())
    }

    @Test
    fun aSpotDefersTheAskAndItsEndAsks() {
        activity.lookAt(-2f, 0f, 1.5f, 1)
        activity.click(R.id.chip_spot)
        activity.lookAt(-2f, 0f, 1.5f, 25)
        assertNotEquals(ask, activity.status())
        activity.click(R.id.chip_spot)
        activity.frame()
        assertEquals(ask, activity.status())
        // A spot started while the question is asked puts it off again.
        activity.click(R.id.chip_spot)
        activity.click(R.id.gl_view)
        assertNotEquals(Copy.line(RelinkAsk.LINKED_LINE), activity.status())
        activity.click(R.id.chip_spot)
        activity.frame()
        assertEquals(ask, activity.status())
    }
}
