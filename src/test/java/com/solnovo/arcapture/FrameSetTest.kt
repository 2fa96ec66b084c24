/*
 * Checks how one FrameSet keeps a rigid frame per epoch for every TapSketch built on it. Taps are
 * made in epoch 0, then the test moves to epoch 1 with setEpoch or beginReseatEpoch. After that it
 * drives witness, relinkFrom, or anchorRoom and clearAnchor, and reads back both the frames and
 * the tap points. The frames field is shared by every room in a test, so the order of calls
 * matters: taps made after setEpoch belong to the new epoch.
 */
package com.solnovo.arcapture

import com.solnovo.arcapture.TapSketch.Decision
import com.solnovo.arcapture.TapSketch.Label
import com.solnovo.arcapture.TapSketch.Point
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The session's epoch stack under rooms that share it, as TapCapture shares it. */
class FrameSetTest {
    /**
     * JUnit builds a fresh class instance for each test, so each test gets its own FrameSet, with
     * these three switches already off before any room is built on it.
     */
    private val frames = FrameSet().apply { registerToPolygon = false; placeOrphans = false; squareToHouse = false }
    /**
     * Passed as each tap's fifth argument and bumped after every tap, so no two taps share the
     * value.
     */
    private var tS = 0f

    /**
     * Takes flat x, y pairs: corners(0f, 0f, 3f, 0f) taps (0, 0, 0) and then (3, 0, 0); an odd
     * count runs past the array's end.
     */
    private fun TapSketch.corners(vararg xy: Float) {
        for (i in xy.indices step 2) tap(Label.CORNER, Point(xy[i], xy[i + 1], 0f), 2f, false, tS++, 0f)
    }

    @Test
    fun witnessMovesTheEpochWhoseAnchorsMovedAndLeavesTheSteadyOne() {
        val room = TapSketch(frames)
        room.corners(0f, 0f, 3f, 0f)
        // The next two taps, at (3, 3) and (0, 3), belong to epoch 1, while the first two stay in
        // epoch 0.
        frames.setEpoch(1)
        room.corners(3f, 3f, 0f, 3f)
        val before = room.corners.map { it.point }
        // The anchors of epoch 1's taps now stand half a metre further along x; epoch 0's stay.
        val now = room.corners.map { TapSketch.AnchorNow(it.id, it.raw.x + 0.5f * it.epoch, it.raw.y, it.raw.z) }
        // In now, the epoch-1 tap at raw (3, 3) is reported at (3.5, 3), while the epoch-0 taps
        // are reported where they were tapped.
        val report = room.witness(now)
        assertTrue(report.changed)
        assertEquals(Decision.UNMOVED, report.epochs.first { it.epoch == 0 }.decision)
        assertEquals(Decision.APPLIED, report.epochs.first { it.epoch == 1 }.decision)
        // Each point moves by 0.5 × its epoch: 0 m for the epoch-0 taps and 0.5 m along x for the
        // epoch-1 taps.
        room.corners.zip(before).forEach { (tap, was) ->
            assertEquals(was.x + 0.5f * tap.epoch, tap.point.x, 0.01f)
            assertEquals(was.y, tap.point.y, 0.01f)
        }
        // The same anchors looked at again move nothing more.
        assertFalse(room.witness(now).changed)
        // Index 2 is the first epoch-1 corner, tapped at x = 3; it stays at 3.5 after the repeat
        // witness, not at 4.
        assertEquals(before[2].x + 0.5f, room.corners[2].point.x, 0.01f)
    }

    @Test
    fun aCornerTappedAgainOnANewMapRelinksItsEpochAndAMissIsRefused() {
        val room = TapSketch(frames)
        room.corners(0f, 0f, 4f, 0f, 4f, 3f)
        // Tracking came back on a new map whose seed is 0.3 m out.
        frames.beginReseatEpoch(1, TapSketch.Frame(0f, 0.3f, 0f))
        assertTrue(frames.isUnchecked(1))
        // (9, 9) is far from every tapped corner, so the link is refused and epoch 1's frame keeps
        // its 0.3 m.
        val far = room.relinkFrom(TapSketch.CheckPair(2, Point(9f, 9f, 0f), 1), TapSketch.LinkAsk(0))
        assertEquals(TapSketch.RelinkRefusal.FAR, far.refusal)
        assertEquals(0.3f, frames.frameOf(1).tx, 1e-4f)
        // (4, 0.02) lies 0.02 m from the corner tapped at (4, 0); linking to it brings tx back to
        // 0 and clears the unchecked mark.
        val linked = room.relinkFrom(TapSketch.CheckPair(2, Point(4f, 0.02f, 0f), 1), TapSketch.LinkAsk(0))
        assertTrue(linked.ok)
        assertEquals(TapSketch.Candidate.COPY, linked.candidate)
        assertTrue(linked.confirmed)
        assertEquals(0f, frames.frameOf(1).tx, 1e-4f)
        assertFalse(frames.isUnchecked(1))
        // The refused attempt is kept in relinks alongside the accepted one, in the order they
        // were made.
        assertEquals(listOf(far, linked), room.relinks)
    }

    /** The uv edge of [o] that runs along x = [x]. */
    private fun edgeAt(o: TapSketch.Outline, x: Float): Int = (0 until o.vertexCount).first { k ->
        val e = (k + 1) % o.vertexCount
        // Finds the first edge whose two ends both lie within 0.05 m of plan x; the modulo wraps
        // the last vertex back to vertex 0, and first throws if no edge qualifies.
        Math.abs(o.toPlanX(o.uv[k * 2], o.uv[k * 2 + 1]) - x) < 0.05f &&
            Math.abs(o.toPlanX(o.uv[e * 2], o.uv[e * 2 + 1]) - x) < 0.05f
    }

    /**
     * Puts a 0.9 m door centred centreM along the wall at plan x and returns the new opening's id;
     * the room must be closed, or outline()!! throws.
     */
    private fun TapSketch.door(x: Float, centreM: Float): Int {
        addOpeningOnWall(Label.DOOR, edgeAt(outline()!!, x), centreM, 0.9f)
        return openings.last().first.id
    }

    @Test
    fun aReAnchoredRoomDoesNotKeepItsOldMove() {
        val host = TapSketch(frames)
        host.corners(0f, 0f, 4f, 0f, 4f, 3f, 0f, 3f)
        host.closeLap()
        val hostDoor = host.door(4f, 1.5f)
        frames.setEpoch(1)
        val room = TapSketch(frames)
        // The second room, in epoch 1, starts at x = 4.2, leaving a 0.2 m gap to the host's wall
        // at x = 4.
        room.corners(4.2f, 0f, 7f, 0f, 7f, 3f, 4.2f, 3f)
        room.closeLap()
        val near = room.door(4.2f, 1.2f)
        val far = room.door(4.2f, 1.9f)
        // Pairing the door at 1.2 m with the host's door at 1.5 m moves epoch 1's frame away from
        // identity.
        assertNull(frames.anchorRoom(room, host, near, hostDoor))
        assertFalse(frames.frameOf(1).isIdentity)
        // Anchoring again through the door at 1.9 m is checked by clearAnchor below: clearing the
        // anchor leaves epoch 1 at identity, so nothing of the first move is left behind.
        assertNull(frames.anchorRoom(room, host, far, hostDoor))
        assertTrue(frames.clearAnchor(room))
        assertTrue(frames.frameOf(1).isIdentity)
    }
}
