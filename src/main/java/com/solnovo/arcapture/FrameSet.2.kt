package com.solnovo.arcapture

import com.solnovo.arcapture.TapSketch.Frame
import com.solnovo.arcapture.TapSketch.Point
import com.solnovo.arcapture.TapSketch.Tap
import java.util.TreeMap
import java.util.TreeSet

class FrameSet {
    private val frames = arrayListOf(TapSketch.Frame())
    private val rooms = arrayListOf<TapSketch>()

    /** Epochs begun by a reseat. */
    private val reseatEpochs = hashSetOf<Int>()

    /** How each epoch began. */
    private val begun = TreeMap<Int, Begun>()

    enum class Begun(val json: String) {
        LOSS("loss"),
        REVIVE("revive"),
        RESEAT("reseat"),
        ROOM("room"),
        LONE("lone"),
    }

    private val brackets = TreeMap<Int, LossBracket>()

    private val newMaps = TreeMap<Int, Float>()
    private val newMapCopies = hashMapOf<Int, Int>()
    private val linkParents = TreeMap<Int, Int>()
    private val linkCorners = TreeMap<Int, LinkCorner>()
    private val spinStretches = hashMapOf<Int, Int>()
    private val trusted = hashSetOf<Int>()

    private val registrations = TreeMap<Int, TapSketch.Registration>()
    private val placements = TreeMap<Int, TapSketch.Placement>()
    private val loneBreaks = TreeSet<Int>()
    private val doubtWindows = TreeMap<Int, ArrayList<IntArray>>()
    private val unconfirmedReseats = TreeSet<Int>()
    private val lastMoves = hashMapOf<Int, Frame>()
    private val anchorList = arrayListOf<Anchored>()

    /** The corner tap an epoch was relinked to, with the raw point it was linked from. */
    private class LinkCorner(val tapId: Int, val raw: Point)

    internal fun relink(epoch: Int, raw: Point, corner: Tap,
            candidate: TapSketch.Candidate = TapSketch.Candidate.SEED,
            fromEpoch: Int = -1, confirmed: Boolean = false,
            anchorsFrom: Int = -1): Frame {
        setEpoch(epoch)
        val root = uncheckedRoot(epoch)
        // other frames of the same world that share this epoch's unchecked root move with it
        val moved = if (root < 0) emptyList() else
            frames.indices.filter { it != epoch && sameWorld(it, epoch) && uncheckedRoot(it) == root }
        val anchored = candidate == TapSketch.Candidate.ANCHORS && anchorsFrom in frames.indices
        // Read before the anchors are stripped on the next lines.
        val anchorsFrame = if (anchored) lastMoves[anchorsFrom] else null
        stripAnchors()
        stripSquarings()
        for (e in registrations.keys.toList()) stripRegistration(e)
        for (e in placements.keys.toList()) stripPlacement(e)
        val copy = candidate == TapSketch.Candidate.COPY && fromEpoch in frames.indices
        val carry = if (copy) frames[fromEpoch] else frames[epoch]
        // Saved before the frame is replaced, so the adjustment below can be built from the old
        // frame.
        val lost = frames[epoch]
        if (anchorsFrame != null) {
            // Undoes the last move recorded for anchorsFrom, then applies that epoch's current
            // frame.
            val shift = anchorsFrame.inverse().then(frames[anchorsFrom])
            frames[epoch] = shift
            derive(epoch, listOf(anchorsFrom))
        } else if (copy && confirmed) {
            frames[epoch] = carry
            derive(epoch, listOf(fromEpoch))
        } else {
            // keep the rotation, translate so the raw point lands on the corner tap
            val seen = frames[corner.epoch].apply(corner.raw)
            // With theta 0, raw (1,2) and the corner seen at (5,5), the new frame is (0, 4, 3),
            // which maps raw onto the corner.
            val there = Frame(carry.theta, 0f, 0f).apply(raw)
            frames[epoch] = Frame(carry.theta, seen.x - there.x, seen.y - there.y)
            derive(epoch, listOf(corner.epoch))
        }
        // -2 marks a plain corner relink, with no anchor or copy source.
        val via = if (anchorsFrame != null) anchorsFrom
            else if (copy) fromEpoch else -2
        noteRefound(epoch, listOf(corner.epoch), via)
        linkParents[epoch] = corner.epoch
        linkCorners[epoch] = LinkCorner(corner.id, raw)

        // every frame of the same world moves together with this epoch
        val adjust = lost.inverse().then(frames[epoch])
        for (e in moved) {
            frames[e] = frames[e].then(adjust)
            derive(e, listOf(corner.epoch))
            noteRefound(e, listOf(corner.epoch), via)
        }
        registerPending()
        return frames[epoch]
    }

