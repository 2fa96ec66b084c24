package com.solnovo.arcapture

import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Lays a tapped stretch of corners onto the rest of the room.
 *
 * The walls outside the stretch give the room's base axis; the stretch is kept
 * rigid and tried at each turn that squares it with that axis, and for each
 * turn every choice of which axis each joining wall pins. The cheapest
 * placement that neither collapses a joining wall, makes a spike nor crosses
 * the outline wins.
 */
object ChainPlacement {

    /**
     * A corner as this engine needs it. [aligned] separates the floor you
     * measured from the floor it guessed.
     */
    class Corner(
        val x: Float,
        val y: Float,
        val aligned: Boolean,
        val camX: Float = Float.NaN,
        val camY: Float = Float.NaN,
        /** Where the phone stood at arrival, and where it stood leaving. */
        val camInX: Float = camX,
        val camInY: Float = camY,
        val camOutX: Float = camX,
        val camOutY: Float = camY
    ) {
        /** True when the arrival position differs from the corner's camera position. */
        internal val bracketedIn: Boolean
            get() = !same(camInX, camX) || !same(camInY, camY)

        /** True when the leaving position differs from the corner's camera position. */
        internal val bracketedOut: Boolean
            get() = !same(camOutX, camX) || !same(camOutY, camY)

        /**
         * NaN never equals itself, so two NaNs count as the same here; otherwise a corner with no
         * phone position would read as bracketed.
         */
        private fun same(a: Float, b: Float): Boolean =
            a == b || (a.isNaN() && b.isNaN())
    }

    /**
     * @property frame placing the shape's axes on the room.
     * @property residualM the leftover stretch, in metres.
     * @property bracketed joins also witnessed by phone positions.
     */
    class Result(
        val frame: TapSketch.Frame,
        val residualM: Float,
        val turnDeg: Float,
        val joins: Int,
        val bracketed: Int = 0
    ) {
        fun line(): String {
            val base = String.format(
                Locale.US, "%s, leftover %.2f m, %d joining wall(s), turn %.0f deg",
                frame, residualM, joins, turnDeg
            )
            val cam = if (bracketed > 0)
                String.format(Locale.US, ", phone witnessed across %d join(s) by the loss bracket", bracketed)
            else ""
            return base + cam
        }
    }

    /** Price of the joining walls' length, added to the leftover when both ends are joined. */
    const val JOIN_LENGTH_WEIGHT = 0.02f

    /** Costs this close are a tie, broken by how far the stretch moves. */
    const val TIE_M = 0.01f

    /** A joining wall shorter than this after placement has collapsed. */
    const val MIN_JOIN_M = 0.30f

    /** Walls shorter than this give no direction. */
    const val MIN_WALL_M = 0.15f

    /** Weight of the wall that closes the lap. */
    const val CLOSING_EDGE_WEIGHT = 0.25f

    /** Weight of a join proposed by phone positions. */
    const val CAMERA_WEIGHT = 0.01f

    /** Corners closer than this on both axes count as the same corner. */
    const val SAME_CORNER_M = 0.30f

    /** A corner sharper than this is a spike. */
    const val MIN_INTERIOR_DEG = 25f

    /** A corner flatter than this folds back on itself. */
    const val MAX_INTERIOR_DEG = 170f

    /** With two joins, a best leftover beyond this leaves the stretch where it was. */
    const val MAX_LEFTOVER_M = 0.30f

    /** Weight pulling the stretch toward staying where it is. */
    const val STAY_WEIGHT = 0.0001f

    private const val HALF_PI = 1.5707964f
    private const val PI_F = 3.1415927f

