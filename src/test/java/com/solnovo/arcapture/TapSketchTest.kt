/*
 * Taps one TapSketch on its own FrameSet and checks the outline it fits: squaring, sizes, wall
 * fixes, stair snapping, ceiling refusal and what a re-find takes back, plus DoorwayLine.pullBack
 * on a loop with a zero-length edge. tS rises by one on each tap, so every tap comes later than
 * the one before. Taps use the FrameSet's current epoch unless a test passes another.
 */
package com.solnovo.arcapture

import com.solnovo.arcapture.TapSketch.Label
import com.solnovo.arcapture.TapSketch.Point
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** One room's sketch on a shared FrameSet, tapped the way TapCapture taps it. */
class TapSketchTest {
    private val frames = FrameSet()
    private val room = TapSketch(frames)
    private var tS = 0f

    /**
     * tS++ passes the current value and then raises it.
     */
    private fun tap(label: Label, x: Float, y: Float, z: Float = 0f, epoch: Int = frames.currentEpoch): String? =
        room.tap(label, Point(x, y, z), 2f, false, tS++, 0f, Float.NaN, epoch)

    /** A 4 x 3 m room read a few centimetres out of square, closed. */
    private fun closedRoom() {
        // Each corner is a few centimetres off a true rectangle, so passing shows the fit squares
        // it: each corner must come to 90 degrees within 0.5 and the sides to 4 and 3 m within
        // 0.06.
        tap(Label.CORNER, 0f, 0f); tap(Label.CORNER, 4.02f, 0.06f)
        tap(Label.CORNER, 3.98f, 3.01f); tap(Label.CORNER, 0.03f, 2.97f)
        assertTrue(room.closeLap().startsWith("Room closed"))
    }

    private fun cornerAngleDeg(o: TapSketch.Outline, k: Int): Double {
        val n = o.vertexCount
        // Heading of the edge from vertex a to b in the u-v plane, from atan2 of its v and u
        // differences.
        fun dir(a: Int, b: Int) = Math.atan2((o.uv[b * 2 + 1] - o.uv[a * 2 + 1]).toDouble(), (o.uv[b * 2] - o.uv[a * 2]).toDouble())
        // The turn at corner k is the heading out minus the heading in; IEEEremainder folds it
        // into -180..180 and abs keeps its size, so a square corner gives 90 whichever way the
        // loop runs.
        val turn = Math.toDegrees(dir(k, (k + 1) % n) - dir((k + n - 1) % n, k))
        return Math.abs(Math.IEEEremainder(turn, 360.0))
    }

    @Test
    fun fourCornersCloseSquaredWithTheirSize() {
        closedRoom()
        val o = room.outline()!!
        assertEquals(4, o.vertexCount)
        assertTrue(o.squared)
        for (k in 0 until 4) assertEquals(90.0, cornerAngleDeg(o, k), 0.5)
        val dims = room.dims()!!
        assertEquals(4f, dims.widthM, 0.06f)
        assertEquals(3f, dims.depthM, 0.06f)
        assertNull(room.outlineError())
    }

    @Test
    fun anOpenChainSaysWhyItHasNoOutline() {
        tap(Label.CORNER, 0f, 0f); tap(Label.CORNER, 4f, 0f)
        assertNull(room.outline())
        assertNull(room.dims())
        assertTrue(room.outlineError()!!.startsWith("Tap at least 3 corners"))
    }

    @Test
    fun aTapedWallStretchesTheOutlineButNotTheReadOne() {
        closedRoom()
        // The taped length 4.4 m is set first and the fix 4.5 m second; the outline and width must
        // follow the fix (14.76 ft, shown 14'9"), while outlineAsRead keeps the length first read.
        val before = room.outline()!!.uvWallLengthM(0)
        // A scale tape on the same wall gives way to its length fix.
        room.scaleRoomToWall(0, 4.4f)
        assertTrue(room.correctWall(0, 4.5f).startsWith("Wall 1 set to 14'9\""))
        assertEquals(4.5f, room.outline()!!.uvWallLengthM(0), 0.01f)
        assertEquals(4.5f, room.dims()!!.widthM, 0.06f)
        assertEquals(before, room.outlineAsRead()!!.uvWallLengthM(0), 0.01f)
        assertTrue(room.hasCorrections)
    }

