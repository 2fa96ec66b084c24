package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.max

/**
 * Reads a wall corner from a [DepthWindow] around the reticle. No Android dependencies.
 *
 * The horizontal profile (offsets h, the median of the rows near the centre) is fitted in inverse
 * depth, where a flat wall is a straight line, by two lines meeting at a break. The break whose two
 * lines fit best is the corner when it stands off the chord between the profile's ends by more than
 * [MIN_BULGE_M] (or [MIN_BULGE_FRACTION] of its depth): beyond the chord it is an inside corner,
 * nearer than the chord it stands out towards the phone ("outside"). A corner away from the centre
 * is snapped to ("-snap"). Up is where v * upSign > 0.
 */
object CornerFinder {

    /** Which image axis the window's offset h runs along. */
    enum class Axis { COL, ROW }

    /** Rows each side of the centre whose median makes the profile. */
    private const val BAND = 2
    /** Samples each line needs, the break included. */
    private const val MIN_SIDE = 3
    /** A corner further than this from the centre is snapped to. */
    private const val SNAP_PX = 1
    private const val MIN_BULGE_M = 0.03f
    private const val MIN_BULGE_FRACTION = 0.02f
    /** Lines further apart than this at the break are a step (a jamb's edge), not a corner. */
    private const val MAX_STEP_M = 0.1f

    /** The corner in [w], or null when the window holds a flat wall, a step or too few depths. */
    fun find(w: DepthWindow): CornerResult? {
        val r = w.radius
        val hs = ArrayList<Int>()
        val inv = ArrayList<Float>()
        for (h in -r..r) {
            val z = median((-BAND..BAND).map { w.at(h, it) })
            if (!z.isNaN()) { hs += h; inv += 1f / z }
        }
        val n = hs.size
        if (n < 2 * MIN_SIDE - 1) return null
        // The break shares its sample with both lines.
        var best = -1
        var bestErr = Float.MAX_VALUE
        for (k in MIN_SIDE - 1..n - MIN_SIDE) {
            val err = fit(hs, inv, 0, k)[2] + fit(hs, inv, k, n - 1)[2]
            if (err < bestErr) { bestErr = err; best = k }
        }
        val left = fit(hs, inv, 0, best)
        val right = fit(hs, inv, best, n - 1)
        val b = hs[best]
        val zLeft = 1f / (left[0] + left[1] * b)
        val zRight = 1f / (right[0] + right[1] * b)
        if (abs(zLeft - zRight) > MAX_STEP_M) return null
        val depth = (zLeft + zRight) / 2f
        val hl = hs[0]
        val hr = hs[n - 1]
        val endL = left[0] + left[1] * hl
        val endR = right[0] + right[1] * hr
        val bulge = depth - 1f / (endL + (endR - endL) * (b - hl) / (hr - hl))
        if (abs(bulge) < max(MIN_BULGE_M, MIN_BULGE_FRACTION * depth)) return null
        val kind = (if (bulge > 0f) "inside" else "outside") + if (abs(b) > SNAP_PX) "-snap" else ""
        val centre = hs.indexOf(0).let { if (it < 0) Float.NaN else 1f / inv[it] }
        val up = (BAND + 1..r).map { w.at(b, it * w.upSign) }
        val down = (BAND + 1..r).map { w.at(b, -it * w.upSign) }
        return CornerResult(depth, kind, b, 1f / endL, centre, 1f / endR, median(up), median(down),
            hl, hr)
    }

    /** The least-squares line over samples [from]..[to]: intercept, slope and squared error. */
    private fun fit(hs: List<Int>, inv: List<Float>, from: Int, to: Int): FloatArray {
        val m = to - from + 1
        var sx = 0f; var sy = 0f; var sxx = 0f; var sxy = 0f
        for (i in from..to) {
            val x = hs[i].toFloat(); val y = inv[i]
            sx += x; sy += y; sxx += x * x; sxy += x * y
        }
        val slope = (m * sxy - sx * sy) / (m * sxx - sx * sx)
        val icept = (sy - slope * sx) / m
        var err = 0f
        for (i in from..to) {
            val e = inv[i] - icept - slope * hs[i]
            err += e * e
        }
        return floatArrayOf(icept, slope, err)
    }

    /** The median of the values that are not NaN; NaN when there are none. */
    private fun median(values: List<Float>): Float {
        val v = values.filter { !it.isNaN() }.sorted()
        if (v.isEmpty()) return Float.NaN
        return if (v.size % 2 == 1) v[v.size / 2] else (v[v.size / 2 - 1] + v[v.size / 2]) / 2f
    }
}
