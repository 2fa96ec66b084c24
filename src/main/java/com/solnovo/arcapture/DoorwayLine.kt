package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Snaps floor-loop edges that a doorway closes back onto nearby wall lines.
 *
 * A doorway is matched to the one floor edge it lies on, and only when it
 * covers at least [COVERAGE] of that edge. That edge is then moved inward
 * along its normal onto the line of a longer, parallel wall lying
 * [MIN_PULL_M]..[MAX_PULL_M] inside it. The neighbouring edges are
 * re-intersected with the moved line; the result is only kept while they
 * turn sharply enough (MIN_TURN_SIN) and keep their length (MIN_SIDE_M).
 */
object DoorwayLine {

    class Doorway(val x1: Float, val y1: Float, val x2: Float, val y2: Float)

    const val COVERAGE = 0.75f
    const val MIN_WALL_M = 1.0f
    private const val MIN_SIDE_M = 0.1f
    private const val PLACE_MAX_M = 0.5f
    private const val MIN_TURN_SIN = 0.5f
    private const val PARALLEL_COS = 0.9986f

    /** Accepted distance range between the edge and the wall it snaps to. */
    const val MIN_PULL_M = 0.03f
    const val MAX_PULL_M = 0.30f

    /**
     * Pull each floor edge closed by one of [doorways] back onto the line of
     * a parallel wall just inside it. Every edge is moved at most once.
     * [xy] is a planar 2D loop (x0, y0, x1, y1, …). Returns the loop, or
     * [xy] itself when there is nothing to do.
     */
    fun pullBack(xy: FloatArray, doorways: List<Doorway>): FloatArray {
        val n = xy.size / 2
        if (n < 4 || doorways.isEmpty()) return xy
        var out = xy
        val edits = HashSet<Int>()

        for (dw in doorways) {
            val edge = doorwayEdge(out, dw) ?: continue
            // An edge is claimed even when its pull fails, so a later doorway on the same edge
            // never retries it.
            if (!edits.add(edge)) continue
            // Later doorways are matched against the already moved loop.
            out = pull(out, edge) ?: continue
        }
        return out
    }

    /**
     * The edge behind a doorway: among edges whose line passes within
     * PLACE_MAX_M of the doorway's midpoint, with the midpoint projecting
     * onto the edge, the nearest one wins. It is only returned when the
     * doorway's projection covers at least [COVERAGE] of that edge.
     */
    private fun doorwayEdge(xy: FloatArray, d: Doorway): Int? {
        val n = xy.size / 2
        val cx = (d.x1 + d.x2) / 2f
        val cy = (d.y1 + d.y2) / 2f
        var best = -1
        // Starting at PLACE_MAX_M admits only edges within 0.5 m, and each hit tightens the bound
        // so the nearest edge wins.
        var bestDist = PLACE_MAX_M
        var bestCoverage = 0f
        for (i in 0 until n) {
            val j = (i + 1) % n
            val ax = xy[i * 2]; val ay = xy[i * 2 + 1]
            val dx = xy[j * 2] - ax; val dy = xy[j * 2 + 1] - ay
            val len = sqrt(dx * dx + dy * dy)
            if (len < 0.0001f) continue
            val ux = dx / len; val uy = dy / len
            val px = cx - ax; val py = cy - ay
            val d0 = abs(px * uy - py * ux)
            val along = px * ux + py * uy
            // The midpoint must project between the edge's two ends.
            if (d0 > bestDist || along < 0f || along > len) continue
            val da = ((d.x1 - ax) * ux + (d.y1 - ay) * uy).coerceIn(0f, len)
            val db = ((d.x2 - ax) * ux + (d.y2 - ay) * uy).coerceIn(0f, len)
            // Example: on a 2 m edge, ends projecting to 0.3 and 1.9 give 1.6 / 2 = 0.8, which
            // passes COVERAGE.
            val cov = abs(db - da) / len
            best = i; bestDist = d0; bestCoverage = cov
        }
        // Coverage is checked only for the nearest edge, so a near, poorly covered edge yields
        // null even if a farther one would pass.
        return if (best >= 0 && bestCoverage >= COVERAGE) best else null
    }

