package com.solnovo.arcapture

import java.util.TreeMap
import java.util.TreeSet

class FrameSet {

    /** Why an epoch claims to exist. */
    enum class Begun(val json: String) {
        /** Tracking was lost. */
        LOSS("loss"),
        /** The remnant was seen again after loss. */
        REVIVE("revive"),
        /** A re-seat opened a new epoch. */
        RESEAT("reseat"),
        /** A room was entered or left. */
        ROOM("room"),
        /** Opened by [beginLoneBreak] before anything was believed. */
        LONE("lone"),
    }

    /** What one look asked and saw, set aside until a second look agrees. */
    private class Sighting(val move: TapSketch.Frame, val firstNs: Long) {
        /**
         * The first look's time is kept alongside later ones.
         */
        val times = arrayListOf(firstNs)
        var looks = 1
    }

    /** The measurement that would end a loss, held without believing anything. */
    private class Undecided(val epoch: Int, val tapId: Int) {
        var firstNs = 0L
        var looks = 0
        var split = false
    }

    /** A linked tap and where its corner sits in raw coordinates. */
    private class LinkCorner(val tapId: Int, val raw: TapSketch.Point)

    /** A lone look waiting on a second, set aside rather than believed. */
    private class LoneSighting(val epoch: Int, val tapId: Int, val at: TapSketch.Point, val firstNs: Long) {
        var looks = 1
        var believed = false
    }

    companion object {
        const val ANCHORS_MIN_N = 3
        private const val JOIN_GROUND_DEPTH = 8
        const val LONE_AT_PUT_FRACTION = 0.5f
        const val LONE_OFF_M = 0.5f
        const val LOOK_EVERY_NS = 1_000_000_000L
        const val MOVE_LOOKS_KEPT = 8
        const val ORPHAN_MOVE_M = 0.3f
        const val ORPHAN_TURN_DEG = 5.0f
        const val RESEAT_LOOKS = 3
        const val RESEAT_MOVE_M = 0.15f
        const val RESEAT_SPAN_NS = 2_000_000_000L
        const val RESEAT_TURN_DEG = 3.0f
        const val SPOT_STILL_M = 0.15f
        const val TURN_MEASURED = -1
        const val TURN_SENSOR = -2
        /**
         * This is one degree, about 0.01745 radians.
         */
        private val SAME_FRAME_RAD = Math.toRadians(1.0).toFloat()
    }

    private var nextId = 0
    private var doubtRunNs: Long? = null
    private var lastLookNs = 0L
    private var lastWitness: TapSketch.WitnessReport? = null
    private var loneSighting: LoneSighting? = null
    private var undecided: Undecided? = null

    // Seeded with the identity for epoch 0.
    private val frames = arrayListOf(TapSketch.Frame.IDENTITY)

    /** The rooms of the session. */
    private val rooms = ArrayList<TapSketch>()
    /** The room being worked in now. */
    private var currentRoom: TapSketch? = null

    var registerToPolygon = true
    private val registrations = TreeMap<Int, TapSketch.Registration>()

    /** Why a polygon registration was not landed, by epoch. */
    private val refusals = TreeMap<Int, String>()

    val registrationRefusals: Map<Int, String>
        get() = refusals

    var placeOrphans = true
    private val placements = TreeMap<Int, TapSketch.Placement>()
    var squareToHouse = true
    /** Re-squared frames by epoch. */
    private val squarings = TreeMap<Int, TapSketch.Frame>()
    /** NaN until set. */
    var houseAxisRadians: Double = Double.NaN
        private set
    /** -1 until set. */
    var houseEpoch: Int = -1
        private set

    /** Epoch → world id; epochs sharing a world id sit in one piece. */
    private val world = hashMapOf(0 to 0)
    private var nextWorld = 1
    private var alignedWorld = setOf(0)
    /** Refound epoch → the other epochs it was found against. */
    private val refound = TreeMap<Int, Set<Int>>()
    /** Turn stamp per refound epoch: [TURN_SENSOR], [TURN_MEASURED] or the epoch it was turned against. */
    private val refoundTurn = HashMap<Int, Int>()
    private var lastKnown = setOf<Int>()
    /** Epochs opened by [beginLoneBreak]. */
    private val loneBreaks = TreeSet<Int>()
    private val lastMoves = HashMap<Int, TapSketch.Frame>()
    private val sighted = HashMap<Int, Sighting>()
    /** Per epoch, the times of its last [MOVE_LOOKS_KEPT] looks. */
    private val moveLooks = HashMap<Int, ArrayDeque<Long>>()
    private var lookKnown = setOf<Int>()
    private var lookStill = emptySet<Int>()
    private val lastDz = HashMap<Int, Float>()
    /** Spot id → where it was placed. */
    private val spotPlaces = HashMap<Int, SpotPlace>()
    private val reseatEpochs = HashSet<Int>()
    /** How every epoch began, by epoch. */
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


    internal fun noteRefound(epoch: Int, against: Collection<Int>, turn: Int = -1) {
        // The epoch itself never counts as a hit. If no other epoch remains, nothing is recorded
        // and an earlier entry is kept; otherwise the entry and its turn stamp are replaced. The
        // default of -1 equals [TURN_MEASURED].
        val hits = against.filter { it != epoch }.toSet()
        if (hits.isNotEmpty()) {
            refound[epoch] = hits
            refoundTurn[epoch] = turn
        }
    }
    /** Whether this epoch has a [refound] entry. */
    fun isRefound(epoch: Int): Boolean = epoch in refound

