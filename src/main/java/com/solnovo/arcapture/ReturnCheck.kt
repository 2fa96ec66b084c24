package com.solnovo.arcapture

import com.solnovo.arcapture.TapSketch.Frame
import com.solnovo.arcapture.TapSketch.Point
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max

/**
 * Verdict on a return after tracking was lost: how far ARCore thinks the phone
 * moved over the gap, and whether ARCore's turn and the phone's own turn over
 * the same gap agree. A jump too far to walk, or a turn the two disagree on,
 * means the return landed on a new map.
 */
object ReturnCheck {

    /** A pose closer to vertical than this has no readable heading. */
    const val LEVEL_MIN_SQ = 0.16f

    /** The pose ring keeps this many samples. */
    const val RING_SIZE = 128

    /** At most one pose is remembered per 50 ms within an epoch. */
    const val RING_STEP_NS = 50_000_000L

    /** How far back the "where were you" pose is taken. */
    const val LOOKBACK_NS = 3_000_000_000L

    /** Walking speed and base slack that bound how far a return may have moved
     *  and still be on the same map. */
    const val WALK_M_PER_S = 1.5f
    const val JUMP_BASE_M = 0.5f

    /** Largest turn, in degrees, that ARCore and the phone may disagree on and
     *  still be the same map. Strictly more than this is a new map. */
    const val TURN_AGREE_DEG = 10.0f

    /** The outcome of one return check. */
    class Verdict(
        val jumpM: Float,
        val seconds: Float,
        val arcoreTurnRad: Float,   // NaN = ARCore gave no heading at one end
        val phoneTurnRad: Float,    // NaN = no phone heading at one end, or the sensor restarted over the gap
        /** True when the phone's sensor restarted over the gap. Decides only
         *  the wording of [line]. */
        val sensorRestarted: Boolean = false,
    ) {
        /**
         * allowedM is the base slack plus walking speed times the gap. For example, a 2 s gap
         * allows 0.5 + 1.5 × 2 = 3.5 m.
         */
        val allowedM = allowedJumpM(seconds)
        /** ARCore's turn minus the phone's. NaN when either is missing. */
        val worldTurnRad =
            if (arcoreTurnRad.isNaN() || phoneTurnRad.isNaN()) Float.NaN else wrap(arcoreTurnRad - phoneTurnRad)

        /** A negative gap never counts as too far. */
        val jumpTooFar = seconds >= 0f && jumpM > allowedM
        /**
         * worldTurnRad must stay declared above this line, because initializers run in order.
         * headingRead is a getter, so it reads the value already set. Without it, a NaN turn would
         * count as no disagreement.
         */
        val turnDisagrees = headingRead &&
                abs(worldTurnRad) > Math.toRadians(TURN_AGREE_DEG.toDouble())

        val newMap get() = jumpTooFar || turnDisagrees

        val headingRead get() = !worldTurnRad.isNaN()

        /** One-line summary of the verdict. */
        fun line(): String = buildString {
            // Locale.US keeps a decimal point whatever the device locale.
            append(String.format(Locale.US,
                "moved %.2f m in %.1f s (%.1f m walkable)", jumpM, seconds, allowedM))
            if (headingRead)
                append(String.format(Locale.US,
                    ", ARCore turned %.0f deg and the phone %.0f deg",
                    deg(arcoreTurnRad), deg(phoneTurnRad)))
            else {
                // Both missing must be tested first, or the next branch would claim only ARCore's.
                val missing = when {
                    arcoreTurnRad.isNaN() && phoneTurnRad.isNaN() -> "neither ARCore's nor the phone's"
                    arcoreTurnRad.isNaN() -> "ARCore's"
                    else -> "the phone's"
                }
                append(", heading not read (").append(missing)
                    .append(if (sensorRestarted) ", sensor restarted" else "")
                    .append(") - the jump alone decides")
            }
            // return@buildString leaves only the lambda, so the summary so far is still returned.
            if (!newMap) {
                append(" - same map")
                return@buildString
            }
            append(" - NEW MAP: ")
            if (jumpTooFar) append("too far to walk")
            if (jumpTooFar && turnDisagrees) append(", and ")
            if (turnDisagrees) append(String.format(Locale.US,
                "the world turned %.0f deg under the phone", deg(worldTurnRad)))
        }
    }

    private fun deg(rad: Float) = Math.toDegrees(rad.toDouble())

    /** Signed turn from [a] to [b], wrapped to (-pi, pi]. NaN when either
     *  heading is missing. */
    fun turn(a: Float, b: Float) =
        if (a.isNaN() || b.isNaN()) Float.NaN else wrap(b - a)

    private fun wrap(t: Float): Float {
        var a = t
        // Loops rather than one step, so a difference of several turns still lands in (-pi, pi].
        // For example, 170 deg to -170 deg gives -340 deg, which wraps to +20 deg.
        while (a > PI) a -= 2f * PI.toFloat()
        while (a <= -PI) a += 2f * PI.toFloat()
        return a
    }

    /** How far a walk of [seconds] may move. */
    fun allowedJumpM(seconds: Float) = JUMP_BASE_M + WALK_M_PER_S * max(0f, seconds)

    class Sample(
        val ns: Long,
        val x: Float, val y: Float, val z: Float,
        val arcoreYaw: Float,   // NaN = no readable heading
        val phoneYaw: Float,
        /** Sensor generation, so [judge] can refuse to compare phone headings
         *  across a sensor restart. */
        val sensorGen: Int,
    )

