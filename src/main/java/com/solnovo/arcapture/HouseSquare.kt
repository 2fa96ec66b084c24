package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** House-square rotation for the sketch canvas: the axis the measured walls themselves vote for.
 *
 *  Only orientation mod 90° matters, so each wall's heading is multiplied by four and the
 *  walls are averaged round the unit circle, length-weighted. */
object HouseSquare {
    /** A stretch within this many degrees of the house axis is square. */
    const val SQUARE_DEG = 3.0
    /** Cutoff for the second pass around the first estimate. */
    const val REFIT_DEG = 15.0

    /** The walls' axis: folded over every wall, then again over only the walls within
     *  [REFIT_DEG] of that first answer. The first answer stands when the refit finds none. */
    fun axisOf(segments: List<Segment>): Axis? {
        val first = fold(segments, null) ?: return null
        // The second pass drops walls more than 15° off the first answer, so a few skewed walls
        // stop pulling the axis.
        return fold(segments, first.radians) ?: first
    }

    /** Circular mean of 4× each segment's heading, length-weighted, over walls of at least
     *  [MIN_WALL_M] near [around] (null: all of them). */
    private fun fold(segments: List<Segment>, around: Double?): Axis? {
        var x = 0.0; var y = 0.0
        var total = 0f; var longest = 0f
        for (s in segments) {
            val len = s.length
            if (len < MIN_WALL_M) continue
            var d = s.heading
            // around is an unfolded angle. wrap45 of the difference gives the distance to the
            // nearest multiple of 90°, so a wall at around + 90° still counts.
            if (around != null && abs(wrap45(d - around)) > Math.toRadians(REFIT_DEG)) continue
            // Multiplying by four folds the right angles together. Headings of 2°, 92° and -88°
            // all become 8° mod 360°, and dividing the mean by four gives 2°.
            d *= 4
            x += len * cos(d); y += len * sin(d)
            total += len; longest = maxOf(longest, len)
        }
        if (total == 0f) return null
        // The result lies in (-45°, 45°]. Agreement is the resultant length over the total wall
        // length: 1 when every wall shares one folded heading, and near 0 when they cancel.
        return Axis(atan2(y, x) / 4, total, longest, hypot(x, y) / total)
    }

    class Segment(val epoch: Int, val x1: Float, val y1: Float, val x2: Float, val y2: Float) {
        val length: Float get() = hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat()
        val heading: Double get() = atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())
    }

    /** Folded direction wrapped into [-45°,45°). */
    fun wrap45(a: Double): Double {
        val p = Math.PI / 2
        // Kotlin's % keeps the sign of the dividend, hence the correction on the next line. For
        // -50°: -5°, then 85°, then 40°.
        val r = (a + p / 2) % p
        return (if (r < 0) r + p else r) - p / 2
    }

    class Axis(val radians: Double, val totalM: Float, val longestM: Float, val agreement: Double) {
        val isEvidence get() = totalM >= MIN_TOTAL_M && longestM >= MIN_LONGEST_M && agreement >= MIN_AGREEMENT
    }

    /** Walls shorter than this are left out of the fold. */
    const val MIN_WALL_M = 0.6f
    /** What an axis needs to count as evidence: total wall, longest wall, and how well the
     *  walls agree on one direction. */
    const val MIN_TOTAL_M = 1.2f
    const val MIN_LONGEST_M = 1f
    const val MIN_AGREEMENT = 0.7

    /** The turn that brings a stretch onto the house axis, or null when the stretch is no
     *  evidence or lies more than [CAPTURE_DEG] off; [isSquare] says whether it already lies
     *  within [SQUARE_DEG]. A multiple of 90° is the same drawing, so the angle folds there. */
    fun turnFor(stretch: Axis, house: Double): Double? {
        if (!stretch.isEvidence) return null
        val delta = wrap45(stretch.radians - house)
        if (abs(delta) > Math.toRadians(CAPTURE_DEG)) return null
        // The turn is the opposite of the offset, so a stretch 4° off the axis comes back by -4°.
        return -delta
    }

    fun isSquare(axis: Axis?, house: Double): Boolean = axis != null && axis.isEvidence &&
        abs(wrap45(axis.radians - house)) <= Math.toRadians(SQUARE_DEG)

    /** Beyond this many degrees a stretch is not turned onto the house axis. */
    const val CAPTURE_DEG = 30.0
}
