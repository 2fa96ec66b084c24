package com.solnovo.arcapture

import java.util.TreeMap
import java.util.TreeSet
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// This file is the last excerpt of the FrameSet class. It holds the turn, link and
// house-axis helpers, the reset routine, and the nested holder types. The members
// used here but declared in other excerpts are:
//   private fun getAligned(): Set<Int>
//   private fun isCurrent(room: TapSketch): Boolean
//   fun getTaps(): List<TapSketch.Tap>
class FrameSet {

    private var doubtRunNs: Long? = null
    private var lastWitness: TapSketch.WitnessReport? = null
    private var loneSighting: LoneSighting? = null
    private var undecided: Undecided? = null
    /**
     * Epoch 0 always starts with the identity frame, so frames holds at least one entry.
     */
    private val frames = arrayListOf(TapSketch.Frame.IDENTITY)
    private val rooms = ArrayList<TapSketch>()
    private val registrations = TreeMap<Int, TapSketch.Registration>()
    private val refusals = TreeMap<Int, String>()
    private val placements = TreeMap<Int, TapSketch.Placement>()
    private val squarings = TreeMap<Int, TapSketch.Frame>()
    /**
     * Stays NaN until a house axis is chosen.
     */
    private var houseAxisRadians = Double.NaN
    private var houseEpoch = -1
    /**
     * World 0 holds epoch 0, and new worlds are numbered from nextWorld.
     */
    private val world = hashMapOf(0 to 0)
    private var nextWorld = 1
    private var alignedWorld: Set<Int> = setOf(0)
    private val refound = TreeMap<Int, Set<Int>>()
    private val refoundTurn = HashMap<Int, Int>()
    private var lastKnown: Set<Int> = emptySet()
    private val loneBreaks = TreeSet<Int>()
    private val lastMoves = HashMap<Int, TapSketch.Frame>()
    private val sighted = HashMap<Int, Sighting>()
    private val moveLooks = HashMap<Int, ArrayDeque<Long>>()
    private var lookKnown: Set<Int> = emptySet()
    private var lookStill: Set<Int> = emptySet()
    private val lastDz = HashMap<Int, Float>()
    private val spotPlaces = HashMap<Int, SpotPlace>()
    private val reseatEpochs = HashSet<Int>()
    private val begun = TreeMap<Int, Begun>()
    private val brackets = TreeMap<Int, LossBracket>()
    private val newMaps = TreeMap<Int, Float>()
    private val newMapCopies = HashMap<Int, Int>()
    private val linkParents = TreeMap<Int, Int>()
    private val linkCorners = TreeMap<Int, LinkCorner>()
    private val linkTaps = ArrayList<TapSketch.Tap>()
    private val trusted = HashSet<Int>()
    private val spinStretches = HashMap<Int, Int>()
    private val unconfirmedReseats = TreeSet<Int>()
    private val doubtWindows = TreeMap<Int, ArrayList<IntArray>>()
    private val doubtsSince = HashMap<Int, Long>()
    private val derivedFrom = HashMap<Int, Set<Int>>()
    private val anchorList = ArrayList<Anchored>()

    companion object

    /** A pending decision about one epoch and tap. */
    private class Undecided(val epoch: Int, val tapId: Int) {
        var looks = 0
        var split = false
        var firstNs = 0L
    }

    /** A slide of one room against a host room, with what was found while deciding it. */
    class Anchored(val room: TapSketch, val host: TapSketch, val myTapId: Int, val hostTapId: Int) {
        var move: TapSketch.Frame? = null        // non-null once the slide is applied
        /**
         * A slide counts as applied exactly when a move has been set.
         */
        fun getApplied(): Boolean = move != null
        var widthGapM = Float.NaN                // NaN until set
        var slideM = 0f                          // the offered slide, metres
        var alongM = 0f
        var why: String? = null
        var movedEpochs: List<Int> = emptyList()
        var stage1Epochs: List<Int> = emptyList()
        var stage1: TapSketch.Frame? = null
    }