    /**
     * Places the [count] corners of [ring] from [start] on the rest of the
     * ring, or returns null when there is nothing to place them against or no
     * acceptable placement.
     */
    fun place(
        ring: List<Corner>,
        start: Int,
        count: Int,
        lapComplete: Boolean = true,
        trace: ((String) -> Unit)? = null,
        houseAxis: Float = Float.NaN
    ): Result? {
        val n = ring.size
        // count must leave at least one corner outside the stretch, or there is nothing to place
        // it against.
        if (n < 3 || count < 1 || count >= n || start !in 0 until n) return null

        val inBase = BooleanArray(n)
        // The stretch may wrap past the end of the ring, e.g. start 5, count 3, n 6 marks 5, 0 and
        // 1.
        for (i in 0 until count) inBase[(start + i) % n] = true
        val last = (start + count - 1) % n

        // The room's axis, from its aligned walls outside the stretch, as a
        // four-fold circular mean weighted by length.
        var baseWalls = 0
        var baseSin = 0.0
        var baseCos = 0.0
        for (i in 0 until n) {
            val j = (i + 1) % n
            if (inBase[i] || inBase[j] || !ring[i].aligned || !ring[j].aligned) continue
            // Wall n-1 to 0 closes the lap. It is not a real wall until the lap is complete, and
            // even then it counts a quarter.
            val closing = i == n - 1
            if (closing && !lapComplete) continue
            val dx = ring[j].x - ring[i].x
            val dy = ring[j].y - ring[i].y
            val len = sqrt(dx * dx + dy * dy)
            if (len < MIN_WALL_M) continue
            val w = (len * (if (closing) CLOSING_EDGE_WEIGHT else 1f)).toDouble()
            // Times four, walls 90 degrees apart land on the same angle, so x and y walls agree. A
            // wall at 90 degrees gives 360, the same as 0. Dividing the mean by four gives an axis
            // in -45..45 degrees.
            val a4 = atan2(dy.toDouble(), dx.toDouble()) * 4.0
            baseSin += sin(a4) * w
            baseCos += w * cos(a4)
            baseWalls++
        }
        if (baseWalls == 0 && houseAxis.isNaN()) {
            trace?.invoke("no base wall")
            return null
        }
        var axis = houseAxis
        // houseAxis is used only when fewer than two base walls are found. A single base wall then
        // yields to it.
        if (baseWalls >= 2 || houseAxis.isNaN()) {
            axis = (atan2(baseSin, baseCos) / 4.0).toFloat()
        }

        // The stretch's own axis, the same way.
        var stretchWalls = 0
        var stretchSin = 0.0
        var stretchCos = 0.0
        // A stretch of count corners has count-1 walls inside it. With one corner there are none,
        // so only turn 0 is tried.
        for (k in 0 until count - 1) {
            val i = (start + k) % n
            val j = (i + 1) % n
            val dx = ring[j].x - ring[i].x
            val dy = ring[j].y - ring[i].y
            val len = sqrt(dx * dx + dy * dy)
            if (len < MIN_WALL_M) continue
            val a4 = atan2(dy.toDouble(), dx.toDouble()) * 4.0
            val w = len.toDouble()
            stretchSin += sin(a4) * w
            stretchCos += w * cos(a4)
            stretchWalls++
        }
        val turns = if (stretchWalls == 0) {
            floatArrayOf(0f)
        } else {
            val t = axis - (atan2(stretchSin, stretchCos) / 4.0).toFloat()
            // The stretch's axis is only known to within 90 degrees, so all four quarter turns
            // that square it are tried.
            floatArrayOf(t, t + HALF_PI, PI_F + t, t - HALF_PI)
        }

        class Join(val fixed: Int, val chain: Int, val closing: Boolean, val atStart: Boolean) {
            val weight = if (closing) CLOSING_EDGE_WEIGHT else 1f
        }

        fun earlier(join: Join): Int = if (join.atStart) join.fixed else join.chain
        fun later(join: Join): Int = if (join.atStart) join.chain else join.fixed

        val joins = ArrayList<Join>(2)
        val before = (start - 1 + n) % n
        // When before is n-1, this join runs along the closing wall, so it needs a complete lap.
        if (!inBase[before] && ring[before].aligned && (before != n - 1 || lapComplete)) {
            joins.add(Join(before, start, before == n - 1, true))
        }
        val after = (last + 1) % n
        // When the stretch holds all but one corner, before and after are the same corner. It is
        // joined only once.
        if (!inBase[after] && ring[after].aligned && after != before && (last != n - 1 || lapComplete)) {
            joins.add(Join(after, last, last == n - 1, false))
        }
        if (joins.isEmpty()) {
            trace?.invoke("no joining wall")
            return null
        }
        // On an open lap a single join is allowed. Its free axis is then held by the stay pull and
        // phone positions.
        if (joins.size < 2 && lapComplete) {
            trace?.invoke("one joining wall on a closed room - a turn cannot be told from one, so the stretch is left where it was")
            return null
        }
        trace?.invoke(String.format(
            Locale.US, "base axis %.1f deg, %d base wall(s), %d joining wall(s), turns %s",
            Math.toDegrees(axis.toDouble()), baseWalls, joins.size,
            turns.joinToString { String.format(Locale.US, "%.0f", Math.toDegrees(it.toDouble())) }
        ))

        // Corners the outline checks are run on: the stretch and every aligned corner.
        val tested = (0 until n).filter { inBase[it] || ring[it].aligned }

        // Everything below works in the room's frame, with its axis along x.
        val back = (-axis).toDouble()
        val c = cos(back).toFloat()
        val s = sin(back).toFloat()
        val rx = FloatArray(n)
        val ry = FloatArray(n)
        for (i in 0 until n) {
            rx[i] = ring[i].x * c - ring[i].y * s
            ry[i] = ring[i].x * s + ring[i].y * c
        }
        val hasCamIn = BooleanArray(n)
        for (i in 0 until n) hasCamIn[i] = !ring[i].camInX.isNaN() && !ring[i].camInY.isNaN()
        val hasCamOut = BooleanArray(n)
        for (i in 0 until n) hasCamOut[i] = !ring[i].camOutX.isNaN() && !ring[i].camOutY.isNaN()
        val inX = FloatArray(n)
        val inY = FloatArray(n)
        val outX = FloatArray(n)
        val outY = FloatArray(n)
        for (i in 0 until n) {
            if (hasCamIn[i]) {
                inX[i] = ring[i].camInX * c - ring[i].camInY * s
                inY[i] = ring[i].camInX * s + ring[i].camInY * c
            }
            if (hasCamOut[i]) {
                outX[i] = ring[i].camOutX * c - ring[i].camOutY * s
                outY[i] = ring[i].camOutX * s + ring[i].camOutY * c
            }
        }

        // A join the phone walked across: it left the earlier corner and arrived at the later one.
        fun camWitnessed(join: Join): Boolean =
            !join.closing && hasCamOut[earlier(join)] && hasCamIn[later(join)]

        // Counted only when at least one end has a distinct arrival or leaving position, not just
        // its camera point.
        val bracketed = joins.count {
            camWitnessed(it) && (ring[earlier(it)].bracketedOut || ring[later(it)].bracketedIn)
        }

        var sumX = 0f
        var sumY = 0f
        for (k in 0 until count) {
            val i = (start + k) % n
            sumX += rx[i]
            sumY += ry[i]
        }
        val midX = sumX / count
        val midY = sumY / count

        // Each bit of a combo says which axis that join pins: 0 for y, 1 for x.
        val combos = 1 shl joins.size
        val turnedX = FloatArray(n)
        val turnedY = FloatArray(n)
        var bestCost = Float.MAX_VALUE
        var result: Result? = null
        var bestStay = Float.MAX_VALUE
        for (turn in turns) {
            val turnD = turn.toDouble()
            val tc = cos(turnD).toFloat()
            val ts = sin(turnD).toFloat()
            for (k in 0 until count) {
                val i = (start + k) % n
                turnedX[i] = rx[i] * tc - ry[i] * ts
                turnedY[i] = rx[i] * ts + ry[i] * tc
            }
            // The shift that keeps the stretch's centre where it was.
            val stayX = midX - (tc * midX - ts * midY)
            val stayY = midY - (ts * midX + tc * midY)
            for (combo in 0 until combos) {
                // Starting the weights at STAY_WEIGHT keeps wX and wY above zero. An axis no join
                // pins then follows the stay shift and any phone pull.
                var numX = stayX * STAY_WEIGHT
                var numY = stayY * STAY_WEIGHT
                var wX = STAY_WEIGHT
                var wY = STAY_WEIGHT
                joins.forEachIndexed { k, join ->
                    if ((combo shr k and 1) == 0) {
                        wY += join.weight
                        numY += join.weight * (ry[join.fixed] - turnedY[join.chain])
                    } else {
                        wX += join.weight
                        numX += join.weight * (rx[join.fixed] - turnedX[join.chain])
                    }
                    if (camWitnessed(join)) {
                        val chain = join.chain
                        val fixed = join.fixed
                        // At the start the chain corner is the later one, so its arrival position
                        // is used and the fixed corner's leaving position. At the end it is the
                        // other way round.
                        val camChainX = if (join.atStart) inX[chain] else outX[chain]
                        val camChainY = if (join.atStart) inY[chain] else outY[chain]
                        val camFixedX = if (join.atStart) outX[fixed] else inX[fixed]
                        val camFixedY = if (join.atStart) outY[fixed] else inY[fixed]
                        // A join the phone walked pulls on both axes toward making the two
                        // positions meet. The weight is small, so it mostly steers an axis no join
                        // pins.
                        wX += CAMERA_WEIGHT
                        numX += (camFixedX - (tc * camChainX - ts * camChainY)) * CAMERA_WEIGHT
                        wY += CAMERA_WEIGHT
                        numY += (camFixedY - (camChainX * ts + camChainY * tc)) * CAMERA_WEIGHT
                    }
                }
                val tx = numX / wX
                val ty = numY / wY

                // Leftover measures pinned axes only, as a weighted RMS. Two y joins asking 0.4
                // and 0.6 settle near 0.5 and leave 0.1. A y join with an x join leaves about
                // zero.
                var squares = 0f
                var weights = 0f
                joins.forEachIndexed { k, join ->
                    val d = if ((combo shr k and 1) == 0) {
                        turnedY[join.chain] + ty - ry[join.fixed]
                    } else {
                        turnedX[join.chain] + tx - rx[join.fixed]
                    }
                    squares += join.weight * d * d
                    weights += join.weight
                }
                val leftover = sqrt(squares / weights)
                val moveX = tx - stayX
                val moveY = ty - stayY
                val stay = sqrt(moveX * moveX + moveY * moveY)
                // Two joins are charged their full placed length, 0.02 per metre. Walls of 2 and 3
                // m add 0.1, favouring the tighter fit.
                val joinLen = if (joins.size == 2) {
                    var sum = 0f
                    for (join in joins) {
                        val ex = turnedX[join.chain] + tx - rx[join.fixed]
                        val ey = turnedY[join.chain] + ty - ry[join.fixed]
                        sum += sqrt(ex * ex + ey * ey)
                    }
                    sum
                } else 0f
                val cost = leftover + JOIN_LENGTH_WEIGHT * joinLen
                val line = String.format(
                    Locale.US, "turn %.0f combo %d: t (%.2f, %.2f) leftover %.2f joins %.2f m stay %.2f",
                    Math.toDegrees(turnD), combo, tx, ty, leftover, joinLen, stay
                )
                // Costs within TIE_M are a tie, and the smaller movement wins. Checks run only for
                // a candidate that would win, so a rejected one never becomes the best.
                if (cost > bestCost + TIE_M) {
                    trace?.invoke("$line: worse")
                } else if (abs(cost - bestCost) <= TIE_M && stay >= bestStay) {
                    trace?.invoke("$line: tie, further")
                } else {
                    val placedX = FloatArray(n)
                    val placedY = FloatArray(n)
                    for (i in 0 until n) {
                        if (inBase[i]) {
                            placedX[i] = turnedX[i] + tx
                            placedY[i] = turnedY[i] + ty
                        } else {
                            placedX[i] = rx[i]
                            placedY[i] = ry[i]
                        }
                    }
                    var collapsed = false
                    for (join in joins) {
                        // The closing wall may be short, so it is not tested for collapse.
                        if (join.closing) continue
                        val dx = placedX[join.fixed] - placedX[join.chain]
                        val dy = placedY[join.fixed] - placedY[join.chain]
                        if (sqrt(dx * dx + dy * dy) < MIN_JOIN_M) collapsed = true
                    }
                    if (collapsed) {
                        trace?.invoke("$line: a joining wall collapsed")
                        continue
                    }
                    var spike: String? = null
                    for (join in joins) {
                        val fixed = join.fixed
                        val chain = join.chain
                        // The fixed corner's other neighbour is taken among tested corners,
                        // skipping guessed ones. The chain corner's is inside the stretch, and a
                        // one-corner stretch has none.
                        val fixedNeighbour =
                            if (join.atStart) testedBefore(tested, fixed) else testedAfter(tested, fixed)
                        val chainNeighbour = when {
                            count < 2 -> -1
                            join.atStart -> (start + 1) % n
                            else -> (last - 1 + n) % n
                        }
                        // A later join overwrites the message, but any spike rejects the
                        // candidate.
                        if (fixedNeighbour >= 0 && spikeAt(placedX, placedY, fixed, fixedNeighbour, chain)) {
                            spike = "spike at base corner $fixed"
                        }
                        if (chainNeighbour >= 0 && spikeAt(placedX, placedY, chain, chainNeighbour, fixed)) {
                            spike = "spike at stretch corner $chain"
                        }
                    }
                    if (spike != null) {
                        trace?.invoke("$line: $spike")
                        continue
                    }
                    val outlineX = FloatArray(tested.size)
                    val outlineY = FloatArray(tested.size)
                    val moving = BooleanArray(tested.size)
                    tested.forEachIndexed { k, i ->
                        outlineX[k] = placedX[i]
                        outlineY[k] = placedY[i]
                        val next = tested[(k + 1) % tested.size]
                        // Only edges touching the stretch change, so only pairs involving one of
                        // them need testing.
                        moving[k] = inBase[i] || inBase[next]
                    }
                    val crossing = crossingProblem(outlineX, outlineY, moving, lapComplete)
                    if (crossing != null) {
                        trace?.invoke("$line: $crossing")
                        continue
                    }
                    trace?.invoke("$line: best so far; stretch at " +
                        (0 until count).joinToString { k ->
                            val i = (start + k) % n
                            String.format(Locale.US, "(%.2f, %.2f)", placedX[i], placedY[i])
                        } + " joins " +
                        joins.joinToString {
                            String.format(Locale.US, "%d(%.2f, %.2f)", it.fixed, placedX[it.fixed], placedY[it.fixed])
                        })
                    // The shift back in world coordinates.
                    val axisD = axis.toDouble()
                    val axisCos = cos(axisD).toFloat()
                    val axisSin = sin(axisD).toFloat()
                    result = Result(
                        TapSketch.Frame(turn, axisCos * tx - axisSin * ty, axisSin * tx + axisCos * ty),
                        leftover, Math.toDegrees(turnD).toFloat(), joins.size, bracketed
                    )
                    bestCost = cost
                    bestStay = stay
                }
            }
        }
        val best = result
        // One join leaves about zero leftover by construction. Only two joins can disagree enough
        // to trip this.
        if (best != null && best.joins >= 2 && best.residualM > MAX_LEFTOVER_M) {
            trace?.invoke(String.format(
                Locale.US,
                "best leftover %.2f m is past %.2f m - no turn lays this stretch on the room; left where it was",
                best.residualM, MAX_LEFTOVER_M
            ))
            return null
        }
        return best
    }

