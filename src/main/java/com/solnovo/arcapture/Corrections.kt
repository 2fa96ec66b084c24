package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Pure polygon geometry with no Android dependencies.
 *
 * STRETCH resizes one edge of a polygon to a measured length. Only the
 * vertices at or beyond the far end of that edge move; every other vertex
 * stays where it was.
 */
object Corrections {

    /** Walls below this length, in metres. */
    const val MIN_WALL_M = 0.05f

    /** Level tolerance, in metres. */
    const val LEVEL_TOL_M = 0.02f

    /**
     * xy is a copy of the input, moved holds one flag per vertex, and deltaM is the shift applied
     * (0 when nothing moved).
     */
    class Result(val xy: FloatArray, val moved: BooleanArray, val deltaM: Float)

    /**
     * Move the edge `edge→edge+1` of a closed polygon so it has length
     * [targetM], carrying with it the far endpoint and every vertex whose
     * position along the edge direction lies at or past that endpoint
     * (within 2 cm). Moved vertices shift rigidly along the edge direction.
     *
     * An out-of-range edge or a degenerate polygon or edge returns an
     * unchanged copy with nothing moved.
     */
    fun stretch(xy: FloatArray, edge: Int, targetM: Float): Result {
        val n = xy.size / 2
        val out = xy.copyOf()
        val moved = BooleanArray(n)
        if (n < 2 || edge !in 0 until n) return Result(out, moved, 0f)
        val a = edge
        /**
         * The last edge wraps round to vertex 0, so every index names an edge of the closed
         * polygon.
         */
        val b = (edge + 1) % n
        val ax = xy[a * 2]
        val ay = xy[a * 2 + 1]
        var dx = xy[b * 2] - ax
        var dy = xy[b * 2 + 1] - ay
        val len = sqrt(dx * dx + dy * dy)
        if (len < 1e-4f) return Result(out, moved, 0f)
        dx /= len; dy /= len
        /**
         * A positive delta lengthens the edge and a negative one shortens it. For example, len 3.0
         * and target 3.2 give delta 0.2, so every moved vertex shifts 0.2 m along the edge.
         */
        val delta = targetM - len
        if (abs(delta) < 1e-6f) return Result(out, moved, 0f)
        for (i in 0 until n) {
            // How far along the measured wall this vertex sits; anything
            // within 2 cm of the far end or beyond it moves with the wall.
            val along = (xy[i * 2] - ax) * dx + (xy[i * 2 + 1] - ay) * dy
            // b is forced in because rounding can put its projection just under the cutoff. On an
            // edge shorter than 2 cm the cutoff is negative, so vertex a moves too.
            if (i == b || along >= len - 0.02f) {
                out[i * 2] += delta * dx
                out[i * 2 + 1] += delta * dy
                moved[i] = true
            }
        }
        return Result(out, moved, delta)
    }
}