    enum class Begun(val json: String) {
        LOSS("loss"),
        REVIVE("revive"),
        RESEAT("reseat"),
        ROOM("room"),
        LONE("lone")
    }

    private class Fit(
        val n: Int,
        val maxMovedM: Float,
        val residualM: Float,
        val decision: TapSketch.Decision,
        val move: TapSketch.Frame?,
        val refusedMove: TapSketch.Frame? = null
    )

    private class LinkCorner(val tapId: Int, val raw: TapSketch.Point)

    private class LoneSighting(val epoch: Int, val tapId: Int, val at: TapSketch.Point, val firstNs: Long) {
        var looks = 1
        var believed = false
    }

    class LossBracket(
        val epoch: Int,
        val fromEpoch: Int,
        val lostRaw: TapSketch.Point,
        val backRaw: TapSketch.Point,
        val untrackedS: Float
    )

    private class Sighting(val move: TapSketch.Frame, val firstNs: Long) {
        var looks = 1
        /**
         * The first sighting is recorded here too, so times starts with one entry, matching looks.
         */
        val times: ArrayList<Long> = ArrayList<Long>().apply { add(firstNs) }
    }

    class SpotPlace(
        val epoch: Int,
        val move: TapSketch.Frame,
        val dz: Float,
        val n: Int,
        val fixed: TapSketch.Frame? = null
    )

    private fun turnAbout(room: TapSketch, epoch: Int, turn: Float): TapSketch.Frame {
        // The pivot is the camera of this epoch's first tap; without one, the mean
        // of the epoch's wall and corner taps, or of all its taps if there are none.
        val here = room.taps.filter { it.epoch == epoch }
        val corners = here.filter { it.label.isCorner() || it.label.isWall() || it.label.isWallEnd() }
        val pool = corners.ifEmpty { here }
        val anchor = here.firstOrNull()?.camera
        var px: Float
        var py: Float
        if (anchor != null) {
            px = anchor.x
            py = anchor.y
        } else {
            px = 0f
            py = 0f
            for (tap in pool) {
                px += tap.point.x
                py += tap.point.y
            }
            // With no taps at all the pool is empty, and this guard keeps the pivot at the origin
            // instead of dividing by zero.
            if (pool.isNotEmpty()) {
                px /= pool.size.toFloat()
                py /= pool.size.toFloat()
            }
        }
        val c = cos(turn.toDouble()).toFloat()
        val s = sin(turn.toDouble()).toFloat()
        /**
         * The translation is pivot minus the turned pivot, so the pivot stays fixed. For a 90°
         * turn about (1, 0): c = 0, s = 1, giving (1, -1), and the turned (0, 1) plus (1, -1)
         * lands back on (1, 0).
         */
        return TapSketch.Frame(turn, px - (c * px - s * py), py - (s * px + c * py))
    }

    /** The move {@code epoch} should take to follow {@code parent} through their link,
     *  or null if there should be none. It rides the parent's squaring correction,
     *  and when the axis is evidence adds its own square turn about the link corner. */
    private fun linkedMove(epoch: Int, parent: Int, axis: HouseSquare.Axis?): TapSketch.Frame? {
        var f = squarings[parent] ?: TapSketch.Frame.IDENTITY
        if (axis != null && axis.isEvidence) {
            // The axis is turned by the parent's correction so it is judged in the frame the
            // parent now sits in.
            val followed = HouseSquare.Axis(axis.radians + f.theta, axis.totalM, axis.longestM, axis.agreement)
            val turn = HouseSquare.turnFor(followed, houseAxisRadians)
            // The pivot is taken after the parent's correction, so the square turn spins about
            // where the link corner lands.
            val pivot = linkPivot(epoch, f)
            // A missing turn, a zero turn or a missing pivot leaves only the parent's correction.
            if (turn != null && turn != 0.0 && pivot != null) {
                val t = turn.toFloat()
                val c = cos(t.toDouble()).toFloat()
                val s = sin(t.toDouble()).toFloat()
                f = f.then(TapSketch.Frame(t, pivot.x - (c * pivot.x - s * pivot.y), pivot.y - (s * pivot.x + c * pivot.y)))
            }
        }
        // An identity move is returned as null, so callers see "no move" instead of a no-op frame.
        return if (f.isIdentity) null else f
    }

