package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Snaps a four-corner stairs outline to the edges of a wall polygon and returns it as a
 * rectangle. Holds no state; [snap] is pure.
 */
object StairsSnap {
    /** Farthest a wall edge may sit from a side and still snap it. */
    const val STAIR_SNAP_M = 0.35f

    /**
     * Looks for a wall for side [seg] two edges along from polygon edge [k] (the wall the
     * opposite side snapped to): the edge in between must run across the side, and the
     * one after it must be parallel to the side and within [STAIR_SNAP_M] of it.
     */
    private fun farWallOfNotch(
        xy: FloatArray, sx: DoubleArray, sy: DoubleArray, seg: IntArray, k: Int
    ): Snapped? {
        val n = xy.size / 2
        if (n < 4) return null
        val (s, e) = seg
        val fx = sx[s]
        val fy = sy[s]
        val tx = sx[e]
        val ty = sy[e]
        val sdx = tx - fx
        val sdy = ty - fy
        val slen = hypot(sdx, sdy)
        if (slen < 1e-6) return null
        val ux = sdx / slen
        val uy = sdy / slen
        val selfMx = (fx + tx) / 2.0
        val selfMy = (fy + ty) / 2.0

        var best: Snapped? = null
        for (dir in intArrayOf(1, -1)) {
            // Kotlin's % keeps the sign of the dividend, so adding n wraps -1 to n - 1.
            val j = ((k + dir) % n + n) % n
            val partner = ((j + dir) % n + n) % n
            if (partner == k) continue
            val pa = j * 2
            val pb = (j + 1) % n * 2
            val wdx = xy[pb] - xy[pa]
            val wdy = xy[pb + 1] - xy[pa + 1]
            val wlen = hypot(wdx.toDouble(), wdy.toDouble())
            if (wlen < 1e-6) continue
            val pdx = wdx / wlen
            val pdy = wdy / wlen
            // The in-between edge must be within PARALLEL_DEG of perpendicular to the side.
            if (abs(pdx * ux + pdy * uy) > SIN_PARALLEL) continue

            val q1x = partner * 2
            val qx = xy[q1x].toDouble()
            val q1y = partner * 2 + 1
            val qy = xy[q1y].toDouble()
            val q2x = (partner + 1) % n * 2
            val q2 =  xy[q2x] - qx
            val q3d = (partner + 1) % n * 2 + 1
            val q4d =  xy[q3d] - qy
            val qlen = hypot(q2, q4d)
            if (qlen < 1e-6) continue
            val qux = q2 / qlen
            val quy = q4d / qlen
            if (abs(ux * quy - uy * qux) > SIN_PARALLEL) continue
            // Distance from the side's midpoint to the infinite line through the partner edge.
            val perp = abs(-quy * (selfMx - qx) + (selfMy - qy) * qux)
            if (perp > STAIR_SNAP_M) continue
            // Positions of the side's endpoints along the partner line. Unlike snapLine, no
            // overlap with the partner edge is required.
            val t0 = (fx - qx) * qux + (fy - qy) * quy
            val t1 = (tx - qx) * qux + (ty - qy) * quy
            if (best == null || perp < best.distM) {
                best =
                Snapped(partner, perp, qx + qux * t0, qy + quy * t0, qx + qux * t1, qy + quy * t1, qux, quy)
            }
        }
        return best
    }

    /**
     * Match found for one side. edge is the polygon edge index, distM the distance from the side's
     * midpoint to that edge's line, (px, py) and (qx, qy) the side's endpoints projected onto that
     * line, and (ex, ey) the edge's unit direction.
     */
    private class Snapped(
        val edge: Int,
        val distM: Double,
        val px: Double,
        val py: Double,
        val qx: Double,
        val qy: Double,
        val ex: Double,
        val ey: Double
    )

    /**
     * When snapped, points go around the rectangle as bottom-A, bottom-B, top-B, top-A, whatever
     * order the input corners had.
     */
    class Result(
        val points: FloatArray,

        /** Whether any side snapped; false means [points] is the input outline unchanged. */
        val snapped: Boolean,

        /** Index of the wall polygon edge each side snapped to, or -1 if none. */
        val leftSide: Int, val rightSide: Int,
        val bottomRiser: Int, val topRiser: Int,
        /** Run length before the top riser was moved out to a wall edge found further up,
         * [Float.NaN] otherwise. */
        val stretchedFromM: Float = Float.NaN
    )