    /** A ring of recent poses, at most one per [RING_STEP_NS] within an epoch. */
    class PoseRing {
        private val ns = LongArray(RING_SIZE)
        private val xs = FloatArray(RING_SIZE)
        private val ys = FloatArray(RING_SIZE)
        private val zs = FloatArray(RING_SIZE)
        private val arcore = FloatArray(RING_SIZE)
        private val phone = FloatArray(RING_SIZE)
        private val gens = IntArray(RING_SIZE)
        private val epochs = IntArray(RING_SIZE)
        private var next = 0
        private var count = 0

        // Only the indices reset. Stale array contents are never read because loops stop at count.
        fun clear() { next = 0; count = 0 }

        fun wants(tNs: Long, epoch: Int): Boolean {
            if (count == 0) return true
            // The newest slot. Adding RING_SIZE keeps the index non-negative when next is 0.
            val last = (next + RING_SIZE - 1) % RING_SIZE
            // A new epoch, or a timestamp earlier than the last one, is always taken.
            return !(epochs[last] == epoch &&
                    tNs - ns[last] < RING_STEP_NS && tNs >= ns[last])
        }

        fun add(
            tNs: Long, x: Float, y: Float, z: Float,
            arcoreYaw: Float, phoneYaw: Float, epoch: Int, sensorGen: Int,
        ) {
            // Spacing of at least 50 ms within an epoch means a full ring spans at least 127 × 50
            // ms = 6.35 s, which is more than the 3 s lookback.
            if (!wants(tNs, epoch)) return
            ns[next] = tNs; xs[next] = x; ys[next] = y; zs[next] = z
            arcore[next] = arcoreYaw; phone[next] = phoneYaw
            gens[next] = sensorGen; epochs[next] = epoch
            next = (next + 1) % RING_SIZE
            // Once full, count stays at RING_SIZE and each add overwrites the oldest slot.
            if (count < RING_SIZE) count++
        }

        /** The newest pose at least [LOOKBACK_NS] before [lastNs] in the SAME
         *  epoch, else the oldest one in that epoch not after [lastNs]. Never
         *  borrows across an epoch. */
        fun lookback(lastNs: Long, epoch: Int): Sample? {
            var newestOld = -1
            var oldestAny = -1
            for (k in 0 until count) {
                // Walks from newest to oldest. Adding 2 * RING_SIZE keeps the index non-negative
                // down to k = RING_SIZE - 1, where next - 1 - k reaches -RING_SIZE.
                val i = (next - 1 - k + 2 * RING_SIZE) % RING_SIZE
                // This skips rather than stops, so samples from other epochs or later than lastNs
                // don't hide older matches.
                if (epochs[i] != epoch || ns[i] > lastNs) continue
                // oldestAny is overwritten on each match, so it ends on the oldest qualifying
                // sample.
                oldestAny = i
                // The first hit while walking back is the newest sample at least 3 s old.
                if (lastNs - ns[i] >= LOOKBACK_NS) { newestOld = i; break }
            }
            val pick = if (newestOld >= 0) newestOld else oldestAny
            if (pick < 0) return null
            return Sample(ns[pick], xs[pick], ys[pick], zs[pick],
                arcore[pick], phone[pick], gens[pick])
        }
    }

    fun arcoreYaw(zAxis: FloatArray): Float {
        val fx = -zAxis[0]; val fz = zAxis[2]
        // For a unit axis, this rejects a horizontal part shorter than 0.4.
        if (fx * fx + fz * fz < LEVEL_MIN_SQ) return Float.NaN
        return atan2(fz, fx)
    }

    fun phoneYaw(r: FloatArray?): Float {
        // Heading from the third column of the rotation matrix; NaN when that
        // axis is too close to vertical to give one.
        if (r == null || r.size < 9) return Float.NaN
        val fx = -r[2]; val fz = -r[5]
        if (fx * fx + fz * fz < LEVEL_MIN_SQ) return Float.NaN
        return atan2(fz, fx)
    }

    /**
     * This overload always reports sensorRestarted as false.
     */
    fun judge(jumpM: Float, seconds: Float, arcoreTurnRad: Float, phoneTurnRad: Float) =
        Verdict(jumpM, seconds, arcoreTurnRad, phoneTurnRad)

    fun judge(
        lost: Sample, backNs: Long,
        back: FloatArray, backArcoreYaw: Float, backPhoneYaw: Float, backSensorGen: Int,
    ): Verdict {
        val sensorRestarted = lost.sensorGen != backSensorGen
        return Verdict(
            hypot(back[0] - lost.x, back[2] - lost.z),
            (backNs - lost.ns) / 1e9f,
            turn(lost.arcoreYaw, backArcoreYaw),
            // Phone headings from before and after a sensor restart are not
            // comparable, so the turn is unknown.
            if (sensorRestarted) Float.NaN
            else turn(lost.phoneYaw, backPhoneYaw),
            sensorRestarted,
        )
    }

    /** Frame for the new map: [from] turned back by [worldTurnRad] (when read)
     *  and shifted so that [back] lands where [from] puts [lost]. */
    fun seed(from: Frame, lost: Point, back: Point, worldTurnRad: Float): Frame {
        val rot = from.theta - if (worldTurnRad.isNaN()) 0f else worldTurnRad
        val last = from.apply(lost)
        val first = Frame(rot, 0f, 0f).apply(back)
        // The offset is chosen so the new frame puts back where from puts lost.
        return Frame(rot, last.x - first.x, last.y - first.y)
    }
}
