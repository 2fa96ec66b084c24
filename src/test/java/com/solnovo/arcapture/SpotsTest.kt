/*
 * Offers frames to Spots and SideStills in a temporary folder and checks what they record. Spot
 * shots must never take a number at or above SideStills.FIRST_N. For a turned frame, both must
 * give the same width and centre as WalkPlan.Camera.upright. The Spots tests call awaitPending
 * after their asserts.
 */
package com.solnovo.arcapture

import java.nio.ByteBuffer
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Spot frames and side stills as the frame loop offers them. */
@RunWith(RobolectricTestRunner::class)
class SpotsTest {
    private val dir = Files.createTempDirectory("spots").toFile()

    @Test
    fun spotFramesNeverTakeASideStillsNumber() {
        val spots = Spots(dir)
        // 13 begin() calls, then STRIDE offers to spot 13, push the numbering on; every recorded
        // shot must still be numbered below FIRST_N.
        repeat(13) { spots.begin() }
        repeat(Spots.STRIDE) { spots.offerJpeg(13, byteArrayOf(1), WalkPlan.Camera(4, 3, 1f, 1f, 2f, 1f, 0), FloatArray(7), 0L, 0) }
        assertTrue(spots.shots(0L).all { it.n < SideStills.FIRST_N })
        spots.awaitPending()
    }

    @Test
    fun aTransposedFlippedFrameHasTheCentreOfTheTurnedImage() {
        // Transpose then mirror x is a quarter turn clockwise, whose centre upright() knows.
        val axes = floatArrayOf(0f, 0f, 0f, 10f, -5f, 0f)
        val lens = floatArrayOf(50f, 52f, 30f, 20f)
        // upright with 90 degrees gives the expected width and centre for a 64 x 48 frame; the
        // spot shot and the side still must each match it within 1e-4.
        val turned = WalkPlan.Camera.upright(64, 48, 50f, 52f, 30f, 20f, 90)
        val spots = Spots(dir)
        spots.offer(spots.begin(), ByteBuffer.allocate(64 * 48 * 4), 64, 48, axes, 0, lens, FloatArray(7), 0L, 0) {}
        val still = SideStills(dir).offer(0, ByteBuffer.allocate(64 * 48 * 4), 64, 48, axes, 0, lens, FloatArray(7), 0L, 0f, 0) {}!!
        for (camera in listOf(spots.shots(0L).single().camera!!, still.camera)) {
            assertEquals(turned.width, camera.width)
            assertEquals(turned.cx, camera.cx, 1e-4f)
            assertEquals(turned.cy, camera.cy, 1e-4f)
        }
        spots.awaitPending()
    }
}