    /**
     * Snaps the stairs outline [s] (four corners) to nearby edges of the wall polygon [xy]
     * and returns it as a rectangle aligned to the snapped walls. When [riseM] is known and
     * the run would be too steep for it, the top riser is moved out to a supporting wall
     * edge further up the run.
     */
    fun snap(
        xy: FloatArray,
        s: FloatArray,
        riseM: Float = Float.NaN
    ): Result {
        // fallback: outline untouched
        val slabOut = s.copyOf()
        val result = Result(slabOut, false, -1, -1, -1, -1)
        /**
         * Needs four corners and at least three wall vertices. Corner values past the eighth are
         * ignored.
         */
        if (s.size < 8 || xy.size < 6) return result
        val sx = DoubleArray(4) { s[it * 2].toDouble() }
        val sy = DoubleArray(4) { s[it * 2 + 1].toDouble() }

        // Corner order may go around the quad or zig-zag; take the pairing that gives real sides, not diagonals.
        val pairAbShort =
            pointDist(sx, sy, 0, 3) + pointDist(sx, sy, 1, 2) <= pointDist(sx, sy, 0, 2) + pointDist(sx, sy, 1, 3)
        val sideA: IntArray = if (pairAbShort) {
            intArrayOf(0, 3)
        } else intArrayOf(0, 2)
        val sideB: IntArray = if (pairAbShort) {
            intArrayOf(1, 2)
        } else intArrayOf(1, 3)
        val sideC = intArrayOf(0, 1)
        val sideD = intArrayOf(3, 2)

        // Run direction: from the bottom end's midpoint to the top end's.
        var runX = midX(sx, sideD) - midX(sx, sideC)
        var runY = midY(sy, sideD) - midY(sy, sideC)
        val runLen = hypot(runX, runY)
        if (runLen < 1e-6)
            return result
        runX /= runLen
        runY /= runLen

        var snapRun = snapSegment(xy, sx, sy, sideA)
        var snapRun2 = snapSegment(xy, sx, sy, sideB)
        var snapEndA = snapSegment(xy, sx, sy, sideC)
        var snapEndB = snapSegment(xy, sx, sy, sideD)

        // A side with no wall of its own looks for one across a notch from the other side's wall.
        if (snapRun == null && snapRun2 != null) snapRun = farWallOfNotch(xy, sx, sy, sideA, snapRun2.edge)
        if (snapRun2 == null && snapRun != null) snapRun2 = farWallOfNotch(xy, sx, sy, sideB, snapRun.edge)
        if (snapRun == null && snapRun2 == null && snapEndA == null && snapEndB == null) return result

        // Orientation comes from the closer side wall, else from an end wall turned by 90 degrees,
        // flipped to keep pointing up the run.
        val sideHit = if (snapRun != null && snapRun2 != null) {
            if (snapRun2.distM < snapRun.distM) snapRun2 else snapRun
        } else snapRun ?: snapRun2
        val wallOrientation = if (sideHit != null) sideHit.ex to sideHit.ey else null
        var rr = wallOrientation ?: run {
            // The all-null return above guarantees that one end snapped when neither side did.
            val o = snapEndA ?: snapEndB!!
            -o.ey to o.ex
        }
        /**
         * Keeps the run pointing from the bottom end to the top end, so along() grows upward. The
         * end ordering and the stretch search rely on this.
         */
        if (runX * rr.first + runY * rr.second < 0.0) rr = -rr.first to -rr.second
        /**
         * From here the run axis is the wall's direction, not the drawn one.
         */
        runX = rr.first
        runY = rr.second

        if (sideHit != null) {
            // Retries a missing end with a segment square to the snapped sides, so an end drawn
            // askew can still pass the parallel test.
            if (snapEndA == null) snapEndA = snapSquare(xy, midX(sx, sideC), midY(sy, sideC), pointDist(sx, sy, sideC[0], sideC[1]), runX, runY)
            if (snapEndB == null) snapEndB = snapSquare(xy, midX(sx, sideD), midY(sy, sideD), pointDist(sx, sy, sideD[0], sideD[1]), runX, runY)
        }

        val rpx = -runY
        val rpy = runX

        fun along(px: Double, py: Double) = px * runX + py * runY
        fun across(px: Double, py: Double) = px * rpx + py * rpy
        fun pxGet(a: Double, r: Double) = (a * rpx + r * runX).toFloat()
        fun pyGet(a: Double, r: Double) = (a * rpy + r * runY).toFloat()

        /**
         * Midpoints of the drawn sides in the snapped frame. run and (rpx, rpy) are orthonormal,
         * so pxGet/pyGet map these coordinates back exactly.
         */
        var runAcrossA = across(midX(sx, sideA), midY(sy, sideA))
        var runAcrossB = across(midX(sx, sideB), midY(sy, sideB))
        val aMx = snapRun?.let { across((it.px + it.qx) / 2.0, (it.py + it.qy) / 2.0) } ?: Double.NaN
        val bMx = snapRun2?.let { across((it.px + it.qx) / 2.0, (it.py + it.qy) / 2.0) } ?: Double.NaN
        if (!aMx.isNaN() || !bMx.isNaN()) {
            // A single hit shifts both sides together, keeping the width.
            if (aMx.isNaN()) {
                // Example: A at 0.0, B at 1.2 and B's wall at 1.3 give A 0.1 and B 1.3, so the 1.2
                // m width is kept.
                runAcrossA = runAcrossA - runAcrossB + bMx
                runAcrossB = bMx
            } else if (bMx.isNaN()) {
                runAcrossB = runAcrossB - runAcrossA + aMx
                runAcrossA = aMx
            } else {
                runAcrossB = bMx
                runAcrossA = aMx
            }
        }

        // Same for the two ends along the run.
        var endAlongA = along(midX(sx, sideC), midY(sy, sideC))
        var endAlongB = along(midX(sx, sideD), midY(sy, sideD))
        val aMa = snapEndA?.let { along((it.px + it.qx) / 2.0, (it.py + it.qy) / 2.0) } ?: Double.NaN
        val bMa = snapEndB?.let { along((it.px + it.qx) / 2.0, (it.py + it.qy) / 2.0) } ?: Double.NaN

        if (!aMa.isNaN() || !bMa.isNaN()) {
            if (aMa.isNaN()) {
                endAlongA = bMa - (endAlongB - endAlongA)
                endAlongB = bMa
            } else if (bMa.isNaN()) {
                endAlongB = endAlongB - endAlongA + aMa
                endAlongA = aMa
            } else {
                endAlongB = bMa
                endAlongA = aMa
            }
        }
        /**
         * endAlongB stays as the snapped or derived top, which is the floor for the search below.
         */
        var topRunAlong = endAlongB

        // Too steep for the known rise: look further up the run for a wall edge that supports
        // a shallower top riser.
        var stretchedFromM = Float.NaN
        /**
         * The riseM check is nested under this. A stretch is only tried when the bottom snapped,
         * the top did not, and a side wall fixes the width.
         */
        if (snapEndB == null && snapEndA != null && (snapRun != null || snapRun2 != null))
        if (!riseM.isNaN() && riseM > 0f) {

            val spanAlong = endAlongB - endAlongA
            // spanAlong > 1e-6 also rules out a top that lies below the bottom.
            if (spanAlong > 1e-6 && riseM / spanAlong > MAX_SLOPE.toDouble()) {
                val n = xy.size / 2

                val lo = min(runAcrossA, runAcrossB)
                val hi = max(runAcrossA, runAcrossB)
                var seenTop = Double.NaN
                // Example: riseM 2.8 and span 3.0 give slope 0.93 > 0.84. Edges are searched up to
                // 2.8 / 0.47 ≈ 5.96 m past the bottom.
                val alongCap = endAlongA + riseM / MIN_SLOPE
                for (i in 0 until n) {
                    val j = (i + 1) % n
                    val ax = xy[i * 2].toDouble()
                    val ay = xy[i * 2 + 1].toDouble()
                    val bx = xy[j * 2].toDouble()
                    val by = xy[j * 2 + 1].toDouble()
                    val ex = bx - ax
                    val ey = by - ay
                    val elen = hypot(ex, ey)
                    if (elen < 1e-6) continue
                    // only edges running across the stairs
                    if (abs(along(ex, ey)) / elen > SIN_PARALLEL) continue
                    val alongA = along(ax, ay)
                    val alongB = along(bx, by)
                    val mAlong = (alongA + alongB) / 2.0
                    // Only edges above the current top and within the cap count.
                    if (mAlong <= endAlongB || mAlong > alongCap) continue
                    val acrossA = across(ax, ay)

                    val acrossB = across(bx, by)
                    val overlap = max(0.0, min(max(acrossA, acrossB), hi) - max(min(acrossA, acrossB), lo))
                    // The edge must cover more than half of the stairs' width across the run.
                    if (overlap <= MIN_OVERLAP * (hi - lo)) continue
                    if (seenTop.isNaN() || mAlong < seenTop) seenTop = mAlong
                }
                // Only the nearest qualifying edge is tested; if it is still too steep, nothing is
                // stretched. Example: top at 3.5 m gives 2.8 / 3.5 = 0.8, so the run grows from
                // 3.0 to 3.5.
                if (!seenTop.isNaN() && riseM / (seenTop - endAlongA) <= MAX_SLOPE.toDouble()) {
                    topRunAlong = seenTop
                    stretchedFromM = spanAlong.toFloat()
                }
            }
        }
        val outCorners = floatArrayOf(
            pxGet(runAcrossA, endAlongA), pyGet(runAcrossA, endAlongA),
            pxGet(runAcrossB, endAlongA), pyGet(runAcrossB, endAlongA),
            pxGet(runAcrossB, topRunAlong), pyGet(runAcrossB, topRunAlong),
            pxGet(runAcrossA, topRunAlong), pyGet(runAcrossA, topRunAlong),
        )
        return Result(
            outCorners, true,
            snapRun?.edge ?: -1, snapRun2?.edge ?: -1,
            snapEndA?.edge ?: -1, snapEndB?.edge ?: -1,
            stretchedFromM
        )
    }