    /** Where a linked epoch's corner lives now. Prefers the tap itself; otherwise the
     *  link's recorded raw corner is carried through the epoch's frame and
     *  {@code follow}. Returns null only when no link corner was recorded. */
    private fun linkPivot(epoch: Int, follow: TapSketch.Frame): TapSketch.Point? {
        val lc = linkCorners[epoch] ?: return null
        val tap = getTaps().firstOrNull { it.id == lc.tapId }
        // The tap is placed through the frame of its own epoch, which need not be the linked
        // epoch.
        if (tap != null) return frames[tap.epoch].apply(tap.raw)
        return follow.apply(frames[epoch].apply(lc.raw))
    }

    /** The dominant axis of the traced rooms: every alignment-confirmed wall, weighted
     *  by its length, folded into one direction mod 90°. NaN when no wall qualifies. */
    private fun houseAxis(): Float {
        var c = 0.0; var s = 0.0; var n = 0
        for (room in rooms) {
            val ring = room.cornerRing() ?: continue
            val cs = ring.corners
            if (cs.size < 2) continue
            // The closing edge of the current room counts only once its lap is complete.
            val edges = if (ring.lapComplete || !isCurrent(room)) cs.size else cs.size - 1
            for (i in 0 until edges) {
                // The modulo wraps the last corner back to the first, which forms the closing
                // edge.
                val a = cs[i]; val b = cs[(i + 1) % cs.size]
                // Only walls with both corners in the aligned set may vote.
                if (a.epoch !in getAligned() || b.epoch !in getAligned()) continue
                val dx = b.x - a.x; val dy = b.y - a.y
                val len = sqrt((dx * dx + dy * dy).toDouble())
                // Edges shorter than 0.15 are skipped, and longer walls outweigh short ones
                // because each vote is scaled by its length.
                if (len < 0.15f) continue
                // Multiplying by four folds directions mod 90°, so walls at 10° and 100° both map
                // to 40° and add up instead of cancelling.
                val ang4 = atan2(dy.toDouble(), dx.toDouble()) * 4.0
                s += len * sin(ang4); c += len * cos(ang4); n++
            }
        }
        if (n == 0) return Float.NaN
        // Dividing by four undoes the fold, so the result lies within ±45° (±π/4 radians).
        val t = atan2(s, c) / 4.0
        return t.toFloat()
    }

    fun clear() {
        // This restores the same starting state as the field initialisers: epoch 0 with the
        // identity frame.
        frames.clear(); frames.add(TapSketch.Frame.IDENTITY)
        registrations.clear(); placements.clear()
        // Epoch 0 goes back to world 0, the next world is 1, and only world 0 is aligned, as at
        // construction.
        world.clear(); world[0] = 0; nextWorld = 1; alignedWorld = setOf(0); refound.clear()
        refoundTurn.clear(); linkParents.clear(); linkCorners.clear(); linkTaps.clear()
        lastKnown = emptySet(); loneSighting = null; undecided = null; loneBreaks.clear()
        doubtsSince.clear(); doubtRunNs = null
        lastMoves.clear(); sighted.clear(); moveLooks.clear(); lookKnown = emptySet(); lookStill = emptySet()
        lastDz.clear(); spotPlaces.clear(); reseatEpochs.clear(); brackets.clear(); newMaps.clear()
        newMapCopies.clear()
        spinStretches.clear(); unconfirmedReseats.clear(); doubtWindows.clear()
        begun.clear()
        refusals.clear(); trusted.clear()
        anchorList.clear(); derivedFrom.clear(); squarings.clear()
        // NaN and -1 mark that no house axis or house epoch has been chosen yet.
        houseAxisRadians = Double.NaN; houseEpoch = -1
        lastWitness = null
    }
}