    private fun testedBefore(tested: List<Int>, k: Int): Int {
        val at = tested.indexOf(k)
        if (at < 0) return -1
        return tested[(at - 1 + tested.size) % tested.size]
    }

    private fun testedAfter(tested: List<Int>, k: Int): Int {
        val at = tested.indexOf(k)
        if (at < 0) return -1
        return tested[(at + 1) % tested.size]
    }

    /** Whether the corner [at] between [a] and [b] is too sharp or too flat. */
    private fun spikeAt(x: FloatArray, y: FloatArray, at: Int, a: Int, b: Int): Boolean {
        val ax = x[a] - x[at]
        val ay = y[a] - y[at]
        val bx = x[b] - x[at]
        val by = y[b] - y[at]
        val lenA = sqrt(ax * ax + ay * ay)
        val lenB = sqrt(bx * bx + by * by)
        // Legs shorter than MIN_JOIN_M give no trustworthy angle, so no spike is reported.
        if (lenA < MIN_JOIN_M || lenB < MIN_JOIN_M) return false
        val cosAngle = (ax * bx + ay * by) / (lenA * lenB)
        // Below 25 degrees the cosine is above about 0.906. Beyond 170 degrees it is below about
        // -0.985.
        return cosAngle > cos(Math.toRadians(MIN_INTERIOR_DEG.toDouble())).toFloat() ||
            cosAngle < cos(Math.toRadians(MAX_INTERIOR_DEG.toDouble())).toFloat()
    }