    private fun pointDist(sx: DoubleArray, sy: DoubleArray, a: Int, b: Int): Double {
        return hypot(sx[a] - sx[b], sy[a] - sy[b])
    }

    private fun midX(sx: DoubleArray, seg: IntArray): Double {
        return (sx[seg[0]] + sx[seg[1]]) / 2.0
    }

    private fun midY(sy: DoubleArray, seg: IntArray): Double {
        return (sy[seg[0]] + sy[seg[1]]) / 2.0
    }

    private fun snapSegment(
        xy: FloatArray,
        sx: DoubleArray,
        sy: DoubleArray,
        seg: IntArray
    ): Snapped? {
        val (a, b) = seg
        return snapLine(xy, sx[a], sy[a], sx[b], sy[b])
    }

    /**
     * Snaps a side of the given [length] centred on ([mx], [my]) and perpendicular to
     * ([dirX], [dirY]).
     */
    private fun snapSquare(
        xy: FloatArray,
        mx: Double,
        my: Double,
        length: Double,
        dirX: Double,
        dirY: Double
    ): Snapped? {
        val half = length / 2.0
        // The endpoints differ by (-dirY, dirX), which is perpendicular to the given direction.
        val offX = dirY * half
        val offY = dirX * half
        return snapLine(xy, mx + offX, my - offY, mx - offX, my + offY)
    }

