package com.solnovo.arcapture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CornerFinderTest {

    /** A radius-12 window whose depth at (h, v) is [z], laid out for [axis]. */
    private fun window(axis: CornerFinder.Axis, upSign: Int = 1, z: (Int, Int) -> Float): DepthWindow {
        val r = 12
        val size = 2 * r + 1
        val cells = FloatArray(size * size)
        for (h in -r..r) for (v in -r..r) {
            val i = if (axis == CornerFinder.Axis.COL) (v + r) * size + (h + r) else (h + r) * size + (v + r)
            cells[i] = z(h, v)
        }
        return DepthWindow(size, cells, axis, upSign)
    }

    /** Two flat walls meeting 3 m away at offset [b]; with [turn] > 0 they come nearer each side (inside). */
    private fun walls(b: Int, turn: Float) = { h: Int, _: Int ->
        1f / (1f / 3f + 0.002f * (h - b) + turn * kotlin.math.abs(h - b))
    }

    @Test
    fun twoWallsMeetingGiveAnInsideCornerAtTheirOffset() {
        for (axis in CornerFinder.Axis.values()) {
            val c = CornerFinder.find(window(axis, z = walls(5, 0.004f)))!!
            assertEquals("inside-snap", c.kind)
            assertEquals(5, c.hOffsetPx)
            assertEquals(3f, c.depthM, 0.01f)
        }
        assertEquals("inside", CornerFinder.find(window(CornerFinder.Axis.COL, z = walls(0, 0.004f)))!!.kind)
    }

    @Test
    fun aCornerStandingOutTowardsThePhoneReadsOutside() {
        val c = CornerFinder.find(window(CornerFinder.Axis.ROW, z = walls(-4, -0.004f)))!!
        assertEquals("outside-snap", c.kind)
        assertEquals(-4, c.hOffsetPx)
    }

    @Test
    fun aFlatWallOrAStepGivesNoCorner() {
        // An oblique wall with a millimetre of ripple.
        assertNull(CornerFinder.find(window(CornerFinder.Axis.COL) { h, v ->
            1f / (1f / 3f + 0.003f * h) + 0.001f * ((h + v) % 2)
        }))
        // A door jamb standing 0.3 m in front of the wall behind.
        assertNull(CornerFinder.find(window(CornerFinder.Axis.COL) { h, _ -> if (h < 2) 2.5f else 2.8f }))
    }

    @Test
    fun upSignFlipsWhatIsUp() {
        // The ceiling side (v > 0 here) is further away.
        val z = { h: Int, v: Int -> walls(0, 0.004f)(h, v) + 0.02f * v }
        val up = CornerFinder.find(window(CornerFinder.Axis.COL, 1, z))!!
        val down = CornerFinder.find(window(CornerFinder.Axis.COL, -1, z))!!
        assertEquals(up.topM, down.bottomM, 0f)
        assertEquals(up.bottomM, down.topM, 0f)
        assertEquals(true, up.topM > up.bottomM)
    }
}
