package com.solnovo.arcapture

import com.solnovo.arcapture.TapSketch.Frame
import com.solnovo.arcapture.TapSketch.Point
import com.solnovo.arcapture.TapSketch.Tap
import java.util.TreeMap
import java.util.TreeSet
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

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
         * The first sighting is recorded here too, so times starts with one entry, matching looks.
         */
        val times = arrayListOf(firstNs)
        var looks = 1
    }

    /**
     * The measurement that would end a loss, held without believing anything.
     * A pending decision about one epoch and tap.
     */
    private class Undecided(val epoch: Int, val tapId: Int) {
        var firstNs = 0L
        var looks = 0
        var split = false
    }

    /**
     * A linked tap and where its corner sits in raw coordinates.
     * The corner tap an epoch was relinked to, with the raw point it was linked from.
     */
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
         * Stretches whose headings differ by less than this are taken to share a frame.
         */
        private val SAME_FRAME_RAD = Math.toRadians(1.0).toFloat()

        /** Whether {@code epoch} is aligned or was placed in this pass. */
        private fun placePendingBase(frameSet: FrameSet, placed: HashSet<Int>, epoch: Int): Boolean {
            return epoch in frameSet.aligned || epoch in placed
        }

        /** The ring's epochs that share {@code epoch}'s world, or just {@code epoch} if it has none. */
        private fun placePendingGroup(frameSet: FrameSet, corners: List<TapSketch.RingCorner>, epoch: Int): List<Int> {
            // An epoch with no registered world forms a group on its own.
            if (frameSet.world[epoch] == null) return listOf(epoch)
            return corners.map { it.epoch }.distinct().filter { frameSet.sameWorld(it, epoch) }
        }

        private fun registerOnlyStrip(frameSet: FrameSet, changed: ArrayList<Int>, epoch: Int) {
            if (frameSet.stripRegistration(epoch)) {
                changed.add(epoch)
            }
        }
    }

    /**
     * One id counter across ALL rooms, so a tap id names exactly one tap in the whole
     * session rather than one per room.
     */
    private var nextId = 0

    private var doubtRunNs: Long? = null
    private var lastLookNs = 0L
    private var lastWitness: TapSketch.WitnessReport? = null
    private var loneSighting: LoneSighting? = null
    private var undecided: Undecided? = null

    /**
     * Seeded with the identity for epoch 0.
     * The epoch stack: one frame per epoch. A tap keeps the epoch it was authored at for
     * life. Epoch 0 never moves; a later entry is the current frame of its epoch until
     * taps land at that epoch, after which a frame change opens a new epoch instead.
     * Frame of each epoch, indexed by epoch.
     * Epoch 0 always starts with the identity frame, so frames holds at least one entry.
     */
    private val frames = arrayListOf(TapSketch.Frame.IDENTITY)

    /**
     * The rooms of the session.
     * The rooms, in the order they were attached.
     * The tapped rooms, in order.
     */
    private val rooms = ArrayList<TapSketch>()

    /**
     * Which room the camera is in right now. When it is null, the most recently
     * attached room stands in for it.
     * The room being worked in now.
     */
    var currentRoom: TapSketch? = null

    var registerToPolygon = true
    private val registrations = TreeMap<Int, TapSketch.Registration>()

    /** Why a polygon registration was not landed, by epoch. */
    private val refusals = TreeMap<Int, String>()

    val registrationRefusals: Map<Int, String>
        get() = refusals

    /**
     * Whether {@link placePending} also solves the rooms' corner rings.
     */
    var placeOrphans = true

    /**
     * Leveled ring placements applied to epochs, by epoch.
     */
    private val placements = TreeMap<Int, TapSketch.Placement>()

    var squareToHouse = true

    /** Re-squared frames by epoch. */
    private val squarings = TreeMap<Int, TapSketch.Frame>()

    /**
     * NaN until set.
     * Stays NaN until a house axis is chosen.
     */
    var houseAxisRadians: Double = Double.NaN
        private set

    /** -1 until set. */
    var houseEpoch: Int = -1
        private set

    /**
     * Epoch → world id; epochs sharing a world id sit in one piece.
     * Epoch -> the world it was registered in.
     * World 0 holds epoch 0, and new worlds are numbered from nextWorld.
     */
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

    /**
     * Epochs begun by a reseat.
     */
    private val reseatEpochs = HashSet<Int>()

    /**
     * How every epoch began, by epoch.
     * How each epoch began.
     */
    private val begun = TreeMap<Int, Begun>()

    /**
     * Loss brackets, keyed by the epoch after the tracking loss.
     */
    private val brackets = TreeMap<Int, LossBracket>()

    private val newMaps = TreeMap<Int, Float>()

    /**
     * A new epoch opened after an unchecked one, keyed to the epoch it was copied from.
     */
    private val newMapCopies = HashMap<Int, Int>()

    private val linkParents = TreeMap<Int, Int>()
    private val linkCorners = TreeMap<Int, LinkCorner>()
    private val linkTaps = ArrayList<TapSketch.Tap>()
    private val trusted = HashSet<Int>()
    private val spinStretches = HashMap<Int, Int>()
    private val unconfirmedReseats = TreeSet<Int>()

    /**
     * Per epoch, the tap-id ranges [start, end) held in doubt, sorted by start; a window
     * still open ends at Int.MAX_VALUE.
     */
    private val doubtWindows = TreeMap<Int, ArrayList<IntArray>>()

    private val doubtsSince = HashMap<Int, Long>()

    /**
     * The epochs each epoch's frame was derived from.
     */
    private val derivedFrom = HashMap<Int, Set<Int>>()

    /**
     * Every anchored registration, across every host room.
     * Explicit placements of rooms, resolved by {@link anchorPending}.
     */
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
    private val aligned: Set<Int> get() = withRefound(alignedWorld)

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
        a == b || sameWorld(a, b) || (a in aligned && b in aligned)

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

    /** Whether [epoch] was opened on a new map by [beginReseatEpoch]. */
    fun isNewMap(epoch: Int): Boolean = epoch in newMaps

    /** How far the new map of [epoch] turned against the frame before it, in radians; NaN for other epochs. */
    fun newMapTurnOf(epoch: Int): Float = newMaps[epoch] ?: Float.NaN

    /**
     * Opens [epoch] on a new map after tracking came back somewhere else: framed by [seed] when
     * given, else carried over from the frame before, begun by a reseat, and held unchecked and
     * unconfirmed until a refind or relink checks it.
     */
    fun beginReseatEpoch(epoch: Int, seed: TapSketch.Frame? = null) {
        val before = frameOf(currentEpoch)
        setEpoch(epoch)
        if (seed != null) frames[epoch] = seed
        // A new map is a root of its own, not a copy of the epoch before.
        newMapCopies.remove(epoch)
        newMaps[epoch] = TapSketch.normaliseAngle(frames[epoch].theta - before.theta)
        unconfirmedReseats += epoch
        noteBegun(epoch, Begun.RESEAT)
        registerPending()
    }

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

    /** The last move witnessed for [epoch]'s anchors, when a look at them came at or after [sinceNs]. */
    private fun anchorsMoveOf(epoch: Int, sinceNs: Long): TapSketch.Frame? {
        val seen = moveLooks[epoch]?.lastOrNull() ?: return null
        return if (seen >= sinceNs) lastMoves[epoch] else null
    }

    fun anchorsFrameFor(corner: TapSketch.Tap, sinceNs: Long): TapSketch.Frame? {
        val move = anchorsMoveOf(corner.epoch, sinceNs) ?: return null
        // This is null when the anchors give no move since [sinceNs].
        return move.inverse().then(frameOf(corner.epoch))
    }

    /** Where the camera stands now for a spot: the current epoch with its anchors' last move and height shift. */
    private fun spotPlaceNow(): SpotPlace? {
        val epoch = currentEpoch
        return SpotPlace(epoch, lastMoves[epoch] ?: TapSketch.Frame.IDENTITY, lastDz[epoch] ?: 0f, moveLooks[epoch]?.size ?: 0)
    }

    fun spotPlaceOf(spot: Int): SpotPlace? = spotPlaces[spot]

    /** The frame that lays [spot]'s camera in the plan: its fixed one, else its epoch's frame before the anchors' move. */
    fun spotFrameOf(spot: Int): TapSketch.Frame? {
        val place = spotPlaces[spot] ?: return null
        return place.fixed ?: place.move.inverse().then(frameOf(place.epoch))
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

    /** The tracking loss judged on return to [LossBracket.epoch]. */
    fun noteLoss(b: LossBracket) { brackets[b.epoch] = b }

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
     * Whether tracking ran on unbroken between epochs [a] and [b]: no epoch after the earlier,
     * up to the later, began with a loss, a revive, a reseat, a new map or a lone break.
     */
    fun continuousBetween(a: Int, b: Int): Boolean =
        (minOf(a, b) + 1..maxOf(a, b)).all { e ->
            (begun[e] == null || begun[e] == Begun.ROOM) && e !in newMaps && e !in loneBreaks
        }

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
        repeat(JOIN_GROUND_DEPTH) {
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

    /**
     * Whether [epoch] stands on a new map or a lone break, or on a copy of one, that no
     * alignment, refind, relink or trust has checked yet.
     */
    fun isUnchecked(epoch: Int): Boolean {
        var e = epoch
        while (true) {
            if (e in trusted || isRefound(e) || e in aligned) return false
            if (e in newMaps || e in loneBreaks) return true
            e = newMapCopies[e] ?: return false
        }
    }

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

    private fun windowIndex(epoch: Int, id: Int): Int {
        val list = doubtWindows[epoch] ?: return -1
        for ((i, window) in list.withIndex()) {
            if (id >= window[0] && id < window[1]) return i
        }
        return -1
    }

    private fun windowOf(t: TapSketch.Tap): Int = windowIndex(t.epoch, t.id)

    /**
     * Puts every tap of the blind window before a tracking drop into a one-tap doubt
     * window of [fromEpoch], returning the ids newly put in doubt.
     */
    fun flagBeforeDrop(fromEpoch: Int, lostS: Float): List<Int> {
        val ids = taps
            .filter { TapHold.inBlindWindow(it.tS, it.epoch, lostS, fromEpoch) }
            .map { it.id }
            .sorted()
        if (ids.isEmpty()) return ids
        val windows = doubtWindows.getOrPut(fromEpoch) { ArrayList() }
        val added = ArrayList<Int>()
        for (id in ids) {
            if (windowIndex(fromEpoch, id) < 0) {
                // keep the windows sorted by their start
                var at = windows.size
                // Insertion position that keeps starts ascending, e.g. starts [2, 9] plus id 5
                // gives [2, 5, 9].
                while (at > 0 && windows[at - 1][0] > id) at--
                windows.add(at, intArrayOf(id, id + 1))
                added.add(id)
            }
        }
        if (windows.isEmpty()) doubtWindows.remove(fromEpoch)
        return added
    }

    private fun noteDoubt(
        current: Int,
        inDoubt: Boolean,
        fresh: Boolean,
        groups: Map<Int, List<Pair<TapSketch.Tap, TapSketch.AnchorNow>>>,
        fits: Map<Int, Fit>,
    ) {
        if (!inDoubt && doubtWindows.isEmpty()) return
        val allTaps = taps
        // close open windows; one that closes without a tap in it is dropped
        for ((epoch, windows) in doubtWindows) {
            val open = windows.lastOrNull() ?: continue
            // Skips windows already closed, and the current epoch's open window while it stays in
            // doubt and isn't fresh. Closing sets the end to nextId, so the window covers exactly
            // the ids issued while it was open.
            if (open[1] != Int.MAX_VALUE || epoch == current && inDoubt && !fresh) continue
            open[1] = nextId
            // A window that closes with no tap inside it holds nothing in doubt, so it is dropped
            // rather than kept empty.
            if (allTaps.none { it.epoch == epoch && it.id >= open[0] && it.id < open[1] }) {
                windows.removeAt(windows.size - 1)
            }
        }
        if (inDoubt) {
            val windows = doubtWindows.getOrPut(current) { ArrayList() }
            val last = windows.lastOrNull()
            // Opens a window at the next id only when none is open, so an epoch never holds two
            // open windows.
            if (last == null || last[1] != Int.MAX_VALUE) windows.add(intArrayOf(nextId, Int.MAX_VALUE))
        }
        // a moving fit that also used taps outside any window clears the closed windows it touched
        for ((epoch, windows) in doubtWindows) {
            if (fits[epoch]?.move == null) continue
            val group = groups[epoch] ?: continue
            val hit = group.map { windowIndex(epoch, it.first.id) }.toSet()
            // Only a fit that also used at least one tap outside every window (index -1) may clear
            // the windows it touched.
            if (-1 !in hit) continue
            // Removes from the highest index down so the lower indices stay valid; a still-open
            // window is kept.
            for (w in hit.filter { it >= 0 }.sortedDescending()) {
                if (windows[w][1] != Int.MAX_VALUE) windows.removeAt(w)
            }
        }
        doubtWindows.entries.removeAll { it.value.isEmpty() }
    }

    /** Flat form: the unconfirmed reseats, then per epoch -1 - epoch and its window bounds. */
    private fun heldState(): List<Int> {
        val held = ArrayList<Int>(unconfirmedReseats)
        for ((epoch, windows) in doubtWindows) {
            // Epoch markers are negative (epoch 0 gives -1, epoch 3 gives -4), so they can't be
            // mistaken for tap ids, which count up from 0.
            held.add(-1 - epoch)
            for (window in windows) {
                held.add(window[0])
                held.add(window[1])
            }
        }
        return held
    }

    val roomList: List<TapSketch> get() = rooms

    internal fun attach(room: TapSketch) {
        if (rooms.any { it === room }) return
        rooms.add(room)
    }

    private fun isCurrent(room: TapSketch): Boolean = room === (currentRoom ?: rooms.lastOrNull())

    internal fun detach(room: TapSketch) {
        rooms.removeAll { it === room }
        if (currentRoom === room) currentRoom = null
        // Every anchor tied to the room is taken off before the list drops it, then pending
        // registrations are retried.
        for (anchored in anchorList) {
            if (anchored.room === room || anchored.host === room) takeOff(anchored)
        }
        anchorList.removeAll { it.room === room || it.host === room }
        registerPending()
    }

    internal fun newTapId(): Int = nextId++

    /** Keeps a tap taken only to re-link, outside every room. */
    fun addLinkTap(tap: TapSketch.Tap) {
        linkTaps += tap
    }

    val taps: List<TapSketch.Tap>
        get() {
            if (rooms.size == 1) return rooms[0].taps
            val all = ArrayList<TapSketch.Tap>()
            for (room in rooms) all.addAll(room.taps)
            return all
        }

    val currentEpoch: Int get() = frames.size - 1

    fun frameOf(epoch: Int): TapSketch.Frame {
        if (epoch < 0) return TapSketch.Frame.IDENTITY
        // A negative epoch maps to the identity frame; an epoch past the stack falls back to the
        // latest frame.
        return frames.getOrNull(epoch) ?: frames.last()
    }

    fun setEpoch(epoch: Int) {
        // Fills every missing epoch with a copy of the last frame, each derived from the one
        // before. With 2 frames, setEpoch(4) adds epochs 2, 3 and 4.
        while (frames.size <= epoch) {
            frames.add(frames.last())
            derive(frames.size - 1, listOf(frames.size - 2))
            if (isUnchecked(frames.size - 2)) newMapCopies[frames.size - 1] = frames.size - 2
        }
    }

    /**
     * Records which epochs [epoch] derives from, and carries each anchor's moved and
     * stage-1 epochs over to it when they already cover all of them.
     */
    private fun derive(epoch: Int, from: Collection<Int>) {
        // An epoch never derives from itself; an empty parent set leaves no entry at all.
        val set = from.filter { it != epoch }.toSet()
        if (set.isEmpty()) derivedFrom.remove(epoch) else derivedFrom[epoch] = set
        for (anchored in anchorList) {
            var moved = anchored.movedEpochs.filter { it != epoch }
            // The epoch inherits an anchor's moved state only when every parent epoch already has
            // it; it is stripped first, so a re-derive starts clean.
            if (anchored.move != null && set.isNotEmpty() && moved.containsAll(set)) moved = moved + epoch
            anchored.movedEpochs = moved
            var staged = anchored.stage1Epochs.filter { it != epoch }
            if (anchored.stage1 != null && set.isNotEmpty() && staged.containsAll(set)) staged = staged + epoch
            anchored.stage1Epochs = staged
        }
    }

    /**
     * Whether every epoch [e] derives from is in [set], or is an earlier untapped epoch
     * that itself comes from [set].
     */
    private fun comesFrom(e: Int, set: Collection<Int>, tapped: Set<Int>): Boolean {
        val parents = derivedFrom[e] ?: return false
        if (parents.isEmpty()) return false
        // Each recursive step goes only to a lower epoch, so the walk always ends.
        return parents.all { it in set || it < e && it !in tapped && comesFrom(it, set, tapped) }
    }

    val frameTheta: Float get() = frames.last().theta
    val frameTx: Float get() = frames.last().tx
    val frameTy: Float get() = frames.last().ty
    val frameThetaDeg: Float get() = frames.last().thetaDeg
    val frameIsIdentity: Boolean get() = frames.last().isIdentity

    fun setFrame(theta: Float, tx: Float, ty: Float) {
        setCurrentFrame(TapSketch.Frame(theta, tx, ty))
    }

    fun resetFrame() {
        setFrame(0f, 0f, 0f)
    }

    fun toReference(raw: TapSketch.Point): TapSketch.Point = frames.last().apply(raw)

    internal fun setCurrentFrame(f: TapSketch.Frame, against: Collection<Int> = emptyList()) {
        val epoch = currentEpoch
        if (f.sameAs(frames[epoch])) return
        // Epoch 0 is never overwritten; any change to it appends a new epoch.
        if (epoch != 0) {
            // taps already at this epoch freeze its frame: open a new epoch instead
            if (taps.any { it.epoch == epoch }) {
                frames.add(f)
                derive(currentEpoch, against)
                return
            }
            // Only an untapped epoch is overwritten in place, and its old link parent and corner
            // no longer apply.
            frames[epoch] = f
            linkParents.remove(epoch)
            linkCorners.remove(epoch)
        } else {
            frames.add(f)
        }
        derive(currentEpoch, against)
    }

    internal fun replayFrame(epoch: Int, f: TapSketch.Frame) {
        setEpoch(epoch)
        stripAnchors()
        stripSquarings()
        for (e in registrations.keys.toList()) stripRegistration(e)
        for (e in placements.keys.toList()) stripPlacement(e)
        // All anchors, squarings, registrations and placements are stripped first, so the replayed
        // frame starts with no parents.
        frames[epoch] = f
        derive(epoch, emptyList())
    }

    /**
     * Reads where each tap's anchor stands [now] and moves each epoch whose anchors moved
     * against the bridge epoch's (a steady one when there is one, else the best witness): the
     * epoch's anchors, fitted rigidly, give its move, and a move that differs
     * from the one last applied is put on its frame; an epoch whose anchors stayed with the
     * bridge keeps its frame. Looks come at most every [LOOK_EVERY_NS] of [atNs]; while
     * tracking is lost nothing is read, and while the camera is not tracking the taps of the
     * current epoch are held in doubt.
     */
    fun witness(
        now: List<TapSketch.AnchorNow>,
        atNs: Long? = null,
        tracking: Boolean = true,
        cameraTracking: Boolean = tracking,
    ): TapSketch.WitnessReport {
        val prev = lastWitness
        if (atNs != null && prev != null && atNs - lastLookNs < LOOK_EVERY_NS) {
            return TapSketch.WitnessReport(prev.epochs, false, prev.bridgeEpoch, doubtSinceNs = prev.doubtSinceNs)
        }
        if (atNs != null) lastLookNs = atNs
        val inDoubt = !tracking || !cameraTracking
        if (inDoubt && doubtRunNs == null) doubtRunNs = atNs ?: 0L
        if (!inDoubt) doubtRunNs = null
        if (!tracking) {
            noteDoubt(currentEpoch, true, false, emptyMap(), emptyMap())
            return TapSketch.WitnessReport(prev?.epochs ?: emptyList(), false, prev?.bridgeEpoch ?: -1,
                doubtSinceNs = doubtRunNs ?: 0L).also { lastWitness = it }
        }
        val byId = taps.associateBy { it.id }
        val groups = TreeMap(now.mapNotNull { a -> byId[a.tapId]?.let { it to a } }.groupBy { it.first.epoch })
        val fits = HashMap<Int, Fit>()
        for ((e, pairs) in groups) {
            fits[e] = held(e, fitEpoch(pairs))
            lastDz[e] = pairs.map { (tap, a) -> a.z - tap.raw.z }.average().toFloat()
            if (atNs != null) seenAgain(e, atNs)
        }
        // An epoch before a lone break, down to one tap that still sits on its last move, holds it.
        val known = fits.filterValues { it.move != null }.keys
        for ((e, f) in backOnTap(TreeSet(taps.map { it.epoch }), groups, fits, known)) {
            fits[e] = Fit(1, fits[e]!!.maxMovedM, 0f, TapSketch.Decision.HELD, f)
        }
        val sure = HashMap<Int, Boolean>()
        // The bridge: a steady epoch before a moved one, then the best witness, the current epoch, the latest.
        val bridge = groups.keys.maxWithOrNull(compareBy(
            { fits[it]?.decision == TapSketch.Decision.UNMOVED }, { witnessRank(emptySet(), sure, it) },
            { it == currentEpoch }, { it })) ?: currentEpoch
        val bridgeMove = fits[bridge]?.move ?: TapSketch.Frame.IDENTITY
        noteDoubt(currentEpoch, inDoubt, currentEpoch !in lastKnown, groups, fits)
        lastKnown = groups.keys.toSet()
        lookKnown = lastKnown
        lookStill = fits.filterValues { it.decision == TapSketch.Decision.UNMOVED }.keys.toSet()
        var moved = false
        val epochs = ArrayList<TapSketch.EpochWitness>()
        for ((e, fit) in fits.toSortedMap()) {
            var decision = fit.decision
            var move = fit.move
            if (e != bridge && move != null) {
                // The move against the bridge; one the bridge shares moves nothing.
                move = move.then(bridgeMove.inverse())
                val last = lastMoves[e] ?: TapSketch.Frame.IDENTITY
                if (move.differsFrom(last, 0.01f, 0.1f)) {
                    frames[e] = move.then(last.inverse()).then(frames[e])
                    if (move.differsFrom(TapSketch.Frame.IDENTITY, 0.01f, 0.1f)) lastMoves[e] = move
                    else lastMoves.remove(e)
                    decision = TapSketch.Decision.APPLIED
                    moved = true
                }
            }
            epochs += TapSketch.EpochWitness(e, fit.n, fit.maxMovedM, fit.residualM, decision, move,
                frames[e], e == bridge)
        }
        val redone = if (moved) registerPending() else emptyList()
        val registered = redone.filter { isRegistered(it) }
        val placed = redone.filter { isPlaced(it) }
        val withFlags = epochs.map {
            TapSketch.EpochWitness(it.epoch, it.n, it.maxMovedM, it.rigidResidualM, it.decision, it.move,
                frames[it.epoch], it.bridge, isRegistered(it.epoch), registrationOf(it.epoch),
                isPlaced(it.epoch), placementOf(it.epoch))
        }
        val report = TapSketch.WitnessReport(
            withFlags, moved || changedSince(prev, withFlags, bridge, registered, placed), bridge,
            registered, placed, doubtSinceNs = doubtRunNs ?: 0L,
        )
        lastWitness = report
        return report
    }

    /** Whether an epoch is sure as a witness, cached in [sure]. */
    private fun witnessSureOf(sure: HashMap<Int, Boolean>, e: Int): Boolean =
        sure.getOrPut(e) { !isUnchecked(e) }

    /** Sure epochs rank above unsure ones; refound epochs rank lower unless [excused]. */
    private fun witnessRank(excused: Set<Int>, sure: HashMap<Int, Boolean>, e: Int): Int =
        (if (witnessSureOf(sure, e)) 2 else 0) +
            (if (!refound.containsKey(e) || e in excused) 1 else 0)

    /** Largest plan distance between the two frames' placements of the epoch's taps. */
    private fun movedAtTaps(e: Int, now: TapSketch.Frame, before: TapSketch.Frame): Float {
        var moved = 0f
        for (tap in taps) {
            if (tap.epoch == e) {
                val point = now.apply(tap.raw)
                val point1 = before.apply(tap.raw)
                moved = maxOf(moved, TapSketch.planDistance(point, point1))
            }
        }
        return moved
    }

    private fun offItsTap(pair: Pair<TapSketch.Tap, TapSketch.AnchorNow>): Float =
        TapSketch.planDistance(
            pair.first.raw,
            TapSketch.Point(pair.second.x, pair.second.y, pair.second.z)
        )

    private fun carriedWith(
        e: Int,
        pair: Pair<TapSketch.Tap, TapSketch.AnchorNow>,
        bridge: Int,
        sb: TapSketch.Frame
    ): Boolean {
        val (tap, now) = pair
        val own = world[e]
        val sameWorld = own != null && own == world[bridge]
        // Epochs in different worlds never match. An epoch with no world matches only if it is not
        // unchecked.
        if (!sameWorld && (own != null || isUnchecked(e))) return false
        // The tap goes through its own epoch's frame, back out of the bridge frame, then into sb.
        val carried = sb.apply(frames[bridge].inverse().apply(frames[e].apply(tap.raw)))
        val off = TapSketch.planDistance(TapSketch.Point(now.x, now.y, tap.raw.z), carried)
        if (sameWorld) {
            // Within one world the tolerance grows to half the carried distance. A tap carried 0.6
            // from its raw spot may sit 0.3 off.
            return off <= maxOf(0.15f, TapSketch.planDistance(carried, tap.raw) * 0.5f)
        }
        return off <= 0.15f
    }

    private fun backOnTap(
        tapped: TreeSet<Int>,
        groups: Map<Int, List<Pair<TapSketch.Tap, TapSketch.AnchorNow>>>,
        fits: Map<Int, Fit>,
        known: Set<Int>
    ): Map<Int, TapSketch.Frame> {
        if (loneBreaks.isEmpty()) return emptyMap()
        val back = HashMap<Int, TapSketch.Frame>()
        for (b in loneBreaks) {
            // before must be strictly below the break, while after may be the break epoch itself.
            val before = tapped.lower(b) ?: continue
            val after = tapped.ceiling(b) ?: continue
            if (before in known || after !in known) continue
            if (fits[before]?.decision != TapSketch.Decision.TOO_FEW) continue
            val group = groups[before] ?: continue
            // Only an epoch left with exactly one tap can be put back this way.
            val (tap, now) = group.singleOrNull() ?: continue
            val frame = lastMoves[before] ?: TapSketch.Frame.IDENTITY
            if (TapSketch.planDistance(
                    frame.apply(tap.raw),
                    TapSketch.Point(now.x, now.y, tap.raw.z)
                ) <= 0.15f
            ) {
                back[before] = frame
            }
        }
        return back
    }

    private fun fitEpoch(pairs: List<Pair<TapSketch.Tap, TapSketch.AnchorNow>>): Fit {
        val n = pairs.size
        var maxMoved = 0f
        for ((tap, now) in pairs) {
            maxMoved = maxOf(
                maxMoved,
                TapSketch.planDistance(tap.raw, TapSketch.Point(now.x, now.y, now.z))
            )
        }
        // Moves under 0.05 count as unmoved and get the identity frame, whatever the tap count.
        if (maxMoved < 0.05f) {
            return Fit(n, maxMoved, 0f, TapSketch.Decision.UNMOVED, TapSketch.Frame.IDENTITY)
        }
        if (n == 1) {
            return Fit(n, maxMoved, Float.NaN, TapSketch.Decision.TOO_FEW, null)
        }
        if (n == 2) {
            val tapSpan = TapSketch.planDistance(pairs[0].first.raw, pairs[1].first.raw)
            val anchorSpan = TapSketch.planDistance(
                TapSketch.Point(pairs[0].second.x, pairs[0].second.y, 0f),
                TapSketch.Point(pairs[1].second.x, pairs[1].second.y, 0f)
            )
            // Taps closer than 0.5 give too short a baseline to settle the rotation.
            if (tapSpan < 0.5f) {
                return Fit(n, maxMoved, Float.NaN, TapSketch.Decision.TOO_FEW, null)
            }
            val (frame, residual) = rigidFit(pairs)
            // Two taps are accepted only if the anchor span matches the tap span within 5%. A 2.0
            // tap span allows an anchor span from 1.9 to 2.1. A rejected fit keeps its frame as
            // the refused move.
            if (abs(tapSpan - anchorSpan) > tapSpan * 0.05f) {
                return Fit(n, maxMoved, residual, TapSketch.Decision.REJECTED, null, frame)
            }
            return Fit(n, maxMoved, residual, TapSketch.Decision.APPLIED, frame)
        }
        val (frame, residual) = rigidFit(pairs)
        // Three or more taps are applied only when the worst residual is at most 0.35 and at most
        // half the largest move. A 0.4 move allows 0.2 of residual.
        if (!(residual > 0.35f) && !(residual > maxMoved * 0.5f)) {
            return Fit(n, maxMoved, residual, TapSketch.Decision.APPLIED, frame)
        }
        return Fit(n, maxMoved, residual, TapSketch.Decision.REJECTED, null, frame)
    }

    /** Keeps the last move for a refused fit when that move still sits on the taps. */
    private fun held(e: Int, f: Fit): Fit {
        val refusedMove = f.refusedMove
        if (refusedMove != null) {
            val last = lastMoves[e]
            // The last move is kept when the residual is at most 0.35 and the refused move lands
            // each of this epoch's taps within 0.15 of where the last move put it.
            if (last != null && !(f.residualM > 0.35f) && !(movedAtTaps(e, refusedMove, last) > 0.15f)) {
                return Fit(f.n, f.maxMovedM, f.residualM, TapSketch.Decision.HELD, last)
            }
        }
        return f
    }

    /**
     * Least-squares plan rotation and translation taking the raw taps onto their anchors;
     * returns the frame and its worst residual.
     */
    private fun rigidFit(
        pairs: List<Pair<TapSketch.Tap, TapSketch.AnchorNow>>
    ): Pair<TapSketch.Frame, Float> {
        val n = pairs.size
        var sumRawX = 0.0
        var sumRawY = 0.0
        var sumNowX = 0.0
        var sumNowY = 0.0
        for ((tap, now) in pairs) {
            sumRawX += tap.raw.x
            sumRawY += tap.raw.y
            sumNowX += now.x
            sumNowY += now.y
        }
        // Within this class the count is never zero here, since fitEpoch only calls this with two
        // or more pairs.
        val count = n.toDouble()
        val rawCx = sumRawX / count
        val rawCy = sumRawY / count
        val nowCx = sumNowX / count
        val nowCy = sumNowY / count
        var sxu = 0.0
        var sxv = 0.0
        var syu = 0.0
        var syv = 0.0
        for ((tap, now) in pairs) {
            val dx = tap.raw.x - rawCx
            val dy = tap.raw.y - rawCy
            val du = now.x - nowCx
            val dv = now.y - nowCy
            sxu += dx * du
            sxv += dx * dv
            syu += dy * du
            syv += dv * dy
        }
        // The angle comes from the centred cross-sums and is the least-squares plan rotation. The
        // translation then carries the raw centroid onto the anchor centroid.
        val angle = atan2(sxv - syu, sxu + syv)
        val c = cos(angle)
        val s = sin(angle)
        val frame = TapSketch.Frame(
            angle.toFloat(),
            (nowCx - (c * rawCx - s * rawCy)).toFloat(),
            (nowCy - (s * rawCx + c * rawCy)).toFloat()
        )
        var residual = 0f
        for ((tap, now) in pairs) {
            residual = maxOf(
                residual,
                TapSketch.planDistance(frame.apply(tap.raw), TapSketch.Point(now.x, now.y, now.z))
            )
        }
        return frame to residual
    }

    private fun changedSince(
        prev: TapSketch.WitnessReport?,
        epochs: List<TapSketch.EpochWitness>,
        bridge: Int,
        registered: List<Int>,
        placed: List<Int>
    ): Boolean {
        if (prev == null) {
            return epochs.isNotEmpty() || registered.isNotEmpty() || placed.isNotEmpty()
        }
        // Epochs are compared by position, so reordering them counts as a change.
        if (prev.epochs.size == epochs.size && prev.bridgeEpoch == bridge &&
            prev.registeredEpochs == registered && prev.placedEpochs == placed
        ) {
            for (i in epochs.indices) {
                val was = prev.epochs[i]
                val now = epochs[i]
                if (was.epoch != now.epoch || was.decision != now.decision ||
                    was.registered != now.registered
                ) {
                    return true
                }
                if (was.frame.differsFrom(now.frame, 0.01f, 0.1f)) return true
                val wasMove = was.move
                val nowMove = now.move
                if ((wasMove == null) != (nowMove == null)) return true
                if (wasMove != null && nowMove != null && wasMove.differsFrom(nowMove, 0.01f, 0.1f)) {
                    return true
                }
            }
            return false
        }
        return true
    }

    fun isRegistered(epoch: Int): Boolean = registrations.containsKey(epoch)

    fun registrationOf(epoch: Int): TapSketch.Registration? = registrations[epoch]

    val registeredEpochs: List<Int>
        get() = registrations.keys.toList()

    internal fun stripRegistration(epoch: Int): Boolean {
        val registration = registrations.remove(epoch) ?: return false
        // Composing the inverse undoes the `then(result.frame)` applied at registration, provided
        // nothing was composed after it.
        frames[epoch] = frames[epoch].then(registration.frame.inverse())
        return true
    }

    internal fun shapesAPolygon(epoch: Int): Boolean =
        rooms.any { it.shapesPolygon(epoch) }

    /** The room with the most fitting registration pairs for the epoch, if at least two fit. */
    private fun roomFor(epoch: Int): TapSketch? {
        var best: TapSketch? = null
        var bestFits = 0
        for (sketch in rooms) {
            val fits = sketch.registrationPairs(epoch).count { it.fit }
            if (fits > bestFits) {
                best = sketch
                bestFits = fits
            }
        }
        // The comparison is strict, so on a tie the earlier room in the list wins.
        return if (bestFits >= 2) best else null
    }

    internal fun registerPending(): List<Int> {
        stripAnchors()
        // The list keeps the first appearance of each epoch, so the step order decides the order
        // of the result.
        val list = ArrayList(stripSquarings())
        for (e in registerOnly()) {
            if (e !in list) list.add(e)
        }
        for (e in squarePending()) {
            if (e !in list) list.add(e)
        }
        for (e in anchorPending()) {
            if (e !in list) list.add(e)
        }
        return list
    }

    private fun registerOnly(): List<Int> {
        val list = ArrayList<Int>()

        fun strip(e: Int) {
            if (stripRegistration(e) && e !in list) list.add(e)
        }

        for (e in placePending()) {
            if (e !in list) list.add(e)
        }
        for (e in registrations.keys.toList()) {
            // Outside polygon mode every registration is stripped. In polygon mode a registration
            // is kept only for an epoch that shapes no polygon, has no link parent and still has a
            // room.
            if (registerToPolygon && !shapesAPolygon(e) &&
                !linkParents.containsKey(e) && roomFor(e) != null
            ) {
                continue
            }
            strip(e)
        }
        // New registrations are made only in polygon mode.
        if (!registerToPolygon) return list
        for (e in 0..currentEpoch) {
            if (shapesAPolygon(e) || linkParents.containsKey(e)) continue
            val sketch = roomFor(e) ?: continue
            val outline = sketch.outlineAsRead()
            if (outline == null || outline.vertexCount < 3) continue
            var pairs = sketch.registrationPairs(e)
            val registration = registrations[e]
            val outlier = registration?.result?.outlier ?: -1
            if (!sketch.wantsRegistering(outline, pairs, outlier)) continue
            // The old registration is stripped first so the new frame composes onto the
            // unregistered frame. The pairs are then read again.
            if (registration != null) {
                strip(e)
                pairs = sketch.registrationPairs(e)
            }
            val result = PolygonRegistration.register(outline.xy, pairs)
            if (!result.accepted) {
                // On refusal, an old registration stripped just above stays stripped.
                refusals[e] = result.why ?: "refused"
            } else {
                refusals.remove(e)
                frames[e] = frames[e].then(result.frame)
                registrations[e] = TapSketch.Registration(
                    e,
                    result,
                    if (result.outlier >= 0) pairs[result.outlier].name else null
                )
                if (e !in list) list.add(e)
            }
        }
        return list
    }

    /** Whether {@code epoch} already carries a leveled placement. */
    fun isPlaced(epoch: Int): Boolean = epoch in placements

    /** The leveled placement of {@code epoch}, or null. */
    fun placementOf(epoch: Int): TapSketch.Placement? = placements[epoch]

    /** The epochs that currently carry a leveled placement, oldest first. */
    val placedEpochs: List<Int>
        get() = placements.keys.toList()

    /**
     * Undoes the leveled placement of one epoch. Returns whether there was one to undo.
     */
    internal fun stripPlacement(epoch: Int): Boolean {
        val placement = placements.remove(epoch) ?: return false
        // Composing with the inverse cancels the placement applied in placePending. The entry is
        // removed first, so a second call returns false and changes nothing.
        frames[epoch] = frames[epoch].then(placement.frame.inverse())
        return true
    }

    /**
     * Strips every leveled placement and, when orphan placement is on, solves the rooms'
     * corner rings again. Returns the epochs whose placement changed.
     */
    internal fun placePending(): List<Int> {
        val revealedBy = ArrayList<Int>()

        // Undo every leveled placement before solving the rings again.
        for (origin in placements.keys.toList()) if (stripPlacement(origin)) revealedBy += origin
        // With orphan placement off, the result is only the epochs whose placement was stripped.
        if (!placeOrphans) return revealedBy
        val rootPlaced = HashSet<Int>()
        val skipped = HashSet<Int>()
        val house = houseAxis()
        for (room in rooms) {
            val current = isCurrent(room)
            // Each room gets at most 16 solving attempts.
            for (attempt in 0 until 16) {
                val ring = room.cornerRing() ?: break
                val corners = ring.corners
                // The ring is treated as a closed loop when its lap is complete or the room is not
                // the current one.
                val heldLoop = ring.lapComplete || !current
                val size = corners.size
                if (size < 3) break
                // Pick the unplaced group of epochs that forms one contiguous run of corners
                // with the most placed neighbours on either side of it.
                var ringFrom: List<Int> = emptyList()
                var openAt = -1
                var ringPass = 0
                var singlyJoined = 0
                for (passStart in corners.map { it.epoch }.distinct()) {
                    if (placePendingBase(this, rootPlaced, passStart) || passStart in skipped) continue
                    val passFrames = placePendingGroup(this, corners, passStart)
                    val entries = corners.indices.filter { corners[it].epoch in passFrames }
                    // The current room's group holding the current epoch is set aside while it has
                    // fewer than two corners, since a lone corner cannot be solved yet.
                    if (current && currentEpoch in passFrames && entries.size < 2) {
                        skipped.addAll(passFrames)
                        continue
                    }
                    // A group that covers every corner has no neighbour to join to.
                    if (entries.size >= size) continue
                    // This is the start of the group's run: the first entry whose previous corner,
                    // wrapping around the ring, is outside the group.
                    val exitAfter = entries.firstOrNull {
                        corners[(it - 1 + size) % size].epoch !in passFrames
                    } ?: continue
                    var contiguous = true
                    // The group's entries.size corners, read from exitAfter onward, must all
                    // belong to the group. Example: six corners with the group at 1, 2 and 4 give
                    // exitAfter 1, but corner 3 is outside, so the group is skipped.
                    for (offset in 0 until entries.size) {
                        if (corners[(exitAfter + offset) % size].epoch !in passFrames) contiguous = false
                    }
                    if (!contiguous) {
                        skipped.addAll(passFrames)
                        continue
                    }
                    val before = corners[(exitAfter - 1 + size) % size].epoch
                    val after = corners[(exitAfter + entries.size) % size].epoch
                    val joined = (if (placePendingBase(this, rootPlaced, before)) 1 else 0) +
                        (if (placePendingBase(this, rootPlaced, after)) 1 else 0)
                    // Strictly greater, so a group with no placed neighbour is never picked, and
                    // on a tie the first group found wins.
                    if (joined > singlyJoined) {
                        singlyJoined = joined
                        ringFrom = passFrames
                        ringPass = entries.size
                        openAt = exitAfter
                    }
                }
                // No unplaced group touches a placed epoch, so this room has nothing more to
                // solve.
                if (ringFrom.isEmpty()) break
                // Each corner starts from its own camera position; loss brackets may then replace
                // some of these values.
                val solved = FloatArray(size) { corners[it].camX }
                val witnessZ = FloatArray(size) { corners[it].camY }
                val reachedX = FloatArray(size) { corners[it].camX }
                val reachedZ = FloatArray(size) { corners[it].camY }

                // Where a loss bracket spans the edge between two consecutive epochs, its
                // sightings stand in for the camera positions at the ends of that edge.
                for (i in 0 until size) {
                    val from = (i + 1) % size
                    val epoch = corners[i].epoch
                    val otherEpoch = corners[from].epoch
                    val bracket = brackets[otherEpoch] ?: continue

                    // A bracket is used only when the edge runs from an epoch to the very next one
                    // and the bracket starts at that epoch.
                    if (otherEpoch != epoch + 1 || bracket.fromEpoch != epoch) continue
                    val backSpot = frameOf(epoch).apply(bracket.lostRaw)
                    val unreachedSpot = frameOf(otherEpoch).apply(bracket.backRaw)
                    solved[i] = backSpot.x; witnessZ[i] = backSpot.y
                    reachedX[from] = unreachedSpot.x; reachedZ[from] = unreachedSpot.y
                }
                val result = ChainPlacement.place(corners.mapIndexed { i, corner ->
                    ChainPlacement.Corner(corner.x, corner.y,
                        placePendingBase(this, rootPlaced, corner.epoch), corner.camX, corner.camY,
                        reachedX[i], reachedZ[i], solved[i], witnessZ[i])
                }, openAt, ringPass, heldLoop, houseAxis = house)
                // A failed group is skipped for the rest of this room's attempts unless a later
                // success clears the skip set.
                if (result == null) { skipped.addAll(ringFrom); continue }
                // A success can give earlier failed groups a placed neighbour, so they become
                // eligible again.
                skipped.clear()
                for (epoch in ringFrom) {
                    // The placement is recorded per epoch so stripPlacement can later undo exactly
                    // this frame.
                    frames[epoch] = frames[epoch].then(result.frame)
                    placements[epoch] = TapSketch.Placement(epoch, result)
                    rootPlaced += epoch
                    // An epoch that was stripped and is placed again is listed only once.
                    if (epoch !in revealedBy) revealedBy += epoch
                }
            }
        }
        return revealedBy
    }

    // Explicit placements and their undo.

    /**
     * Every explicit room placement, in the order it was given.
     * Empty once nothing has been placed.
     */
    val anchors: List<Anchored>
        get() = anchorList

    /** Whether {@code room} has an explicit placement. */
    fun isAnchored(room: TapSketch): Boolean = anchorList.any { it.room === room }

    /** The explicit placement table entry of {@code room}, or null. */
    fun anchorOf(room: TapSketch): Anchored? = anchorList.firstOrNull { it.room === room }

    /**
     * Whether a room's position depends on epochs that are not aligned: it is neither the
     * first room nor explicitly placed, and some epoch it was tapped in is unaligned.
     */
    fun positionRestsOnGuesswork(room: TapSketch): Boolean {
        // The first room and explicitly placed rooms never count as resting on guesswork.
        if (rooms.firstOrNull() === room) return false
        if (isAnchored(room)) return false
        val guessed = HashSet<Int>()
        for (epoch in room.taps.map { it.epoch }) if (epoch !in aligned) guessed.add(epoch)
        return guessed.any { it !in aligned }
    }

    /**
     * The epochs of {@code room}'s taps that no other room's taps share, in order.
     */
    private fun epochsOwnedBy(room: TapSketch): List<Int> {
        val mine = HashSet<Int>()
        for (epoch in room.taps.map { it.epoch }) mine.add(epoch)
        val theirs = HashSet<Int>()
        for (other in rooms) {
            if (other === room) continue
            for (epoch in other.taps.map { it.epoch }) theirs.add(epoch)
        }
        return mine.filter { it !in theirs }.sorted()
    }

    /** The epochs of {@code room}'s taps that other rooms' taps share, in order. */
    private fun sharedEpochs(room: TapSketch): List<Int> {
        val mine = HashSet<Int>()
        for (epoch in room.taps.map { it.epoch }) mine.add(epoch)
        val theirs = HashSet<Int>()
        for (other in rooms) {
            if (other === room) continue
            for (epoch in other.taps.map { it.epoch }) theirs.add(epoch)
        }
        return mine.filter { it in theirs }.sorted()
    }

    /**
     * Lays {@code room} against {@code host} at the given openings. Returns why the placement
     * was refused, or null when it was made. A refused placement restores the room's previous one.
     */
    fun anchorRoom(room: TapSketch, host: TapSketch, myTapId: Int, hostTapId: Int): String? {
        if (room === host) return "a room cannot be laid against itself"
        // Rooms that share a tap epoch move together, so neither can be anchored on its own.
        if (sharedEpochs(room).isNotEmpty())
            return "those two rooms were tapped without a break between them, so one cannot be moved without the other"
        if (room.anchorSide(myTapId) == null) return "that opening is not on a wall of this room"
        if (host.anchorSide(hostTapId) == null) return "that opening is not on a wall of the other room"
        // Refuse when the host already rests, through its chain of hosts, on this room.
        var cursor: TapSketch? = host
        val seen = HashSet<TapSketch>()
        while (cursor != null) {
            if (cursor === room) return "those rooms are already laid against each other the other way round"
            // The seen set stops the walk if the host chain loops back on itself.
            if (!seen.add(cursor)) break
            cursor = anchorOf(cursor)?.host
        }
        // The old entry is kept so a refused placement can restore it.
        val previous = anchorList.firstOrNull { it.room === room }
        // Every move comes off first, so the old entry's move goes with it.
        stripAnchors()
        anchorList.removeAll { it.room === room }
        val entry = Anchored(room, host, myTapId, hostTapId)
        anchorList.add(entry)
        anchorPending()
        if (entry.move == null) {
            val reason = entry.why ?: "that door does not lay the two rooms against each other"
            anchorList.remove(entry)
            // The restored entry goes to the end of the list, not back to its old position.
            if (previous != null) anchorList.add(previous)
            anchorPending()
            return reason
        }
        return null
    }

    /** Removes {@code room}'s explicit placement and applies the rest again. Returns whether there was one. */
    fun clearAnchor(room: TapSketch): Boolean {
        if (anchorList.none { it.room === room }) return false
        // Every placement is undone before the entry is removed, so takeOff still reaches the
        // entry being cleared. The remaining placements are then applied again.
        stripAnchors()
        anchorList.removeAll { it.room === room }
        anchorPending()
        return true
    }

    /** Undoes every placement, newest first. */
    private fun stripAnchors() {
        // Newest first, because each move was composed on top of the ones before it.
        for (entry in anchorList.asReversed()) takeOff(entry)
    }

    /** Undoes both phases of {@code entry}'s move on the epochs it moved. */
    private fun takeOff(entry: Anchored) {
        val move = entry.move
        if (move != null) {
            // The move is taken off before stage1.
            for (epoch in entry.movedEpochs) frames[epoch] = frames[epoch].then(move.inverse())
        }
        // Clearing both phases makes a second takeOff on the same entry do nothing.
        entry.move = null
        entry.movedEpochs = emptyList()
        val stage1 = entry.stage1
        if (stage1 != null) {
            for (epoch in entry.stage1Epochs) frames[epoch] = frames[epoch].then(stage1.inverse())
        }
        entry.stage1 = null
        entry.stage1Epochs = emptyList()
    }

    internal fun anchorPending(): List<Int> {
        if (anchorList.isEmpty()) return emptyList()
        stripAnchors()
        val touched = ArrayList<Int>()
        // anchors are applied in the order their rooms were drawn
        for (a in anchorList.sortedBy { anchored -> rooms.indexOfFirst { it === anchored.room } }) {
            // Reset on every pass so a skipped anchor reports no move or slide left from an
            // earlier run.
            a.move = null
            val mySide = a.room.anchorSide(a.myTapId)
            val hostSide = a.host.anchorSide(a.hostTapId)
            if (mySide == null || hostSide == null) {
                a.why = "the door the rooms were laid against is no longer on a wall"
                continue
            }
            // Fitting square needs both rooms to read their walls at the house axis.
            val square = isSquareToHouse(a.room) && isSquareToHouse(a.host)
            val fit = RoomAnchor.fit(hostSide, mySide, square)
            a.widthGapM = fit.widthGapM
            a.why = fit.why
            a.slideM = 0f
            a.alongM = 0f
            // With no move, a.move stays null and a.why holds the reason from the fit.
            val stage1 = fit.move ?: continue

            // which frames carry the room that is being moved: its own stretches, plus the untapped
            // stretches that come from them
            val owned = epochsOwnedBy(a.room)
            if (owned.isEmpty()) {
                a.why = "this room shares every tracking stretch with another"
                continue
            }
            val tapped = taps.mapTo(HashSet()) { it.epoch }
            val loose = (0..currentEpoch).filter { it !in tapped }
            val carried = (owned + loose.filter { comesFrom(it, owned, tapped) }).sorted()

            // first the stretches holding the room's door are swung on their own
            var roomSide: RoomAnchor.Side = mySide
            var movement: TapSketch.Frame = stage1
            val door = doorStretches(a, owned, tapped)
            if (door != null) {
                val spanning = (door + loose.filter { comesFrom(it, door, tapped) }).sorted()
                for (e in spanning) frames[e] = frames[e].then(stage1)
                // Read again after the swing above, so the second fit starts from where stage1
                // left the door.
                val doorSide = a.room.anchorSide(a.myTapId)
                val doorMove = if (doorSide == null) null else RoomAnchor.fit(hostSide, doorSide, square).move
                if (doorSide != null && doorMove != null) {
                    // the door is on a wall: the rest of the move is fitted from there
                    a.stage1 = stage1
                    a.stage1Epochs = spanning
                    // touched lists each stretch once, in the order it was first moved.
                    for (e in spanning) if (e !in touched) touched.add(e)
                    roomSide = doorSide
                    movement = doorMove
                } else {
                    // the door is NOT on a wall: undo the swing and move the whole room instead
                    for (e in spanning) frames[e] = frames[e].then(stage1.inverse())
                }
            }

            val hostSketch = a.host.outlineAsRead()
            val mySketch = a.room.outlineAsRead()
            val (afterWall, slide) = if (mySketch != null && hostSketch != null)
                RoomAnchor.sharedWall(movement, hostSide, roomSide, hostSketch.xy, mySketch.xy)
            else movement to 0f
            // only the rooms drawn before this one, on the same level, can hold the wall it is slid along
            val drawn = rooms.takeWhile { it !== a.room }
            val neighbours = drawn.filter { it.level == a.room.level }.mapNotNull { it.outlineAsRead()?.xy }
            val (wholeMove, along) = if (mySketch != null)
                RoomAnchor.alongWall(afterWall, hostSide, mySketch.xy, neighbours)
            else afterWall to 0f
            a.slideM = slide
            a.alongM = along
            for (e in carried) {
                frames[e] = frames[e].then(wholeMove)
                if (e !in touched) touched.add(e)
            }
            a.move = wholeMove
            a.movedEpochs = carried
        }
        return touched
    }

    private fun doorStretches(a: Anchored, owned: List<Int>, tapped: Set<Int>): List<Int>? {
        val opening = a.room.openings.firstOrNull { it.first.id == a.myTapId } ?: return null
        val host = a.host.taps.firstOrNull { it.id == a.hostTapId } ?: return null
        val hostEpoch = host.epoch
        // the stretches rigid with the door but not with the host's tap
        val doorEpochs = owned.filter { rigidWith(it, opening.first.epoch) && !rigidWith(it, hostEpoch) }
            .toMutableList()
        // they must be only part of the room and hold both ends of the opening
        if (doorEpochs.isEmpty() || doorEpochs.size == owned.size) return null
        if (!doorEpochs.contains(opening.first.epoch) || !doorEpochs.contains(opening.second.epoch)) return null
        // once some other stretch is rigid with the host, every remaining stretch that is not has to
        // come from the door's stretches and be neither placed nor registered
        for (e in owned) {
            if (e in doorEpochs || !rigidWith(e, hostEpoch)) continue
            for (seed in owned) {
                if (seed in doorEpochs || rigidWith(seed, hostEpoch)) continue
                // A placed or registered stretch cannot be swung with the door, so the split is
                // given up.
                if (isPlaced(seed) || isRegistered(seed)) return null
                if (comesFrom(seed, doorEpochs, tapped)) {
                    doorEpochs.add(seed)
                } else {
                    return null
                }
            }
            return doorEpochs.sorted()
        }
        // Also null when no stretch outside the door's set is rigid with the host's tap.
        return null
    }

    fun isSquared(epoch: Int): Boolean = squarings.containsKey(epoch)

    /** The CORRECTION applied to one stretch to square it with the house — 0 if it needed none. */
    fun squaringDegOf(epoch: Int): Float = squarings[epoch]?.thetaDeg ?: 0f

    /** Does this room read its walls at the axis the sketch squares itself to? */
    private fun isSquareToHouse(room: TapSketch): Boolean {
        if (!squareToHouse || houseAxisRadians.isNaN()) return false
        return HouseSquare.isSquare(HouseSquare.axisOf(room.squaringWalls()), houseAxisRadians)
    }

    /** Undoes every squaring and returns the stretches that had one. */
    private fun stripSquarings(): List<Int> {
        // Keys are copied before the map is cleared, so the caller still learns which stretches
        // changed.
        val back = squarings.keys.toList()
        for ((e, f) in squarings) frames[e] = frames[e].then(f.inverse())
        squarings.clear()
        return back
    }

    /**
     * Finds the house axis — the best evidence axis of the first room that has one — and turns
     * every stretch that is not fixed so its walls square to it. Returns the stretches whose
     * frames changed.
     */
    internal fun squarePending(): List<Int> {
        val bad = ArrayList<Int>()
        // Cleared on every call, so a pass that finds no evidence leaves no stale axis for
        // isSquareToHouse.
        houseAxisRadians = Double.NaN
        houseEpoch = -1
        if (!squareToHouse || rooms.isEmpty()) return bad
        val perRoom = rooms.map { it.squaringWalls() }
        for (walls in perRoom) {
            var best: HouseSquare.Axis? = null
            var bestEpoch = -1
            var bestLinked = false
            for (e in walls.map { it.epoch }.distinct()) {
                val axis = HouseSquare.axisOf(walls.filter { it.epoch == e }) ?: continue
                if (!axis.isEvidence) continue
                // an unlinked stretch beats a linked one; between equals the longer total wins
                val linked = e in linkParents
                // An unlinked stretch is taken over a linked best; between two of the same kind a
                // later one must be strictly longer, so equal totals keep the first found.
                if (best != null && (!bestLinked || linked) && (bestLinked != linked || !(axis.totalM > best.totalM))) continue
                best = axis
                bestLinked = linked
                bestEpoch = e
            }
            if (best != null) {
                houseAxisRadians = best.radians
                houseEpoch = bestEpoch
                // Only the first room with evidence sets the house axis; later rooms never replace
                // it, even with longer walls.
                break
            }
        }
        if (houseEpoch < 0) return bad

        for ((ri, room) in rooms.withIndex()) {
            val isOfRoom = perRoom[ri]
            val housed = ArrayList<Triple<Int, Float, TapSketch.Frame?>>()   // each stretch with its heading and the correction it got
            for (e in epochsOwnedBy(room)) {
                val theta = frames[e].theta
                val parent = linkParents[e]
                // the unlinked house stretch and any placed or registered stretch keep their frames
                if ((e == houseEpoch && parent == null) || isPlaced(e) || isRegistered(e)) {
                    // A fixed stretch is still listed so later stretches can match its heading,
                    // but they then copy its null correction and stay unturned.
                    housed.add(Triple(e, theta, null)); continue
                }

                val dominant = HouseSquare.axisOf(isOfRoom.filter { it.epoch == e })
                val move = if (parent != null) {
                    linkedMove(e, parent, dominant)
                } else if (dominant == null || !dominant.isEvidence) {
                    // without evidence of its own, a stretch takes the correction of the latest
                    // stretch that shares its heading
                    housed.asReversed().firstOrNull { (_, ref, _) ->
                        val d = ref - theta
                        // atan2 of sin and cos wraps the difference into -π..π, so headings of
                        // 3.14 and -3.14 rad count as 0.003 apart, not 6.28.
                        abs(atan2(sin(d), cos(d))) < SAME_FRAME_RAD
                    }?.third
                } else {
                    HouseSquare.turnFor(dominant, houseAxisRadians)?.let { turnAbout(room, e, it.toFloat()) }
                }
                housed.add(Triple(e, theta, move))
                // With no correction the stretch gets no squarings entry, so isSquared stays false
                // for it.
                if (move == null) continue
                frames[e] = frames[e].then(move)
                // Recorded so stripSquarings can undo exactly this correction.
                squarings[e] = move
                if (e !in bad) bad.add(e)
            }
        }

        return bad
    }

    /** A slide of one room against a host room, with what was found while deciding it. */
    class Anchored(val room: TapSketch, val host: TapSketch, val myTapId: Int, val hostTapId: Int) {
        var move: TapSketch.Frame? = null        // non-null once the slide is applied
        /**
         * A slide counts as applied exactly when a move has been set.
         */
        val applied: Boolean get() = move != null
        var widthGapM = Float.NaN                // NaN until set
        var slideM = 0f                          // the offered slide, metres
        var alongM = 0f
        var why: String? = null
        var movedEpochs: List<Int> = emptyList()
        var stage1Epochs: List<Int> = emptyList()
        var stage1: TapSketch.Frame? = null
    }

    private class Fit(
        val n: Int,
        val maxMovedM: Float,
        val residualM: Float,
        val decision: TapSketch.Decision,
        val move: TapSketch.Frame?,
        val refusedMove: TapSketch.Frame? = null
    )

    class LossBracket(
        val epoch: Int,
        val fromEpoch: Int,
        val lostRaw: TapSketch.Point,
        val backRaw: TapSketch.Point,
        val untrackedS: Float
    )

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
        val corners = here.filter { it.label.isCorner || it.label.isWall || it.label.isWallEnd }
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
        val tap = taps.firstOrNull { it.id == lc.tapId }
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
                if (a.epoch !in aligned || b.epoch !in aligned) continue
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