    /** [base] widened by every refound epoch whose group touches it, together with the
     *  worlds of the added epochs, until nothing more is added. */
    private fun withRefound(base: Set<Int>): Set<Int> {
        if (refound.isEmpty()) return base
        val got = HashSet(base)
        var changed = true
        while (changed) {
            changed = false
            for ((suspect, spanned) in refound) {
                val close = spanned + suspect
                // Groups that touch nothing gathered yet, or that are already fully inside, are
                // skipped. Since the set only grows and is bounded by the known epochs, the loop
                // always ends.
                if (close.none { it in got }) continue
                if (got.containsAll(close)) continue
                for (e in close) {
                    if (got.add(e)) changed = true
                    // Each added epoch brings its whole world with it. If epoch 5 is added and
                    // epochs 5 and 7 share a world id, epoch 7 is added too, and that can open
                    // further groups on the next pass.
                    world[e]?.let { w -> for ((k, v) in world) if (v == w && got.add(k)) changed = true }
                }
            }
        }
        return got
    }

    /** The aligned world widened by refound epochs. */
    private fun aligned(): Set<Int> = withRefound(alignedWorld)
    /** Epochs whose frames are firmly relative to the aligned world. */
    private fun firm(): Set<Int> {
        val got = HashSet(alignedWorld)
        var changed = true
        while (changed) {
            changed = false
            for ((suspect, spanned) in refound) {
                // A suspect joins only once one of the epochs it was found against is already
                // firm. Repeating until nothing changes lets a chain of refinds become firm one
                // pass at a time.
                if (suspect in got || spanned.none { it in got }) continue
                // A sensor stamp never makes an epoch firm; a turn measured against another
                // epoch counts only once that epoch is firm.
                val t = refoundTurn[suspect] ?: -1
                if (t == TURN_SENSOR || (t >= 0 && t !in got)) continue
                got.add(suspect)
                world[suspect]?.let { w -> for ((k, v) in world) if (v == w) got.add(k) }
                changed = true
            }
        }
        return got
    }
    fun isFirm(epoch: Int) = epoch in firm()
    /** Mutually firm. */
    fun firmWith(a: Int, b: Int): Boolean =
        a == b || sameWorld(a, b) || (a in firm() && b in firm())
    /** Both ends are in the aligned set, or in one world. */
    fun rigidWith(a: Int, b: Int): Boolean =
        a == b || sameWorld(a, b) || (a in aligned() && b in aligned())

    /** Opens [epoch] as a lone break when it directly follows the current epoch and no tap
     *  belongs to it yet. */
    fun beginLoneBreak(epoch: Int): Boolean {
        // Epoch 0 is never a lone break, and the epoch must be exactly one past the current one.
        // When this returns false, the current epoch is left unchanged.
        if (epoch > 0 && epoch == currentEpoch + 1) {
            if (taps.any { it.epoch == epoch }) return false
            setEpoch(epoch)
            loneBreaks.add(epoch)
            begun[epoch] = Begun.LONE
            return true
        }
        return false
    }

    fun isLoneBreak(epoch: Int): Boolean = epoch in loneBreaks

    /** Shaping taps of [epoch] across all rooms. */
    private fun tapWeight(epoch: Int): Int {
        var n = 0
        for (room in rooms) n += room.shapingTapCount(epoch)
        return n
    }

    /** The world carrying the most shaping taps; on a tie [bridge]'s world wins. */
    private fun heaviestWorld(bridge: Int): Set<Int> {
        val members = HashMap<Int, MutableSet<Int>>()
        for ((e, w) in world) {
            members.getOrPut(w) { HashSet() }.add(e)
        }
        val bridgeWorld = world[bridge]
        var best: Set<Int> = emptySet()
        var bestWeight = -1
        for ((w, epochs) in members) {
            var weight = 0
            for (e in epochs) weight += tapWeight(e)
            // Starting at -1 means the first world is taken even when it has no shaping taps. On a
            // tie only the bridge's world displaces the current best; otherwise the winner depends
            // on hash map order. An empty map gives an empty set.
            if (weight > bestWeight || (weight == bestWeight && bridgeWorld != null && w == bridgeWorld)) {
                best = epochs
                bestWeight = weight
            }
        }
        return best
    }

    /** Whether both epochs belong to the same world. */
    fun sameWorld(a: Int, b: Int): Boolean {
        // An epoch with no world id is never in the same world as anything, not even itself.
        // [firmWith] and [rigidWith] check a == b first.
        val wa = world[a] ?: return false
        return wa == world[b]
    }

    /** Records a look at epoch [e], keeping only the last [MOVE_LOOKS_KEPT]. */
    private fun seenAgain(e: Int, atNs: Long) {
        val looks = moveLooks.getOrPut(e) { ArrayDeque() }
        looks.addLast(atNs)
        // The oldest look is dropped first. A ninth look drops the first, leaving eight.
        while (looks.size > MOVE_LOOKS_KEPT) {
            looks.removeFirst()
        }
    }

    fun anchorsFrameFor(corner: TapSketch.Tap, sinceNs: Long): TapSketch.Frame? {
        val move = anchorsMoveOf(corner.epoch, sinceNs) ?: return null
        // This is null when the anchors give no move since [sinceNs].
        return move.inverse().then(frameOf(corner.epoch))
    }

    /** Places [spot] at the current spot place, or forgets it when there is none. */
    fun placeSpot(spot: Int): SpotPlace? {
        // The old place is removed first, so a spot never keeps a stale place when there is none
        // now.
        spotPlaces.remove(spot)
        val place = spotPlaceNow()
        if (place != null) {
            spotPlaces[spot] = place
        }
        return place
    }
}
