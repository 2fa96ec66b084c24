package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Polygon squaring in the model's floor frame. Each edge of a flat 2-D outline
 * `[x0,y0, x1,y1, ...]` in metres is classified against a dominant axis as AXIS (parallel or
 * perpendicular to it), DIAGONAL (45° to it) or FREE; the snapped directions are then enforced
 * by Gauss-Seidel relaxation of the vertices. The squared outline is kept only when enough
 * edges anchor the solve and no vertex moves further than [MAX_MOVE_M].
 */
object SquareUp {
    // Axis tolerance (deg) of the default classification.
    const val AXIS_TOL_DEG = 16.0f
    // Distance (deg) from a 45° offset within which an edge counts as diagonal.
    const val DIAG_TOL_DEG = 8.0f
    // The fitted axis snaps onto the house axis when it lies within this (mod 90°).
    const val HOUSE_AXIS_DEG = 3.0f
    // Walls shorter than this use at most AXIS_FIT_DEG as axis tolerance.
    const val SHORT_WALL_M = 0.75f
    // A free edge no longer than this, between two parallel axis edges, may snap perpendicular.
    const val END_WALL_MAX_M = 1.5f
    // Edges shorter than this never snap.
    const val MIN_SNAP_EDGE_M = 0.25f

    // Largest vertex move accepted from the solve.
    const val MAX_MOVE_M = 1.0f
    // Fewest axis edges needed to run the solve.
    const val MIN_AXIS_EDGES = 3
    // The solve stops once no constraint is off by more than this.
    const val CONVERGED_M = 1e-6f
    // Upper bound on solver sweeps.
    const val MAX_ROUNDS = 2000
    // Axis tolerance (deg) of the first classification pass, used to refit the axis.
    const val AXIS_FIT_DEG = 12.0f
    // Largest deviation (deg) from perpendicular for a short free edge to snap as an end wall.
    const val END_WALL_TOL_DEG = 30.0f
    // Smallest turn (deg) at each corner of a four-corner outline.
    const val RECT_MIN_TURN_DEG = 25.0f

    /** Edge class: AXIS = parallel or perpendicular to the axis, DIAGONAL = 45° to it,
     * FREE = unconstrained (too short, or off both families). */
    enum class Snap { FREE, AXIS, DIAGONAL }

    class Result(
        /** Snapped outline, flat metres. */
        val xy: FloatArray,
        /** True when the outline was squared. False = the input is returned unchanged. */
        val squared: Boolean,
        val axisDeg: Float,
        val snaps: Array<Snap>,
        val residualM: Float,
        val maxMoveM: Float,
        val totalMoveM: Float,
        val rounds: Int,
        /** True when a four-corner outline with three axis edges had its remaining edge
         * snapped perpendicular to the edge before it. */
        val fourthWallSnapped: Boolean = false,
    ) {
        val axisEdges: Int get() = snaps.count { it == Snap.AXIS }
        val diagonalEdges: Int get() = snaps.count { it == Snap.DIAGONAL }
    }

    /** Convenience: the usual closed polygon. When the fitted axis lies within [HOUSE_AXIS_DEG]
     * of `houseAxisDeg` (mod 90°), the axis is snapped onto the house axis. */
    fun squareUp(xy: FloatArray, houseAxisDeg: Float = Float.NaN): Result =
        squareUp(xy, hasFourCorners(xy), houseAxisDeg)

    /**
     * True for exactly four vertices where every corner turns between [RECT_MIN_TURN_DEG]
     * and 155°.
     */
    private fun hasFourCorners(xy: FloatArray): Boolean {
        if (xy.size != 8) return false
        for (i in 0 until 4) {
            val ax = (xy[2 * i] - xy[2 * ((i + 3) % 4)]).toDouble()
            val ay = (xy[2 * i + 1] - xy[2 * ((i + 3) % 4) + 1]).toDouble()
            val bx = (xy[2 * ((i + 1) % 4)] - xy[2 * i]).toDouble()
            val by = (xy[2 * ((i + 1) % 4) + 1] - xy[2 * i + 1]).toDouble()
            val la = hypot(ax, ay); val lb = hypot(bx, by)
            if (la < 1e-6 || lb < 1e-6) return false
            // Clamping keeps acos defined when rounding pushes the cosine slightly past ±1.
            val turn = Math.toDegrees(acos(((ax * bx + ay * by) / (la * lb)).coerceIn(-1.0, 1.0)))
            if (turn < RECT_MIN_TURN_DEG || turn > 155.0) return false
        }
        return true
    }

