/*
 * Finds one rigid rotation and translation that lays measured wall pairs onto the edges of a room
 * polygon. register first runs a point-to-line ICP from the identity frame. Only if that fit is
 * refused does hypotheses build starting frames from the dominant axes of the edges and the pairs;
 * the cheapest starts are refined the same way, and the accepted fit with the lowest rms wins.
 * Edges and Points hold the polygon and the pair ends as flat double arrays, Rigid composes
 * frames, and evaluate applies the acceptance checks in a fixed order. Per-pair results are mapped
 * back to indices in the caller's pair list.
 */
package com.solnovo.arcapture

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Fits one rotation and translation that places measured pairs onto the
 * walls of a room polygon.
 */
object PolygonRegistration {

    /**
     * ICP stops once a round's unclamped turn is below this many degrees and its shift is below
     * CONVERGED_M.
     */
    const val CONVERGED_DEG = 0.01f
    const val CONVERGED_M = 0.001f
    /**
     * Overhang past an edge's ends counts toward a pair's worst distance only when it is larger
     * than this.
     */
    const val CORNER_REACH_M = 0.3f
    /**
     * Only this many of the sorted starts are refined, but Result.hypotheses reports how many were
     * generated.
     */
    const val HYPOTHESES_REFINED = 16
    /**
     * A pair may be tried against an edge only when their directions, folded to 0..90 degrees,
     * differ by at most this.
     */
    const val HYPOTHESIS_EDGE_DEG = 20.0f
    const val MAX_ROUNDS = 50
    const val MIN_SPAN_DEG = 30.0f
    /**
     * The leave-one-out retry needs at least this many pairs, so at least two stay in each retried
     * fit.
     */
    const val OUTLIER_MIN_PAIRS = 3
    const val PAIR_MAX_M = 1.5f
    const val REGISTER_MAX_DEG = 35.0f
    const val REGISTER_MAX_M = 6.0f
    /**
     * A fit is accepted only when every pair's worst distance, overhang included, is at most this.
     */
    const val REGISTER_OK_M = 0.15f
    const val SCREEN_CAP_M = 0.5f
    const val STEP_MAX_DEG = 10.0f
    const val STEP_MAX_M = 1.0f
    /**
     * Two accepted fits whose rms values differ by no more than this count as tied, and the
     * smaller move decides.
     */
    const val TIE_M = 0.01f
    /**
     * Cap on each pair's cost when hypotheses are scored, so one badly placed pair cannot outweigh
     * the rest.
     */
    const val TRIGGER_MEAN_M = 0.25f

