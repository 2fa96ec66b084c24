package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Picks where to stand inside the traced room polygon: a handful of spots spread
 * over the floor by a small k-means over in-room grid sites.
 */
object SpotPlanner {

    const val MAX_SPOTS = 4
    /** One spot per 20 m² of floor, capped at [MAX_SPOTS]. */
    const val AREA_PER_SPOT_M2 = 20f
    /** Preferred clearance from any wall. */
    const val WALL_CLEAR_M = 0.8f
    private const val STEP_M = 0.25f

    /**
     * Stand spots (x,y), at most [MAX_SPOTS]. Empty when the polygon is
     * degenerate or holds no grid site. Spots with no wall-clear site get the
     * in-room site farthest from walls.
     */
    fun suggest(xy: FloatArray): List<Pair<Float, Float>> {
        // xy holds interleaved x,y pairs. A trailing odd value is ignored.
        val n = xy.size / 2
        if (n < 3) return emptyList()
        // area2 is twice the signed area, and its sign follows the winding, so abs makes either
        // direction work.
        val areaM2 = abs(area2(xy)) / 2f
        if (areaM2 < 1f) return emptyList()
        // For example, 50 m² gives 2.5, which rounds to 3. 90 m² gives 4.5, which rounds to 5 and
        // is capped to 4. 5 m² gives 0, which is raised to 1.
        val k = (areaM2 / AREA_PER_SPOT_M2).roundToInt().coerceIn(1, MAX_SPOTS)

        var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (i in 0 until n) {
            minX = min(minX, xy[2 * i]); maxX = max(maxX, xy[2 * i])
            minY = min(minY, xy[2 * i + 1]); maxY = max(maxY, xy[2 * i + 1])
        }
        // Grid-scan for in-room sites.
        data class Site(val x: Float, val y: Float, val wallM: Float)
        val sites = ArrayList<Site>()
        // A half-step offset places each site at a 0.25 m cell centre.
        var y = minY + STEP_M / 2
        while (y < maxY) {
            var x = minX + STEP_M / 2
            while (x < maxX) {
                if (inside(xy, x, y)) {
                    sites.add(Site(x, y, wallDistance(xy, x, y)))
                }
                x += STEP_M
            }
            y += STEP_M
        }
        if (sites.isEmpty()) return emptyList()

        // One seed per slice of the room's long axis.
        val horizontal = (maxX - minX) >= (maxY - minY)
        val ordered = sites.sortedBy { if (horizontal) it.x else it.y }
        val seeds = FloatArray(k) { s ->
            val idx = (((s + 0.5f) / k) * ordered.size).toInt().coerceIn(0, ordered.size - 1)
            ordered[idx].x
        }
        val seedsY = FloatArray(k) { s ->
            val idx = (((s + 0.5f) / k) * ordered.size).toInt().coerceIn(0, ordered.size - 1)
            ordered[idx].y
        }
        // Tiny k-means over the in-room sites.
        var assign = IntArray(sites.size)
        // Always 16 passes, with no convergence check.
        repeat(16) {
            for (i in sites.indices) {
                var best = 0; var bestD = Float.MAX_VALUE
                for (s in 0 until k) {
                    val dx = sites[i].x - seeds[s]; val dy = sites[i].y - seedsY[s]
                    val d = dx * dx + dy * dy
                    if (d < bestD) { bestD = d; best = s }
                }
                assign[i] = best
            }
            for (s in 0 until k) {
                var sx = 0f; var sy = 0f; var c = 0
                for (i in sites.indices) if (assign[i] == s) { sx += sites[i].x; sy += sites[i].y; c++ }
                // An emptied cluster keeps its previous centre.
                if (c > 0) { seeds[s] = sx / c; seedsY[s] = sy / c }
            }
        }
        data class Spot(val x: Float, val y: Float)
        return (0 until k).mapNotNull { s ->
            val members = sites.indices.filter { assign[it] == s }
            /**
             * Clusters left empty are dropped, so fewer than k spots can return.
             */
            if (members.isEmpty()) null
            else {
                // Prefer a wall-clear member nearest the cluster centroid;
                // else the in-room member farthest from any wall.
                val clear = members.filter { sites[it].wallM >= WALL_CLEAR_M }
                val pick = if (clear.isNotEmpty())
                    clear.minBy { sites[it].let { c -> (c.x - seeds[s]) * (c.x - seeds[s]) + (c.y - seedsY[s]) * (c.y - seedsY[s]) } }
                else members.maxBy { sites[it].wallM }
                Spot(sites[pick].x, sites[pick].y)
            }
        }.map { it.x to it.y }
    }

    private fun area2(xy: FloatArray): Float {
        val n = xy.size / 2
        var a = 0f
        for (i in 0 until n) {
            val j = (i + 1) % n
            a += xy[2 * i] * xy[2 * j + 1] - xy[2 * j] * xy[2 * i + 1]
        }
        return a
    }

    fun inside(xy: FloatArray, x: Float, y: Float): Boolean {
        val n = xy.size / 2
        var inside = false
        var j = n - 1
        for (i in 0 until n) {
            val xi = xy[2 * i]; val yi = xy[2 * i + 1]
            val xj = xy[2 * j]; val yj = xy[2 * j + 1]
            // The strict crossing test means yi != yj here, so the division below is never by
            // zero.
            if ((yi > y) != (yj > y) &&
                x < (xj - xi) * (y - yi) / (yj - yi) + xi
            ) inside = !inside
            j = i
        }
        return inside
    }

    fun wallDistance(xy: FloatArray, x: Float, y: Float): Float {
        val n = xy.size / 2
        var best = Float.MAX_VALUE
        for (i in 0 until n) {
            val j = (i + 1) % n
            val x1 = xy[2 * i]; val y1 = xy[2 * i + 1]
            val x2 = xy[2 * j]; val y2 = xy[2 * j + 1]
            val dx = x2 - x1; val dy = y2 - y1
            val len2 = dx * dx + dy * dy
            // A zero-length edge is measured from its first vertex.
            val t = if (len2 < 1e-9f) 0f
                    else (((x - x1) * dx + (y - y1) * dy) / len2).coerceIn(0f, 1f)
            val cx = x1 + t * dx - x; val cy = y1 + t * dy - y
            best = min(best, sqrt(cx * cx + cy * cy))
        }
        return best
    }
}
