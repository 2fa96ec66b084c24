package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Capture-spot grid: rings of (heading, pitch) targets built from a start
 * heading, and which of them have been taken.
 */
class SpotTargets(startHeadingDeg: Float, rings: List<Ring> = RINGS) {
    class Ring(val pitchDeg: Float, val count: Int, val offsetDeg: Float = 0f)
    class Target(val index: Int, val headingDeg: Float, val pitchDeg: Float) {
        /**
         * This is a unit vector in the frame of SpotPose.headingDeg and pitchDeg: heading 0 = +x,
         * 90 = +z, and y is up.
         */
        val dir: FloatArray = direction(headingDeg, pitchDeg)
    }

    companion object {
        /**
         * 12 level targets 30° apart, plus eight at −40° and eight at +30°
         * pitch, 45° apart and offset half a step in heading.
         */
        val RINGS = listOf(Ring(0f, 12), Ring(-40f, 8, 22.5f), Ring(30f, 8, 22.5f))

        /** At least half of [total] must be kept. */
        fun keeps(kept: Int, total: Int) = kept * 2 >= total
        /** Remaining tilted targets still counted as [nearlyDone]. */
        const val SPARE = 2

        fun direction(headingDeg: Float, pitchDeg: Float): FloatArray {
            val h = Math.toRadians(headingDeg.toDouble())
            val p = Math.toRadians(pitchDeg.toDouble())
            return floatArrayOf(
                (cos(p) * cos(h)).toFloat(),
                sin(p).toFloat(),
                (cos(p) * sin(h)).toFloat(),
            )
        }

        fun angleDeg(a: FloatArray, b: FloatArray): Float {
            val la = sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2])
            val lb = sqrt(b[0] * b[0] + b[1] * b[1] + b[2] * b[2])
            // A zero-length vector reads as 180°, so it can never align.
            if (la < 1e-6f || lb < 1e-6f) return 180f
            return Math.toDegrees(acos(((a[0] * b[0] + a[1] * b[1] + a[2] * b[2]) / (la * lb)).coerceIn(-1f, 1f).toDouble())).toFloat()
        }

        const val ALIGN_DEG = 6f
        const val HOLD_S = 1f
        const val STEADY_DEG_PER_S = 25f
        const val NEARLY_DONE_WAIT_S = 10f
    }

    val targets: List<Target>
    /** which ring each capture index belongs to (targets are built ring-major) */
    private val ringOf: IntArray
    private val taken: BooleanArray

    init {
        val list = mutableListOf<Target>()
        for (r in rings) repeat(r.count) { i ->
            val h = startHeadingDeg + r.offsetDeg + i * 360f / r.count
            // The index is the position in targets, which taken and ringOf rely on. The heading
            // folds into [0, 360), e.g. a start of 350° plus 30° gives 20°.
            list += Target(list.size, ((h % 360f) + 360f) % 360f, r.pitchDeg)
        }
        targets = list
        val of = IntArray(targets.size)
        var i = 0
        // This must walk the rings in the same order as the loop above so each index maps to its
        // own ring.
        for ((ri, ring) in rings.withIndex()) repeat(ring.count) { of[i++] = ri }
        ringOf = of
        taken = BooleanArray(targets.size)
    }

    val total get() = targets.size
    val count get() = taken.count { it }
    /**
     * True for an empty target list.
     */
    val done get() = taken.all { it }

    /** Lens within [ALIGN_DEG] of a NOT-taken target, sane gyro, not blurred →
     *  the nearest such target's index; else -1. */
    fun aligned(forward: FloatArray, turnDegPerS: Float, blurred: Boolean): Int {
        if (blurred || turnDegPerS > STEADY_DEG_PER_S) return -1
        var best = -1
        // Starting at ALIGN_DEG makes the bound inclusive. Because the test is <=, a later target
        // at an equal angle replaces an earlier one.
        var bestDeg = ALIGN_DEG
        for (t in targets) {
            if (taken[t.index]) continue
            val a = angleDeg(forward, t.dir)
            if (a <= bestDeg) {
                best = t.index
                bestDeg = a
            }
        }
        return best
    }

    fun take(i: Int) { taken[i] = true }

    fun isTaken(i: Int) = taken[i]

    /** Nearest remaining target to the lens within the lowest-index ring that
     *  still has any; null when all are taken. */
    fun next(forward: FloatArray): Target? {
        // The lowest ring index goes first, so with RINGS the level ring is finished before −40°
        // and then +30°.
        val ring = targets.filter { !taken[it.index] }.minOfOrNull { ringOf[it.index] } ?: return null
        return targets.filter { !taken[it.index] && ringOf[it.index] == ring }
            .minByOrNull { angleDeg(forward, it.dir) }
    }

    /** True once no near-level (|pitch| < 1°) target is left untaken. */
    val levelDone get() = targets.isEmpty() || targets.all { taken[it.index] || abs(it.pitchDeg) >= 1f }

    /** Yaw + pitch to the target. */
    fun steer(forward: FloatArray, t: Target): Pair<Float, Float> {
        val h = Math.toDegrees(atan2(forward[2].toDouble(), forward[0].toDouble())).toFloat()
        // Unlike SpotPose.pitchDeg this does not normalise, so forward must be unit length. The
        // clamp only keeps asin off NaN.
        val p = Math.toDegrees(asin(forward[1].coerceIn(-1f, 1f).toDouble())).toFloat()
        return SpotAngles.between(t.headingDeg, h) to (t.pitchDeg - p)
    }

    /** True when no near-level target remains and at most [SPARE] tilted ones do. */
    val nearlyDone get() = targets.filter { !taken[it.index] }.let { rest -> rest.none { abs(it.pitchDeg) < 1f } && rest.size <= SPARE }
}