    /**
     * Describes the first pair of edges that meet, where at least one of them
     * is [moving], or returns null when the outline is clean.
     */
    internal fun crossingProblem(
        x: FloatArray,
        y: FloatArray,
        moving: BooleanArray,
        closed: Boolean = true
    ): String? {
        val n = x.size
        // Non-null here, so an outline this small is rejected rather than passed.
        if (n < 3) return "fewer than three corners"

        // A square test, 0.30 m on each axis, not a distance.
        fun same(i: Int, j: Int): Boolean =
            abs(x[i] - x[j]) < SAME_CORNER_M && abs(y[i] - y[j]) < SAME_CORNER_M

        fun tiny(i: Int): Boolean = same(i, (i + 1) % n)

        val edges = if (closed) n else n - 1
        for (i in 0 until edges) {
            // Edges shorter than SAME_CORNER_M on both axes are skipped, because their ends count
            // as one corner.
            if (tiny(i)) continue
            val iEnd = (i + 1) % n
            for (j in i + 1 until edges) {
                if (!(moving[i] || moving[j]) || tiny(j)) continue
                val jEnd = (j + 1) % n
                // Neighbouring edges sharing a corner are not a crossing.
                if (same(iEnd, j) || same(jEnd, i)) continue
                if (segmentsMeet(x[i], y[i], x[iEnd], y[iEnd], x[j], y[j], x[jEnd], y[jEnd])) {
                    return String.format(
                        Locale.US,
                        "edges %d (%.2f,%.2f)-(%.2f,%.2f) and %d (%.2f,%.2f)-(%.2f,%.2f) meet",
                        i, x[i], y[i], x[iEnd], y[iEnd], j, x[j], y[j], x[jEnd], y[jEnd]
                    )
                }
            }
        }
        return null
    }