    /** One measured pair in the plan's own metres: name,
     *  ends (x1,y1)-(x2,y2), and whether it is an opening plane.
     *  An opening whose [extentM] is above [PAIR_MAX_M] is held out of
     *  the fit. */
    class Pair(
        val name: String,
        val x1: Float, val y1: Float,
        val x2: Float, val y2: Float,
        val opening: Boolean,
    ) {
        /**
         * Length of the measured segment between its two ends.
         */
        val extentM: Float get() = Math.hypot(
            (x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat()
        /**
         * Non-openings always fit. An opening fits only up to PAIR_MAX_M, so a 1.2 m opening is
         * used and a 2.0 m one is held out.
         */
        val fit: Boolean get() = !opening || extentM <= PAIR_MAX_M
    }

    /** How the accepted frame was started; NONE when nothing was
     *  accepted. Hypotheses are only tried after the identity fit
     *  refuses. */
    enum class Start { IDENTITY, HYPOTHESIS, NONE }

    /**
     * The per-pair arrays follow the caller's pair list. A pair held out of the fit, or any pair
     * when the fit is refused, gets edge -1 and NaN worst.
     */
    class Result(
        val accepted: Boolean,
        val frame: TapSketch.Frame,
        val worstM: Float,
        val rmsM: Float,
        val moveM: Float,
        val rounds: Int,
        /** Per pair: the polygon edge index it was fitted to, or -1. */
        val edges: IntArray,
        val pairWorstM: FloatArray,
        /** Index of the pair left out of the accepted fit, or -1. */
        val outlier: Int,
        val start: Start,
        val hypotheses: Int,
        /** Why the fit was refused; null when accepted. */
        val why: String?,
    ) {
        /**
         * Counts the pairs that were given an edge. On a refusal every entry is -1, so this is 0.
         */
        val fittedPairs: Int get() = edges.count { it >= 0 }

        /**
         * Builds a one-line summary such as "refused: why", or the frame, pair count, distances
         * and how the fit was started.
         */
        fun line(outlierName: String? = null): String {
            if (!accepted) return "refused: $why"
            val s = StringBuilder()
            s.append("%s, %d pairs worst %.2f m rms %.2f m, moved %.2f m, %s".format(
                Locale.US, frame, fittedPairs, worstM, rmsM, moveM,
                start.name.lowercase(Locale.US)))
            if (start == Start.HYPOTHESIS) s.append(" ($hypotheses tried)")
            // The caller may supply the left-out pair's name. Otherwise it is named by its index
            // in the pair list.
            if (outlier >= 0) s.append(", ${outlierName ?: "pair $outlier"} " +
                "left out")
            return s.toString()
        }
    }

    /** Registers the pairs to the polygon [xy] (x,y per corner): first
     *  from the identity frame, then from the best hypothesised starts. */
    fun register(
        xy: FloatArray,
        pairs: List<Pair>,
        /** Optional diagnostic output. */
        trace: ((String) -> Unit)? = null,
    ): Result {
        // These defaults are shared by every early refusal: no edges and NaN distances for each
        // pair.
        val noEdges = IntArray(pairs.size) { -1 }
        val noWorst = FloatArray(pairs.size) { Float.NaN }
        val none = { why: String ->
            Result(
                false, TapSketch.Frame.IDENTITY, Float.NaN, Float.NaN, 0f,
                0, noEdges, noWorst,
                -1, Start.NONE, 0, why)
        }
        // Six floats are three corners, the fewest that form a polygon.
        if (xy.size < 6) return none("no polygon to register to")
        // Uses every pair whose fit holds. Oversized openings are already excluded here.
        val p = Points(pairs) { true }
        if (p.np < 2) return none("fewer than two items to fit " +
            "(${p.np})")
        val e = Edges(xy)
        val id = attempt(e, p, pairs, Rigid.IDENTITY)
        trace?.invoke("identity: ${describe(id, pairs)}")
        // An accepted identity fit returns at once, and no hypotheses are built.
        if (id.fit.accepted) return result(id, pairs, Start.IDENTITY, 0)
        val cands = hypotheses(e, p, trace)
        var best: Outcome? = null
        // A candidate replaces the best one if its rms is lower by more than TIE_M. Within TIE_M,
        // it replaces the best only if it moved less. For example, rms 0.045 against 0.050 is a
        // tie, so the smaller move wins.
        for (h in cands.take(HYPOTHESES_REFINED)) {
            val got = attempt(e, p, pairs, h)
            trace?.invoke("from ${h.toFrame()}: ${describe(got, pairs)}")
            if (!got.fit.accepted) continue
            if (best == null) {
                best = got
            } else if (got.fit.rms < best.fit.rms - TIE_M) {
                best = got
            } else if (abs(got.fit.rms - best.fit.rms) <= TIE_M &&
                got.fit.move < best.fit.move) {
                best = got
            }
        }
        if (best != null) return result(best, pairs, Start.HYPOTHESIS,
            cands.size)
        // The refusal keeps the identity fit's reason and adds how the hypothesis search ended.
        val why = id.fit.why +
            (if (cands.isEmpty()) "; no hypothesis to restart from"
            else "; ${cands.size} hypotheses tried, none accepted")
        val pw = FloatArray(pairs.size) { Float.NaN }
        // A refused attempt is always computed on p itself, so index i here lines up with
        // p.fitted.
        p.fitted.forEachIndexed { i, pair -> pw[pair] = id.fit.pairWorst[i].toFloat() }
        return Result(false, TapSketch.Frame.IDENTITY, id.fit.worst.toFloat(),
            id.fit.rms.toFloat(), id.fit.move.toFloat(), id.fit.rounds,
            noEdges, pw, -1, Start.NONE, cands.size, why)
    }

    /**
     * A fit, the Points it was computed on, and the caller-list index of the left-out pair or -1.
     */
    private class Outcome(val fit: Fit, val pts: Points, val outlier: Int)

    /**
     * Edge numbers in the trace are printed 1-based, while Result.edges keeps them 0-based.
     */
    private fun describe(o: Outcome, pairs: List<Pair>): String {
        val f = o.fit
        val s = StringBuilder()
        s.append(if (f.accepted) "accepted " else "refused (${f.why}) ")
        s.append(f.rigid.toFrame())
        s.append(" after %d rounds, worst %.3f rms %.3f move %.2f;"
            .format(Locale.US, f.rounds, f.worst, f.rms, f.move))
        o.pts.fitted.forEachIndexed { i, pair -> s.append(" %s on edge %d (%.3f)"
            .format(Locale.US, pairs[pair].name, f.pairEdge[i] + 1, f.pairWorst[i])) }
        if (o.outlier >= 0) s.append("; ${pairs[o.outlier].name} left out")
        return s.toString()
    }

    /**
     * Copies the per-fitted-pair arrays back into arrays indexed by the caller's pair list.
     */
    private fun result(o: Outcome, pairs: List<Pair>, start: Start,
                       hypotheses: Int): Result {
        val edges = IntArray(pairs.size) { -1 }
        val pw = FloatArray(pairs.size) { Float.NaN }
        o.pts.fitted.forEachIndexed { i, pair ->
            edges[pair] = o.fit.pairEdge[i]
            pw[pair] = o.fit.pairWorst[i].toFloat()
        }
        return Result(true, o.fit.rigid.toFrame(), o.fit.worst.toFloat(),
            o.fit.rms.toFloat(), o.fit.move.toFloat(), o.fit.rounds, edges,
            pw, o.outlier, start, hypotheses, null)
    }

    /** One fit from [start]. If it is refused and there are enough pairs,
     *  each pair in turn is left out and the fit redone from the refused
     *  frame; the accepted one with the lowest rms wins and names the pair
     *  it left out. */
    private fun attempt(e: Edges, all: Points, pairs: List<Pair>, start: Rigid): Outcome {
        val id = icp(e, all, start)
        if (id.accepted || all.np < OUTLIER_MIN_PAIRS) return Outcome(id, all, -1)
        var best: Outcome? = null
        for (k in 0 until all.np) {
            val drop = all.fitted[k]
            val pts = Points(pairs) { it != drop }
            // Each leave-one-out retry restarts from the frame the refused fit ended at, not from
            // start. For ties in rms, the earlier pair is kept.
            val got = icp(e, pts, id.rigid)
            if (!got.accepted) continue
            if (best == null || got.rms < best.fit.rms) best = Outcome(got, pts, drop)
        }
        return best ?: Outcome(id, all, -1)
    }

    // ---- the fit -------------------------------------------------------

    private class Fit(
        val rigid: Rigid,
        val rounds: Int,
        val worst: Double,
        val rms: Double,
        val move: Double,
        val pairEdge: IntArray,
        val pairWorst: DoubleArray,
        val why: String?,
    ) {
        /**
         * A fit counts as accepted exactly when evaluate found no reason to refuse it.
         */
        val accepted get() = why == null
    }

    /** Point-to-line ICP: each round assigns every pair to its cheapest
     *  edge, then solves a small rotation about the centroid and a
     *  translation, both clamped to a step limit. */
    private fun icp(e: Edges, pts: Points, start: Rigid): Fit {
        // There are m ends, two per pair, with pair k's ends stored at 2k and 2k+1.
        val m = pts.m
        val np = pts.np
        val wx = DoubleArray(m)
        val wy = DoubleArray(m)
        val assign = IntArray(np)
        var t = start
        var rounds = 0
        val eps = Math.toRadians(CONVERGED_DEG.toDouble())
        while (rounds < MAX_ROUNDS) {
            rounds++
            var cx = 0.0
            var cy = 0.0
            for (i in 0 until m) {
                // Maps every end into the polygon's frame with the current transform. The centroid
                // is taken there, so the rotation is solved about it.
                wx[i] = t.x(pts.x[i], pts.y[i])
                wy[i] = t.y(pts.x[i], pts.y[i])
                cx += wx[i]
                cy += wy[i]
            }
            cx /= m
            cy /= m
            // Edges are reassigned every round from the current positions, so a pair can move to
            // another wall as the frame changes.
            for (k in 0 until np) assign[k] = e.assign(
                wx[2 * k], wy[2 * k], wx[2 * k + 1], wy[2 * k + 1])
            var a11 = 0.0; var a12 = 0.0; var a22 = 0.0
            var c11 = 0.0; var c12 = 0.0; var c22 = 0.0
            var r1 = 0.0; var r2 = 0.0; var r3 = 0.0
            for (i in 0 until m) {
                val k = assign[i / 2]
                val nx = e.nx[k]; val ny = e.ny[k]
                val px = wx[i] - cx; val py = wy[i] - cy
                // Turning a point by a small angle about the centroid changes its signed distance
                // by angle times this cross product of p and n. It is one row of the linearised
                // system.
                val cross = px * ny - py * nx
                // The target is the negative signed distance, so the solved step moves the point
                // onto the line.
                val res = -e.lineResidual(wx[i], wy[i], k)
                // Builds the symmetric normal matrix [[a11,a12,a22],[a12,c11,c12],[a22,c12,c22]]
                // and right-hand side (r1,r2,r3) for the unknowns turn, dx and dy.
                a11 += cross * cross; a12 += cross * nx; a22 += cross * ny
                c11 += nx * nx; c12 += nx * ny; c22 += ny * ny
                r1 += cross * res; r2 += nx * res; r3 += ny * res
            }
            // Small diagonal load keeps the 3x3 system solvable.
            a11 += 1e-9; c11 += 1e-9; c22 += 1e-9
            // Finds the determinant by cofactor expansion. The three lines after it apply Cramer's
            // rule.
            val det = a11 * (c11 * c22 - c12 * c12) -
                a12 * (a12 * c22 - c12 * a22) +
                a22 * (a12 * c12 - c11 * a22)
            // A singular system ends the loop and keeps the current frame.
            if (abs(det) < 1e-18) break
            val dth = (r1 * (c11 * c22 - c12 * c12) -
                a12 * (c22 * r2 - c12 * r3) +
                a22 * (c12 * r2 - c11 * r3)) / det
            val dx = (a11 * (r2 * c22 - r3 * c12) -
                r1 * (a12 * c22 - c12 * a22) +
                a22 * (a12 * r3 - r2 * a22)) / det
            val dy = (a11 * (c11 * r3 - c12 * r2) -
                a12 * (a12 * r3 - r2 * a22) +
                r1 * (a12 * c12 - c11 * a22)) / det
            // The turn is clamped to plus or minus STEP_MAX_DEG. The shift is scaled to at most
            // STEP_MAX_M while keeping its direction, so (3, 4) with length 5 becomes (0.6, 0.8).
            val lim = Math.toRadians(STEP_MAX_DEG.toDouble())
            val cdth = dth.coerceIn(-lim, lim)
            val mdx = Math.hypot(dx, dy)
            val k2 = if (mdx > STEP_MAX_M) STEP_MAX_M / mdx else 1.0
            // The step turns about the current world centroid, then shifts, and is applied after
            // t.
            val step = Rigid.about(cdth, cx, cy, dx * k2, dy * k2)
            t = t.then(step)
            // Convergence is tested on the unclamped step. Otherwise the loop ends after
            // MAX_ROUNDS, and the last frame is evaluated either way.
            if (abs(dth) < eps && mdx < CONVERGED_M.toDouble()) break
        }
        return evaluate(e, pts, t, rounds)
    }

    private fun evaluate(e: Edges, pts: Points, cur: Rigid, rounds: Int): Fit {
        val m = pts.m
        val np = pts.np
        val wx = DoubleArray(m)
        val wy = DoubleArray(m)
        for (i in 0 until m) {
            wx[i] = cur.x(pts.x[i], pts.y[i]); wy[i] = cur.y(pts.x[i], pts.y[i])
        }
        val pairEdge = IntArray(np)
        val pairWorst = DoubleArray(np)
        var worst = 0.0
        var sumSq = 0.0
        for (k in 0 until np) {
            // Assigns each pair's edge again for the final frame, independently of the last ICP
            // round.
            val k1 = e.assign(wx[2 * k], wy[2 * k], wx[2 * k + 1], wy[2 * k + 1])
            pairEdge[k] = k1
            val r1 = abs(e.lineResidual(wx[2 * k], wy[2 * k], k1))
            val r2 = abs(e.lineResidual(wx[2 * k + 1], wy[2 * k + 1], k1))
            var d = maxOf(r1, r2)
            val past = e.overhang(wx[2 * k], wy[2 * k],
                wx[2 * k + 1], wy[2 * k + 1], k1)
            // Ends 0.02 and 0.04 m off the line with 0.4 m of overhang give d = 0.4, which refuses
            // the fit. An overhang of 0.2 m would be ignored.
            if (past > CORNER_REACH_M) d = maxOf(d, past)
            pairWorst[k] = d
            worst = maxOf(worst, d)
            // The rms uses only line residuals, not overhang, and is averaged over all m ends.
            sumSq += r1 * r1 + r2 * r2
        }
        val rms = sqrt(sumSq / m)
        // Move is how far the centroid of the used ends travels under the frame.
        val move = Math.hypot(
            cur.x(pts.cx, pts.cy) - pts.cx,
            cur.y(pts.cx, pts.cy) - pts.cy)
        // The first failing check names the refusal: distance from the
        // walls, then turn, then move, then the spread of wall directions.
        val bad = when {
            worst > REGISTER_OK_M -> "a point ends %.2f m off its wall"
                .format(Locale.US, worst)
            // The turn is normalised to the range (-180, 180] degrees before the limit is checked,
            // so a frame that wound past a full turn is judged by its net angle.
            abs(Math.toDegrees(normalise(cur.theta))) > REGISTER_MAX_DEG ->
                "turn %.0f deg past %.0f".format(Locale.US,
                    abs(Math.toDegrees(normalise(cur.theta))), REGISTER_MAX_DEG)
            move > REGISTER_MAX_M -> "move %.1f m past %.0f".format(Locale.US,
                move, REGISTER_MAX_M)
            else -> {
                // Span is the largest unsigned angle between any two assigned edges. If every pair
                // lies on parallel walls, the span is 0 and the fit is refused, because the shift
                // along those walls is not fixed.
                var span = 0.0
                for (a in 0 until np) for (b in a + 1 until np) {
                    span = maxOf(span, e.between(pairEdge[a], pairEdge[b]))
                }
                if (span <= MIN_SPAN_DEG) "one wall direction only (span %.0f deg)"
                    .format(Locale.US, span) else null
            }
        }
        return Fit(cur, rounds, worst, rms, move, pairEdge, pairWorst,
            bad)
    }

    /**
     * Wraps an angle into the range (-pi, pi].
     */
    private fun normalise(theta: Double): Double {
        var t = theta
        while (t > PI) t -= 2 * PI
        while (t <= -PI) t += 2 * PI
        return t
    }

    // ---- start from the edge axes --------------------------------------

    /** Starting frames: the turns that align the pairs' axis with the
     *  room's (within [REGISTER_MAX_DEG]), and for each turn the shifts
     *  that put two pairs onto two candidate edges of different direction.
     *  Sorted by a capped fit cost. */
    private fun hypotheses(
        e: Edges, pts: Points,
        trace: ((String) -> Unit)? = null,
    ): List<Rigid> {
        // Both axes are known only modulo 90 degrees, so w is too.
        val roomAxis = e.axisDeg()
        val data = pts.axisDeg()
        val w = roomAxis - data
        // Folds w into about plus or minus 45 degrees. For example, w = 100 gives fold = 10, turns
        // 10, 100 and -80, and only 10 passes the limit.
        val fold = w - 90.0 * Math.round(w / 90.0)
        val turns = listOf(fold, fold + 90.0, fold - 90.0)
            .filter { abs(it) <= REGISTER_MAX_DEG }
        val found = ArrayList<kotlin.Pair<Double, Rigid>>()
        val m = pts.m
        val np = pts.np
        val wx = DoubleArray(m)
        val wy = DoubleArray(m)
        for (theta in turns) {
            // Turns the pairs about their own centroid with no shift. The shift comes from the
            // edge pairs below.
            val t = Rigid.about(Math.toRadians(theta), pts.cx, pts.cy, 0.0, 0.0)
            for (i in 0 until m) {
                wx[i] = t.x(pts.x[i], pts.y[i]); wy[i] = t.y(pts.x[i], pts.y[i])
            }
            // For each pair, lists the edges of non-zero length whose direction is within
            // HYPOTHESIS_EDGE_DEG of the pair's turned direction.
            val cand = Array(np) { k ->
                val ang = fold180(Math.toDegrees(atan2(
                    wy[2 * k + 1] - wy[2 * k], wx[2 * k + 1] - wx[2 * k])))
                (0 until e.n).filter { e.len[it] > 1e-6 &&
                    fold90(e.deg[it] - ang) <= HYPOTHESIS_EDGE_DEG }
            }
            for (a in 0 until np) {
                for (b in a + 1 until np) {
                    // The midpoints of the two pairs are placed on their candidate edges' lines.
                    val pax = (wx[2 * a] + wx[2 * a + 1]) / 2
                    val pay = (wy[2 * a] + wy[2 * a + 1]) / 2
                    val pbx = (wx[2 * b] + wx[2 * b + 1]) / 2
                    val pby = (wy[2 * b] + wy[2 * b + 1]) / 2
                    for (i in cand[a]) for (j in cand[b]) {
                        // Edges of nearly the same direction do not fix
                        // a translation.
                        if (abs(e.between(i, j)) <= MIN_SPAN_DEG) continue
                        val nix = e.nx[i]; val niy = e.ny[i]
                        val njx = e.nx[j]; val njy = e.ny[j]
                        // bi and bj are the signed shifts along each normal that would put a
                        // midpoint on its line.
                        val bi = -e.lineResidual(pax, pay, i)
                        val bj = -e.lineResidual(pbx, pby, j)
                        // Shift that puts both midpoints on their edges'
                        // lines; skipped when the lines are parallel.
                        val c = nix * njy - niy * njx
                        if (abs(c) < 1e-9) continue
                        // Solves n_i·t = bi and n_j·t = bj by Cramer's rule, where c is the
                        // determinant.
                        val thx = (njy * bi - niy * bj) / c
                        val thy = (nix * bj - njx * bi) / c
                        // The start is the turn, then this pure translation.
                        val cand2 = t.then(Rigid(0.0, thx, thy))
                        var score = 0.0
                        for (k in 0 until np) {
                            val ax = wx[2 * k] + thx; val ay = wy[2 * k] + thy
                            val ux = wx[2 * k + 1] + thx; val uy = wy[2 * k + 1] + thy
                            // Each pair adds the cost of its cheapest edge after the shift, capped
                            // at TRIGGER_MEAN_M. Lower totals are better.
                            score += minOf(TRIGGER_MEAN_M.toDouble(),
                                e.pairCost(ax, ay, ux, uy, e.assign(ax, ay, ux, uy)))
                        }
                        // Skip a start that was already found.
                        if (found.none { (_, h) ->
                                abs(h.theta - cand2.theta) < 1e-6 &&
                                    Math.hypot(h.tx - cand2.tx,
                                        h.ty - cand2.ty) < 0.05 }) {
                            found.add(score to cand2)
                        }
                    }
                }
            }
        }
        // Sorts by ascending score, so register refines the cheapest starts first.
        found.sortBy { it.first }
        trace?.invoke("axis room %.1f pairs %.1f deg, turns %s, %d hypotheses: %s"
            .format(Locale.US, roomAxis, data, turns, found.size,
                found.take(HYPOTHESES_REFINED).joinToString(" | ") {
                    "%.3f %s".format(Locale.US, it.first, it.second.toFrame())
                }))
        return found.map { it.second }
    }

    // ---- the polygon as data -------------------------------------------

    private class Edges(xy: FloatArray) {
        /**
         * Edge i runs from corner i to corner i+1, and the last edge wraps back to corner 0.
         */
        val n = xy.size / 2
        val ax = DoubleArray(n); val ay = DoubleArray(n)
        val ux = DoubleArray(n); val uy = DoubleArray(n)
        val len = DoubleArray(n)
        val nx = DoubleArray(n); val ny = DoubleArray(n)
        val deg = DoubleArray(n)

        init {
            for (i in 0 until n) {
                val j = (i + 1) % n
                ax[i] = xy[2 * i].toDouble(); ay[i] = xy[2 * i + 1].toDouble()
                val dx = xy[2 * j] - ax[i]; val dy = xy[2 * j + 1] - ay[i]
                len[i] = Math.hypot(dx, dy)
                val l = len[i]
                // A zero-length edge gets a unit x direction to avoid dividing by zero. assign and
                // hypotheses skip such edges by their length.
                ux[i] = if (l > 1e-9) dx / l else 1.0
                uy[i] = if (l > 1e-9) dy / l else 0.0
                // The normal is the edge direction turned +90 degrees, so lineResidual is positive
                // to the left of the edge.
                nx[i] = -uy[i]; ny[i] = ux[i]
                // Edge direction as an undirected line angle in [0, 180).
                deg[i] = fold180(Math.toDegrees(atan2(uy[i], ux[i])))
            }
        }

        /** Signed distance of a world point from an edge's carrier line. */
        fun lineResidual(x: Double, y: Double, k: Int) =
            (x - ax[k]) * nx[k] + (y - ay[k]) * ny[k]

        /** Along-edge coordinate. */
        fun along(x: Double, y: Double, k: Int) =
            (x - ax[k]) * ux[k] + (y - ay[k]) * uy[k]

        /** How far the pair's ends run past either end of edge k. */
        fun overhang(x1: Double, y1: Double, x2: Double, y2: Double,
            k: Int): Double {
            // For an edge of length 2 with ends along it at -0.1 and 2.3, the overhang is 0.1 +
            // 0.3 = 0.4.
            val a1 = along(x1, y1, k); val a2 = along(x2, y2, k)
            return maxOf(0.0, -minOf(a1, a2)) + maxOf(0.0, maxOf(a1, a2) - len[k])
        }

        /** Squared line residuals of both ends plus the squared overhang. */
        fun pairCost(x1: Double, y1: Double, x2: Double, y2: Double, k: Int): Double {
            val r1 = lineResidual(x1, y1, k); val r2 = lineResidual(x2, y2, k)
            val past = overhang(x1, y1, x2, y2, k)
            return r1 * r1 + r2 * r2 + past * past
        }

        /**
         * Picks the edge with the lowest pairCost. Ties keep the lower index, and the result is -1
         * when every edge is shorter than 1e-6.
         */
        fun assign(x1: Double, y1: Double, x2: Double, y2: Double): Int {
            var best = -1; var bc = Double.MAX_VALUE
            for (k in 0 until n) {
                if (len[k] < 1e-6) continue
                val c = pairCost(x1, y1, x2, y2, k)
                if (c < bc) { bc = c; best = k }
            }
            return best
        }

        /** Length-weighted edge axis, averaged on a fourfold circle so it
         *  is found modulo 90 degrees. */
        fun axisDeg(): Double {
            // Angles are multiplied by 4 so that directions 90 degrees apart coincide, for example
            // 0 and 90 both map to 0 mod 360. Dividing by 4 returns an angle in (-45, 45].
            var sx = 0.0; var sy = 0.0
            for (k in 0 until n) {
                val a = Math.toRadians(deg[k] * 4)
                sx += len[k] * cos(a); sy += len[k] * sin(a)
            }
            // Sums that cancel exactly give no axis, and 0 is returned.
            if (sx == 0.0 && sy == 0.0) return 0.0
            return Math.toDegrees(atan2(sy, sx)) / 4
        }

        /** Unsigned turn between two edges, in degrees. */
        fun between(i: Int, j: Int) = fold90(deg[i] - deg[j])
    }

    // ---- the pairs as data ---------------------------------------------

    private class Points(pairs: List<Pair>, use: (Int) -> Boolean) {
        /**
         * Lists the caller indices of the pairs kept, in list order. Position i in this list owns
         * ends 2i and 2i+1.
         */
        val fitted = pairs.indices.filter { pairs[it].fit && use(it) }
        val np = fitted.size
        val m = 2 * np
        val x = DoubleArray(m); val y = DoubleArray(m)
        val cx: Double; val cy: Double

        init {
            fitted.forEachIndexed { i, p ->
                x[2 * i] = pairs[p].x1.toDouble(); y[2 * i] = pairs[p].y1.toDouble()
                x[2 * i + 1] = pairs[p].x2.toDouble(); y[2 * i + 1] = pairs[p].y2.toDouble()
            }
            var sx = 0.0; var sy = 0.0
            for (i in 0 until m) { sx += x[i]; sy += y[i] }
            // Centroid of all ends, or the origin when no pair is kept.
            cx = if (m > 0) sx / m else 0.0
            cy = if (m > 0) sy / m else 0.0
        }

        /**
         * Direction of pair k as a line angle in [0, 180).
         */
        fun pairDeg(k: Int) = fold180(Math.toDegrees(atan2(
            y[2 * k + 1] - y[2 * k], x[2 * k + 1] - x[2 * k])))
        fun pairLen(k: Int) = Math.hypot(x[2 * k + 1] - x[2 * k], y[2 * k + 1] - y[2 * k])

        /**
         * Uses the same fourfold average as Edges.axisDeg, weighted by pair length.
         */
        fun axisDeg(): Double {
            var sx = 0.0; var sy = 0.0
            for (k in 0 until np) {
                val a = Math.toRadians(pairDeg(k) * 4)
                val l = pairLen(k)
                sx += l * cos(a); sy += l * sin(a)
            }
            if (sx == 0.0 && sy == 0.0) return 0.0
            return Math.toDegrees(atan2(sy, sx)) / 4
        }
    }

    /**
     * Maps p to R(theta)·p + (tx, ty).
     */
    private class Rigid(val theta: Double, val tx: Double, val ty: Double) {
        val c = cos(theta); val s = sin(theta)
        fun x(px: Double, py: Double) = c * px - s * py + tx
        fun y(px: Double, py: Double) = s * px + c * py + ty

        /** this, then [next]. */
        fun then(next: Rigid) = Rigid(
            theta + next.theta,
            next.c * tx - next.s * ty + next.tx,
            next.s * tx + next.c * ty + next.ty)

        /**
         * Converts to the single-precision frame used in Result.
         */
        fun toFrame() = TapSketch.Frame(theta.toFloat(), tx.toFloat(), ty.toFloat())

        companion object {
            val IDENTITY = Rigid(0.0, 0.0, 0.0)

            /** Rotate by theta about (cx,cy), then translate by (dx,dy). */
            fun about(theta: Double, cx: Double, cy: Double,
                dx: Double, dy: Double): Rigid {
                // The translation is chosen so that (cx, cy) maps to itself before (dx, dy) is
                // added.
                val c = cos(theta); val s = sin(theta)
                return Rigid(theta, cx - (c * cx - s * cy) + dx,
                    cy - (s * cx + c * cy) + dy)
            }
        }
    }

    // ---- angle folding -------------------------------------------------

    private fun fold180(d: Double): Double {
        // Folds any angle into [0, 180), so -30 becomes 150.
        var r = d % 180; if (r < 0) r += 180; return r
    }

    private fun fold90(d: Double): Double {
        // Gives the unsigned angle between two lines in 0..90, so 170 becomes 10.
        val a = abs(fold180(d)); return minOf(a, 180 - a)
    }
}