    private fun squareUp(xy: FloatArray, fourthWall: Boolean, houseAxisDeg: Float): Result {
        val n = xy.size / 2
        // Returns a copy, so the caller's array is never shared with the result.
        fun identity(snaps: Array<Snap>, axisDeg: Float) =
            Result(xy.copyOf(), false, axisDeg, snaps, 0f, 0f, 0f, 0)
        if (n < 3) return identity(Array(n) { Snap.FREE }, 0f)

        val len = DoubleArray(n); val phi = DoubleArray(n)   // phi = edge bearing deg
        for (i in 0 until n) {
            val dx0 = (xy[2 * ((i + 1) % n)] - xy[2 * i]).toDouble()
            val dy0 = (xy[2 * ((i + 1) % n) + 1] - xy[2 * i + 1]).toDouble()
            len[i] = hypot(dx0, dy0); phi[i] = Math.toDegrees(atan2(dy0, dx0))
        }

        // Axis from a length-weighted grid (mod 90°) vector sum.
        val all = BooleanArray(n) { true }
        var axis = axisOf(len, phi, all)
        // Refit the axis from the edges already close to it, then classify with the
        // default tolerance.
        val firstPass = classify(len, phi, axis, AXIS_FIT_DEG.toDouble())
        val axisish = BooleanArray(n) { firstPass[it].first == Snap.AXIS }
        // The refit runs only with at least MIN_AXIS_EDGES near-axis edges; otherwise the axis
        // fitted from all edges stays.
        if (axisish.count { it } >= MIN_AXIS_EDGES) axis = axisOf(len, phi, axisish)
        var snap = classify(len, phi, axis)

        // House-axis snap: only when the house axis names the same quadrant family within
        // HOUSE_AXIS_DEG.
        if (!houseAxisDeg.isNaN()) {
            val diff = axis - houseAxisDeg
            val dIdx = (diff / 90.0).roundToInt()
            // dErr lies in [-45°, 45°]. For example, axis 92° and house 0° give dIdx 1 and dErr 2,
            // so the axis becomes 90°.
            val dErr = diff - dIdx * 90.0
            if (abs(dErr) <= HOUSE_AXIS_DEG) {
                axis -= dErr
                snap = classify(len, phi, axis)
            }
        }

        // Four corners with three axis edges: every other edge of at least MIN_SNAP_EDGE_M
        // snaps perpendicular to the edge before it, turned to its own direction.
        val fourth = fourthWall && n == 4 && snap.count { it.first == Snap.AXIS } == 3 &&
            (0 until n).all { snap[it].first == Snap.AXIS || len[it] >= MIN_SNAP_EDGE_M }
        // The lambda reads the classification from before this pass, so every edge is turned
        // relative to the old direction of the edge before it.
        if (fourth) snap = List(n) { i ->
            if (snap[i].first == Snap.AXIS || len[i] < MIN_SNAP_EDGE_M) snap[i]
            else Pair(Snap.AXIS, snap[(i + 3) % 4].second + 90.0 +
                if (Math.cos(Math.toRadians(phi[i] - (snap[(i + 3) % 4].second + 90.0))) >= 0) 0.0 else 180.0)
        }
        // End walls: a free edge between MIN_SNAP_EDGE_M and END_WALL_MAX_M whose neighbours
        // are parallel axis edges snaps perpendicular to them when within END_WALL_TOL_DEG.
        if (n >= 4) snap = List(n) { i ->
            val fwd = snap[i]
            if (fwd.first != Snap.FREE || len[i] < MIN_SNAP_EDGE_M || len[i] > END_WALL_MAX_M) return@List fwd
            val a = snap[(i + n - 1) % n]; val b = snap[(i + 1) % n]
            if (a.first != Snap.AXIS || b.first != Snap.AXIS) return@List fwd
            // rel is normalised into [0, 360). The neighbours count as parallel when rel is near
            // 0, 360 or 180, whether they point the same way or opposite ways.
            val rel = ((a.second - b.second) % 360 + 360) % 360
            if (abs(rel - 180) > 1e-6 && min(rel, 360 - rel) > 1e-6) return@List fwd
            var square = a.second + 90
            val c = Math.cos(Math.toRadians(phi[i] - square))
            if (!(c >= 0)) square += 180
            // The angle between the edge and the chosen perpendicular. Because |c| is used, it
            // always lies in [0°, 90°].
            val stray = Math.toDegrees(Math.acos(Math.abs(c).coerceAtMost(1.0)))
            if (stray > END_WALL_TOL_DEG) return@List fwd
            Pair(Snap.AXIS, square)
        }
        val snaps = Array(n) { snap[it].first }
        // Two consecutive snapped edges pointing in opposite directions fold back on each
        // other; the shorter one is freed.
        for (i in 0 until n) {
            val j = (i + 1) % n
            if (snaps[i] == Snap.FREE || snaps[j] == Snap.FREE) continue
            // Both edges have snapped directions, and they differ by 180° (mod 360), so the
            // polygon would fold back on itself. On equal lengths, edge i is freed.
            if (abs(abs(snap[i].second - snap[j].second) % 360.0 - 180.0) < 1e-6) {
                val loser = if (len[i] <= len[j]) i else j
                snaps[loser] = Snap.FREE
            }
        }

        // Only axis-aligned edges anchor the system. Too few, or the solve moves a vertex
        // too far → keep as-is.
        if (snaps.count { it == Snap.AXIS } < MIN_AXIS_EDGES) return identity(snaps, axis.toFloat())

        // The solve works in doubles on a copy, so xy stays intact for measuring how far each
        // vertex moved.
        val p = DoubleArray(2 * n) { xy[it].toDouble() }
        var rounds = 0
        // Gauss-Seidel sweeps over the squaring constraints: the normal row of each snapped
        // edge, half-projection applied in place to its two endpoints. Stop when no
        // constraint is off by more than CONVERGED_M, or after MAX_ROUNDS sweeps.
        data class Row(val i: Int, val k: Int, val c: Double, val s: Double)
        val rows = ArrayList<Row>()
        // DIAGONAL edges also get rows, but only AXIS edges count toward MIN_AXIS_EDGES.
        for (i in 0 until n) if (snaps[i] != Snap.FREE) {
            val rad = Math.toRadians(snap[i].second)
            rows.add(Row(i, (i + 1) % n, -sin(rad), cos(rad)))
        }
        var lastStep = 0.0
        for (iter in 0 until MAX_ROUNDS) {
            rounds = iter + 1; lastStep = 0.0
            for (row in rows) {
                // (c, s) is the unit normal of the snapped direction, so e is how far the edge
                // vector strays off that direction.
                val e = row.c * (p[2 * row.k] - p[2 * row.i]) + row.s * (p[2 * row.k + 1] - p[2 * row.i + 1])
                // lastStep is measured before each correction, so it is the largest residual seen
                // in the sweep, not the residual after it.
                if (abs(e) > lastStep) lastStep = abs(e)
                val h = 0.5 * e
                // Each endpoint moves half of e, in opposite directions along the normal, which
                // zeroes this row's error. Later rows in the same sweep already see the moved
                // points, which makes this Gauss-Seidel rather than Jacobi.
                p[2 * row.i] += h * row.c; p[2 * row.i + 1] += h * row.s
                p[2 * row.k] -= h * row.c; p[2 * row.k + 1] -= h * row.s
            }
            if (lastStep < CONVERGED_M) break
        }

        var maxMove = 0.0; var total = 0.0
        for (i in 0 until n) {
            val dx = p[2 * i] - xy[2 * i]; val dy = p[2 * i + 1] - xy[2 * i + 1]
            val move = hypot(dx, dy); total += move; if (move > maxMove) maxMove = move
        }
        if (maxMove > MAX_MOVE_M) return identity(snaps, axis.toFloat())

        return Result(FloatArray(2 * n) { p[it].toFloat() }, true, axis.toFloat(), snaps, lastStep.toFloat(),
            maxMove.toFloat(), total.toFloat(), rounds, fourthWallSnapped = fourth)
    }