    internal fun isSimple(x: FloatArray, y: FloatArray, closed: Boolean = true): Boolean =
        crossingProblem(x, y, BooleanArray(x.size) { true }, closed) == null

    private fun segmentsMeet(
        ax: Float, ay: Float, bx: Float, by: Float,
        cx: Float, cy: Float, dx: Float, dy: Float
    ): Boolean {
        val o1 = orient(ax, ay, bx, by, cx, cy)
        val o2 = orient(ax, ay, bx, by, dx, dy)
        val o3 = orient(cx, cy, dx, dy, ax, ay)
        val o4 = orient(cx, cy, dx, dy, bx, by)
        if (abs(o1) < 1e-6f && abs(o2) < 1e-6f) {
            // Collinear: they meet where their extents overlap.
            return max(min(ax, bx), min(cx, dx)) <= min(max(ax, bx), max(cx, dx)) + 1e-6f &&
                max(min(ay, by), min(cy, dy)) <= min(max(ay, by), max(cy, dy)) + 1e-6f
        }
        // Zero counts as meeting, so edges that only touch are reported.
        return o1 * o2 <= 0f && o3 * o4 <= 0f
    }

    private fun orient(ax: Float, ay: Float, bx: Float, by: Float, cx: Float, cy: Float): Float =
        (bx - ax) * (cy - ay) - (by - ay) * (cx - ax)
}