    /**
     * Move [edge] inward onto the line of the longest parallel wall lying
     * MIN_PULL_M..MAX_PULL_M inside it. Returns null when the edge is
     * degenerate, no such wall exists, a neighbouring edge turns too
     * shallowly, a corner would move too far, or a side would vanish or
     * turn back.
     */
    private fun pull(xy: FloatArray, edge: Int): FloatArray? {
        val n = xy.size / 2
        // Shoelace sign: positive = counterclockwise, interior on the left.
        var area = 0f
        for (i in 0 until n) {
            val j = (i + 1) % n
            area += xy[i * 2] * xy[j * 2 + 1] - xy[j * 2] * xy[i * 2 + 1]
        }

        // Unit direction of edge e plus its length.
        fun pullDir(e: Int): FloatArray {
            val j = (e + 1) % n
            val ex = xy[j * 2] - xy[e * 2]; val ey = xy[j * 2 + 1] - xy[e * 2 + 1]
            val m = sqrt(ex * ex + ey * ey)
            return floatArrayOf(ex / m, ey / m, m)
        }

        // Outward normal of a unit direction, by the loop's winding.
        fun outward(u: FloatArray): FloatArray =
            if (area > 0f) floatArrayOf(u[1], -u[0]) else floatArrayOf(-u[1], u[0])

        val here = pullDir(edge)
        if (here[2] < 0.0001f) return null
        val normal = outward(here)

        // The longest other wall (at least MIN_WALL_M and longer than this
        // edge) that runs parallel and lies MIN_PULL_M..MAX_PULL_M inside
        // this edge sets the offset.
        val kx = xy[edge * 2]; val ky = xy[edge * 2 + 1]
        var offset = Float.NaN
        // Starting at the edge's own length means only longer walls count, and each hit raises the
        // bar so the longest wins.
        var offsetVotes = here[2]
        for (e in 0 until n) {
            if (e == edge) continue
            val dir = pullDir(e)
            val d = dir[2]
            if (d <= offsetVotes || d < MIN_WALL_M) continue
            val norm = outward(dir)
            // Both outward normals must face the same way, within about 3 degrees.
            if (norm[0] * normal[0] + norm[1] * normal[1] < PARALLEL_COS) continue
            // Positive means the wall is inside. Example: normal (0, -1), edge at y = 0, wall at y
            // = 0.1 gives 0.1 m.
            val delta = (kx - xy[e * 2]) * normal[0] + (ky - xy[e * 2 + 1]) * normal[1]
            if (delta < MIN_PULL_M || delta > MAX_PULL_M) continue
            offset = delta
            offsetVotes = d
        }
        if (offset.isNaN()) return null

        val tx = kx - normal[0] * offset; val ty = ky - normal[1] * offset
        // The two corners at this edge's ends commit only if they move
        // no more than 0.6 m as the line slides to the corrected offset.
        val prev = (edge - 1 + n) % n; val next = (edge + 1) % n
        // Corners are written to a copy while read from xy, so the caller's array is never
        // changed.
        val out = xy.copyOf()
        for ((e, corner) in listOf(edge to prev, next to next)) {
            val dir = pullDir(corner)
            if (dir[2] < 0.0001f) return null
            val cross = dir[0] * here[1] - dir[1] * here[0]
            // The neighbour must meet this edge at 30 degrees or more, so the intersection stays
            // bounded.
            if (abs(cross) < MIN_TURN_SIN) return null
            // Walk along the wall edge[corner] until it reaches the
            // shifted line.
            val cx = xy[corner * 2]; val cy = xy[corner * 2 + 1]
            val t = ((tx - cx) * here[1] - (ty - cy) * here[0]) / cross
            val nx = cx + dir[0] * t; val ny = cy + dir[1] * t
            val dx = nx - xy[e * 2]; val dy = ny - xy[e * 2 + 1]
            if (sqrt(dx * dx + dy * dy) > 0.6f) return null
            out[e * 2] = nx; out[e * 2 + 1] = ny
        }
        // No side shorter than MIN_SIDE_M, and none turned back the way
        // it came.
        for (s in listOf(prev, next)) {
            val sn = (s + 1) % n
            val dir = pullDir(s)
            val dx = out[sn * 2] - out[s * 2]; val dy = out[sn * 2 + 1] - out[s * 2 + 1]
            // A non-positive dot product means the side now points against its original direction.
            if (sqrt(dx * dx + dy * dy) < MIN_SIDE_M || dx * dir[0] + dy * dir[1] <= 0f) return null
        }
        return out
    }
}