    /**
     * Length-weighted axis (mod 90°) of the used edges, from the vector sum of their
     * quadrupled bearings. 0 when the sum vanishes.
     */
    private fun axisOf(len: DoubleArray, phi: DoubleArray, use: BooleanArray): Double {
        var c = 0.0; var s = 0.0
        for (i in len.indices) {
            if (!use[i]) continue
            // Quadrupling the bearing makes directions 90° apart coincide, so parallel and
            // perpendicular edges reinforce each other. For example, 10° and 100° both become 40°
            // (mod 360), and dividing atan2 by 4 gives an axis in (-45°, 45°].
            val rad = Math.toRadians(phi[i] * 4.0)
            c += len[i] * cos(rad); s += len[i] * sin(rad)
        }
        // The sum can vanish, for example with two equal edges at 0° and 45°, whose quadrupled
        // bearings cancel.
        if (c == 0.0 && s == 0.0) return 0.0
        return Math.toDegrees(atan2(s, c)) / 4.0
    }

    /** Edges within the axis tolerance snap to the axis family, edges within DIAG_TOL_DEG of a
     * 45° offset snap to the diagonal family; the rest, and edges under MIN_SNAP_EDGE_M, stay
     * free. Walls under SHORT_WALL_M use at most AXIS_FIT_DEG as axis tolerance.
     */
    private fun classify(len: DoubleArray, phi: DoubleArray, axis: Double,
                         axisTol: Double = AXIS_TOL_DEG.toDouble()): List<Pair<Snap, Double>> =
        List(len.size) {
            if (len[it] < MIN_SNAP_EDGE_M) return@List Pair(Snap.FREE, phi[it])
            val off = phi[it] - axis
            // offset lies in [-45°, 45°]. For example, phi 100° with axis 3° gives off 97° and
            // offset 7°, so the AXIS target is 93°.
            val offset = off - (off / 90.0).roundToInt() * 90.0
            val tol = if (len[it] < SHORT_WALL_M) minOf(axisTol, AXIS_FIT_DEG.toDouble()) else axisTol
            when {
                abs(offset) <= tol -> Pair(Snap.AXIS, phi[it] - offset)
                // An offset of 40° is 5° from a diagonal, so the target is phi - 40 + 45.
                45.0 - abs(offset) <= DIAG_TOL_DEG ->
                    Pair(Snap.DIAGONAL, phi[it] - offset + if (offset > 0) 45.0 else -45.0)
                else -> Pair(Snap.FREE, phi[it])
            }
        }

    /** Absolute offset of edge [k] from the nearest 45° multiple relative to [axisDeg]. */
    fun offAxisDeg(xy: FloatArray, k: Int, axisDeg: Float): Float {
        val n = xy.size / 2
        val phi = Math.toDegrees(atan2(
            (xy[2 * ((k + 1) % n) + 1] - xy[2 * k + 1]).toDouble(),
            (xy[2 * ((k + 1) % n)] - xy[2 * k]).toDouble())) - axisDeg
        // The result lies in [0°, 22.5°].
        return abs(phi - (phi / 45.0).roundToInt() * 45.0).toFloat()
    }

    fun edgeLength(xy: FloatArray, k: Int): Float {
        val n = xy.size / 2
        return hypot((xy[2 * ((k + 1) % n)] - xy[2 * k]).toDouble(),
            (xy[2 * ((k + 1) % n) + 1] - xy[2 * k + 1]).toDouble()).toFloat()
    }
}
