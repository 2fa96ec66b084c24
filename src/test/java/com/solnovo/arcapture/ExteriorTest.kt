package com.solnovo.arcapture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A 10 m by 6 m house walked round to the right, as MainActivity drives the exterior. */
class ExteriorTest {

    private val x = TapCapture().exterior

    /** A tap hitting (px, py, pz) of the plan, seen from 3 m out. */
    private fun tap(kind: Exterior.Kind, px: Float, py: Float, pz: Float = 0f, epoch: Int = 0) =
        x.tap(kind, TapSketch.Point(px, py, pz), TapSketch.Point(px, py - 3f, 1.5f),
            TapSketch.Point(0f, 1f, -0.5f), 0f, 0f, epoch)

    /** Each side's bottom corners, tapped a little short of the house's corners. */
    private fun walkRound() {
        val corners = listOf(0.2f to 0f, 9.8f to 0.05f, 10f to 0.3f, 10.05f to 5.8f,
            9.7f to 6f, 0.3f to 6.05f, 0f to 5.7f, 0.05f to 0.2f)
        corners.forEachIndexed { i, (px, py) ->
            if (i > 0 && i % 2 == 0) x.nextSide()
            tap(Exterior.Kind.CORNER, px, py)
        }
    }

    @Test
    fun fourSidesCloseAFootprintWithTheirLengths() {
        walkRound()
        val fp = x.footprint()
        assertTrue(fp.closed)
        assertTrue(fp.rightward)
        assertEquals(4, fp.vertices.size)
        assertTrue(fp.corners.all { it.outside })
        val lengths = x.sideIndices.map { x.elevation(it)!!.lengthM }
        listOf(10f, 6f, 10f, 6f).zip(lengths).forEach { (want, got) -> assertEquals(want, got, 0.01f) }
        assertTrue(x.elevation(1)!!.leftJoined && x.elevation(1)!!.rightJoined)
    }

    @Test
    fun windowsEavesAndPeaksLandOnTheirSide() {
        walkRound()
        x.selectSide(1)
        tap(Exterior.Kind.WINDOW, 10f, 2f, 1f)
        assertEquals(0, x.elevation(1)!!.openings.size)
        tap(Exterior.Kind.WINDOW, 10f, 3.2f, 2.2f)
        val w = x.elevation(1)!!.openings.single()
        assertEquals(Exterior.Kind.WINDOW, w.kind)
        assertEquals(2f, w.fromM, 0.05f)
        assertEquals(1.2f, w.widthM, 0.01f)
        assertEquals(1.2f, w.headM - w.sillM, 0.01f)

        // A gable: eave 2.5 m up at the left end, peak 4 m up mid-side: 1.5 rise over 3 run.
        tap(Exterior.Kind.EAVE, 10f, 0f, 2.5f)
        tap(Exterior.Kind.PEAK, 10f, 3f, 4f)
        val e = x.elevation(1)!!
        assertTrue(e.hasPeak)
        assertEquals("6/12", Exterior.pitchText(e.pitch))
        assertEquals(listOf("eave", "peak"), e.roofline.map { it.kind })
        assertTrue(x.elevation(0)!!.pitch.isNaN())
    }

    @Test
    fun tapingOneSideScalesTheRest() {
        walkRound()
        x.tapeSide(0, 11f)
        assertEquals(1.1f, x.scale, 0.001f)
        assertEquals(6.6f, x.elevation(1)!!.lengthM, 0.01f)
        x.tapeSide(0, null)
        assertEquals(1f, x.scale, 0f)
    }

    @Test
    fun undoTakesBackTheLastTap() {
        walkRound()
        x.selectSide(3)
        x.undo()
        assertNull(x.elevation(3))
        assertFalse(x.footprint().closed)
        assertEquals(7, x.taps.size)
    }

    @Test
    fun aNewEpochAsksForACornerAgainAndItsTapTiesItBack() {
        walkRound()
        // Tracking came back in epoch 1 with everything 2 m east of where it was.
        x.carryOn(1, "tracking lost")
        assertTrue(x.relinkPending && x.photoNeedsLink(1))
        assertEquals("Tap the bottom-right corner of Side 4 again", x.askLine())
        tap(Exterior.Kind.CORNER, 2.05f, 0.2f, epoch = 1)
        assertFalse(x.relinkPending || x.photoNeedsLink(1))
        val p = x.shiftOf(1).apply(TapSketch.Point(12f, 6f, 0f))
        assertEquals(10f, p.x, 0.01f)
    }
}