    fun noteBegun(epoch: Int, how: Begun) {
        begun[epoch] = how
        if (how == Begun.RESEAT) reseatEpochs += epoch
    }

    fun lossBracketOf(epoch: Int): LossBracket? = brackets[epoch]
    fun begunOf(epoch: Int): Begun? = begun[epoch]

    val alignedEpochs: List<Int> get() = aligned.sorted()
    fun isAligned(epoch: Int): Boolean = epoch in aligned
    /**
     * Epoch 0 is never unverified.
     */
    fun isUnverified(epoch: Int): Boolean = epoch > 0 && epoch !in aligned
        && epoch !in trusted && epoch !in reseatEpochs
        && !isPlaced(epoch) && !isRegistered(epoch)
        && (!shapesAPolygon(epoch) || isUnchecked(epoch))

    fun trust(epoch: Int) { trusted += epoch }
    fun isTrusted(epoch: Int): Boolean = epoch in trusted

    /**
     * The frame to place a photo of [epoch] with: its own when grounded, otherwise that of
     * the nearest grounded epoch continuous with it, later epochs tried first.
     */
    fun photoFrameOf(epoch: Int): Frame? {
        if (photoGrounded(epoch)) return frameOf(epoch)
        // Later epochs are tried first, and each scan stops at the first epoch not continuous with
        // the start.
        for (e in epoch + 1..currentEpoch) {
            if (!continuousBetween(epoch, e)) break
            if (photoGrounded(e)) return frameOf(e)
        }
        for (e in epoch - 1 downTo 0) {
            if (!continuousBetween(e, epoch)) break
            if (photoGrounded(e)) return frameOf(e)
        }
        return null
    }

    private fun photoGrounded(epoch: Int): Boolean =
        groundedAlone(epoch) || joinedOnGround(epoch)

    private fun groundedAlone(epoch: Int): Boolean = !isUnverified(epoch)
        || linkedOnGround(epoch)
        || (spinStretches[epoch]?.let { it < epoch && photoGrounded(it) } ?: false)

    /** Walks applied anchors, at most eight steps, looking for a host epoch grounded on its own. */
    private fun joinedOnGround(e: Int): Boolean {
        val seen = hashSetOf(e)
        var cloud: List<Int> = listOf(e)
        // The seen set keeps hosts from being visited twice, and the walk is cut off after eight
        // hops.
        repeat(8) {
            val next = ArrayList<Int>()
            for (w in cloud) for (a in anchorList)
                if (a.applied && a.movedEpochs.contains(w))
                    for (o in a.host.taps.map { it.epoch }.distinct()) if (seen.add(o)) {
                        if (groundedAlone(o)) return true
                        next += o
                    }
            if (next.isEmpty()) return false
            cloud = next
        }
        return false
    }

    private fun linkedOnGround(epoch: Int): Boolean = linkParents[epoch]?.let {
        // A link to itself never grounds an epoch.
        it != epoch && !isUnchecked(epoch) && !isUnverified(it)
    } ?: false