    /**
     * Finds the polygon edge nearest to the line P..Q that is parallel to it, lies within
     * [STAIR_SNAP_M] of its midpoint and covers more than [MIN_OVERLAP] of its length.
     * The returned endpoints are P and Q projected onto that edge.
     */
    private fun snapLine(
        xy: FloatArray,
        linePx: Double,
        linePy: Double,
        lineQx: Double,
        lineQy: Double
    ): Snapped? {
        val n = xy.size / 2
        val lineDx = lineQx - linePx
        val lineDy = lineQy - linePy
        val lineLen = hypot(lineDx, lineDy)
        if (lineLen < 1e-6) return null
        val ux = lineDx / lineLen
        val uy = lineDy / lineLen
        val selfMx = (linePx + lineQx) / 2.0
        val selfMy = (linePy + lineQy) / 2.0

        var best: Snapped? = null
        for (i in 0 until n) {
            val j = (i + 1) % n
            val x0 = xy[i * 2].toDouble()
            val y0 = xy[i * 2 + 1].toDouble()
            val ex = xy[j * 2] - x0
            val ey = xy[j * 2 + 1] - y0
            val elen = hypot(ex, ey)
            if (elen < 1e-6) continue
            val ex2 = ex / elen
            val ey2 = ey / elen
            // The cross product of unit vectors is the sine of the angle between them, so edges
            // running either way pass.
            if (abs(ux * ey2 - uy * ex2) > SIN_PARALLEL) continue
            val dist = abs(-ey2 * (selfMx - x0) + (selfMy - y0) * ex2)
            if (dist > STAIR_SNAP_M) continue
            val t0 = (linePx - x0) * ex2 + (linePy - y0) * ey2
            val t1 = (lineQx - x0) * ex2 + (lineQy - y0) * ey2
            // Example: a 2 m line with 0.8 m lying over the edge gives 0.4, which is rejected.
            val overlap = max(0.0, min(max(t0, t1), elen) - max(min(t0, t1), 0.0))
            if (overlap / lineLen <= MIN_OVERLAP) continue
            // On equal distance the earlier edge is kept.
            if (best == null || dist < best.distM)
                best = Snapped(
                    i, dist,
                    x0 + ex2 * t0, y0 + ey2 * t0,
                    x0 + ex2 * t1, y0 + ey2 * t1,
                    ex2, ey2
                )
        }
        return best
    }

    /** Rise/run above which the top riser is looked for further up the run. */
    const val MAX_SLOPE = 0.84f

    /** Shallowest rise/run; bounds how far up the run the top riser is looked for. */
    const val MIN_SLOPE = 0.47f

    /** Degrees either way still counted as parallel. */
    const val PARALLEL_DEG = 10f
    /**
     * About 0.174. It bounds the cross product for parallel tests and the dot product for
     * perpendicular ones.
     */
    private val SIN_PARALLEL = sin(Math.toRadians(PARALLEL_DEG.toDouble()))

    /** Share of a side's length a wall edge must cover to support it. */
    const val MIN_OVERLAP = 0.5f
}
