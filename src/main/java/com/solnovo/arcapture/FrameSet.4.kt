package com.solnovo.arcapture

import java.util.TreeMap
import java.util.TreeSet
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class FrameSet {
    private val frames = ArrayList<TapSketch.Frame>()
    private val rooms = ArrayList<TapSketch>()
    private var registerToPolygon = false
    private val registrations = TreeMap<Int, TapSketch.Registration>()
    private val refusals = TreeMap<Int, String>()
    private val world = HashMap<Int, Int>()
    private val refound = TreeMap<Int, Set<Int>>()
    private val loneBreaks = TreeSet<Int>()
    private val lastMoves = HashMap<Int, TapSketch.Frame>()
    private val linkParents = TreeMap<Int, Int>()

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
}