    /** Whether some pair of [taps] is not held rigidly together. */
    fun lengthHeld(taps: Collection<Tap>): Boolean {
        // With no new maps, lone breaks, reseats or doubt windows, nothing can separate two taps.
        if (newMaps.isEmpty() && loneBreaks.isEmpty() &&
            unconfirmedReseats.isEmpty() && doubtWindows.isEmpty()) return false
        val ts = taps.distinct()
        if (ts.size < 2) return false
        val roots = HashMap<Int, Int>()
        for (i in ts.indices) for (j in i + 1 until ts.size) if (!linked(ts[i], ts[j], roots)) return true
        return false
    }

    private fun linked(a: Tap, b: Tap, roots: HashMap<Int, Int>): Boolean {
        val wa = windowOf(a); val wb = windowOf(b)
        // Taps of one epoch are linked only when they fall in the same window. Taps of different
        // epochs are never linked when either one is inside a window.
        if (a.epoch == b.epoch) return wa == wb
        if (wa >= 0 || wb >= 0) return false
        if (rigidWith(a.epoch, b.epoch)) return true
        // The roots are cached across all pairs of one call.
        val ra = roots.getOrPut(a.epoch) { uncheckedRoot(a.epoch) }
        val rb = roots.getOrPut(b.epoch) { uncheckedRoot(b.epoch) }
        if (ra != rb) return false
        val (lo, hi) = if (a.epoch <= b.epoch) a.epoch to b.epoch else b.epoch to a.epoch
        // an open lone break or unconfirmed reseat between the two ends separates them
        if (loneBreaks.subSet(lo + 1, hi + 1).any { loneBreakOpen(it) }) return false
        if (unconfirmedReseats.subSet(lo + 1, hi + 1).any { isReseatUnconfirmed(it) }) return false
        // both ends inside one unconfirmed reseat's stretch, refound on only one side
        unconfirmedReseats.floor(lo)?.let { r ->
            val run = seedStretches(r)
            if (hi <= run.last && run.first <= hi && isReseatUnconfirmed(r)
                && lo.reFoundBetween(r, this) != hi.reFoundBetween(r, this)) return false
        }
        return true
    }

    /**
     * Both r and this epoch are included in the check.
     */
    private fun Int.reFoundBetween(r: Int, s: FrameSet): Boolean = (r..this).any { s.isRefound(it) }

    /** Whether the first tapped epoch at or after [r] (or [r] itself when none) is unchecked. */
    private fun loneBreakOpen(r: Int): Boolean =
        taps.asSequence().map { it.epoch }.filter { it >= r }.let { it.minOrNull() ?: r }.let { isUnchecked(it) }

    /** The seed root of [epoch] when it is unchecked, otherwise `-1`. */
    private fun uncheckedRoot(epoch: Int): Int = if (isUnchecked(epoch)) seedRoot(epoch) else -1

    /** Follows new-map copies down to the first new map or lone break, or to epoch 0. */
    private fun seedRoot(epoch: Int): Int {
        var e = epoch; while (e > 0) {
            if (e in newMaps || e in loneBreaks) return e
            // For example, with epoch 7 copied from 5 and 5 a new map, the root is 5. An epoch
            // that is not a copy is its own root.
            e = newMapCopies[e] ?: return e
        }; return e
    }

    fun isReseatUnconfirmed(epoch: Int): Boolean =
        epoch in unconfirmedReseats && seedStretches(epoch).let { run ->
            val poly = shapesAPolygon(epoch)
            // Refinding any epoch of the stretch confirms a reseat. When the reseat epoch shapes a
            // polygon, only refinding the reseat epoch itself counts.
            !run.any { isRefound(it) && (it == epoch || !poly) }
        } && (rooms.isEmpty() || rooms.all { it.lapReseat != epoch })

    /** Epochs from [r] up to, not including, the next reseat epoch. */
    private fun seedStretches(r: Int): IntRange {
        var hi = r + 1
        // The scan starts at r + 1, so r is always included. With reseats {4, 7} and current epoch
        // 9, the stretch from 4 is 4..6.
        while (hi <= currentEpoch && hi !in reseatEpochs) hi++
        return r until hi
    }

}
