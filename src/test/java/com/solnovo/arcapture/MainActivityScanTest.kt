package com.solnovo.arcapture

import com.google.ar.core.StandIn
import com.google.ar.core.TrackingState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/** The live depth scan through MainActivity: a fresh scan at each Start, the full-depth cloud, the coach's warm-up and dim lines. */
@RunWith(RobolectricTestRunner::class)
class MainActivityScanTest {

    private val activity by lazy { started().get() }

    private fun prompt() = activity.text(R.id.tap_prompt)

    @After
    fun daylight() {
        StandIn.iso = 100; StandIn.exposureNs = 10_000_000L
        StandIn.trackingState = TrackingState.TRACKING
    }

    /** Start in a [w] x [l] stand-in room centred on the camera, turn round it, tap its corners, Stop. */
    private fun scanRoom(w: Float, l: Float) {
        StandIn.room = StandIn.Room(w, l, 2.5f)
        activity.start()
        activity.turnRound(72, pitchDeg = 0.0)
        val corners = listOf(-w / 2 to -l / 2, w / 2 to -l / 2, w / 2 to l / 2, -w / 2 to l / 2)
        for ((x, z) in corners + corners.take(1)) activity.tapAt(x, 0f, z)
        activity.click(R.id.stop_button)
    }

    @Test
    fun theSecondCapturesRawExportsHoldOnlyItsOwnRoomInFullDepth() {
        scanRoom(5.2f, 3.6f)
        scanRoom(3.0f, 2.6f)
        val files = activity.shareFiles()

        val ply = files.getValue("points.ply").readBytes()
        val header = String(ply, Charsets.ISO_8859_1).substringBefore("end_header\n")
        assertTrue(header, header.contains("full depth"))
        val body = ByteBuffer.wrap(ply).order(ByteOrder.LITTLE_ENDIAN).position(header.length + "end_header\n".length) as ByteBuffer
        val n = header.substringAfter("element vertex ").substringBefore('\n').toInt()
        assertTrue(n > 0)
        repeat(n) {
            val x = body.float; body.float; val z = body.float; body.short
            assertTrue("$x, $z", abs(x) <= 1.55f && abs(z) <= 1.35f)
        }

        val dims = roomDims(files.getValue("room.json"))
        assertEquals(2.6, dims[0], 0.1)
        assertEquals(3.0, dims[1], 0.1)
    }

    @Test
    fun aDimRoomShowsTheCoachsDimLine() {
        StandIn.room = StandIn.Room(4f, 3f, 2.5f)
        StandIn.iso = 1600; StandIn.exposureNs = 33_000_000L
        activity.start()
        activity.turnRound(200)
        // The stand-in's plain grey image keeps the too-plain line up over the dim one; a tracking
        // drop takes it down for a while.
        StandIn.trackingState = TrackingState.PAUSED
        activity.frame()
        StandIn.trackingState = TrackingState.TRACKING
        activity.turnRound(30)
        assertEquals(Coach.DIM_PROMPT, prompt())
        assertTrue(CaptureLog.captureText().contains("light: dim in Room 1"))
    }

    @Test
    fun enteringARoomShowsTheWarmUpLineAndATapEndsIt() {
        StandIn.room = StandIn.Room(4f, 3f, 2.5f)
        activity.start()
        activity.frame()
        assertEquals(Copy.warmUp(1), prompt())
        activity.tapAt(-2f, 0f, -1.5f)
        activity.frame()
        assertEquals("", prompt())
        assertTrue(CaptureLog.captureText().contains(Regex("warm-up: Room 1 over after .* tapped")))
    }
}