    @Test
    fun stairsTappedFromTheTopSnapToTheWallBottomRiserFirst() {
        closedRoom()
        // Near riser at the top (2.5 m up), far riser at the bottom, along the wall y = 0.
        tap(Label.STAIRS, 3f, 0.15f, 2.5f); tap(Label.STAIRS, 3f, 0.95f, 2.5f)
        tap(Label.STAIRS, 1f, 0.95f, 0.2f)
        assertTrue(tap(Label.STAIRS, 1f, 0.15f, 0.2f)!!.startsWith("Stairs set"))
        val st = room.stairsOnOutline().single()
        assertTrue(st.snapped)
        val p = st.points
        assertEquals(1f, p[0].x, 0.1f); assertEquals(1f, p[1].x, 0.1f)
        assertEquals(3f, p[2].x, 0.1f); assertEquals(3f, p[3].x, 0.1f)
        // The side by the wall lies on the outline's first wall.
        val xy = room.outline()!!.xy
        // Signed distance of q from the line through the first wall's two xy points: the cross
        // product of the wall vector and q minus its start, over the wall's length; 0 means q lies
        // on the wall.
        val off = { q: Point -> ((xy[2] - xy[0]) * (q.y - xy[1]) - (xy[3] - xy[1]) * (q.x - xy[0])) /
            Math.hypot((xy[2] - xy[0]).toDouble(), (xy[3] - xy[1]).toDouble()).toFloat() }
        assertEquals(0f, off(p[1]), 0.01f); assertEquals(0f, off(p[2]), 0.01f)
        assertEquals(2.3f, st.riseM, 0.01f)
    }

    @Test
    fun aDoorwayBesideARepeatedCornerLeavesTheLoopWhole() {
        // The door's edge runs from (0, 0); the corner before it is tapped twice, so that edge has no length.
        val xy = floatArrayOf(0f, 0f, 1f, 0f, 1f, 0.5f, 2f, 0.5f, 2f, 0.1f, 5f, 0.1f, 5f, 3f, 0f, 3f, 0f, 0f)
        // One doorway from (0.1, 0) to (0.9, 0) on the first edge; the pulled-back loop must hold
        // no NaN.
        val out = DoorwayLine.pullBack(xy, listOf(DoorwayLine.Doorway(0.1f, 0f, 0.9f, 0f)))
        assertTrue(out.joinToString(), out.none { it.isNaN() })
    }

    @Test
    fun aRefusedCeilingTapLeavesTheUnverifiedWarningToTheNextKeptTap() {
        closedRoom()
        // The PEAK taps go in epoch 1; the refused 0.5 m tap must leave the unverified warning for
        // the kept 2.4 m tap to carry.
        frames.setEpoch(1)
        assertTrue(tap(Label.PEAK, 2f, 1.5f, 0.5f, 1)!!.startsWith("That is not a ceiling"))
        assertTrue(tap(Label.PEAK, 2f, 1.5f, 2.4f, 1)!!.startsWith(TapSketch.UNVERIFIED_WARNING))
    }

    @Test
    fun aReFindTakesBackTheBlindWallOnlyNotTheGoodOneBeforeIt() {
        // Two walls of two taps each; the second wall's tap ids make the blind set, and after
        // afterLink only the first wall must remain.
        tap(Label.WALL, 0f, 0f); tap(Label.WALL, 3f, 0f)
        tap(Label.WALL, 4f, 1f); tap(Label.WALL, 4f, 3f)
        val blind = setOf(room.walls[1].first.id, room.walls[1].second.id)
        room.afterLink(TapSketch.Relink(TapSketch.CheckPair(1, Point(0f, 0f, 0f)), 1, true, null, 0f, null, null),
            TapSketch.LinkAsk(0, blindIds = blind))
        assertEquals(1, room.walls.size)
    }
}
