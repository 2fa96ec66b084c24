package com.solnovo.arcapture

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Joins two already-placed rooms at a shared opening.
 */
object RoomAnchor {
    /** One opening on one wall, in the sketch plane, metres. */
    class Side(
        val x1: Float, val y1: Float, val x2: Float, val y2: Float,
        /** Along-wall distance from (x1, y1) to the opening's first jamb, m. */
        val fromM: Float,
        /** Width of the opening along the wall, m. */
        val widthM: Float,
        /** A point inside the room, used to tell which way is inward. */
        val cx: Float, val cy: Float,
        /** The jamb at [fromM] was inferred, not seen. */
        val lowEstimated: Boolean = false,
        /** The jamb at [fromM] + [widthM] was inferred, not seen. */
        val highEstimated: Boolean = false
    ) {
        /** At least one jamb is a guess. */
        val estimated: Boolean get() = lowEstimated || highEstimated

        /** A copy whose single inferred jamb is moved so the opening takes
         *  [other]'s width, keeping the seen jamb where it is. Unchanged when
         *  [other] has an inferred jamb, or when this side has none or both. */
        fun reconciledWith(other: Side): Side {
            if (!estimated || other.estimated || lowEstimated == highEstimated) return this
            // With only the low jamb inferred, the seen high jamb at fromM + widthM stays put.
            // Example: fromM 1.0, widthM 0.8, other width 0.9 gives newFrom 0.9, with the high
            // jamb still at 1.8.
            val newFrom = if (lowEstimated) fromM + widthM - other.widthM else fromM
            // The copy carries no estimate flags, so it counts as fully seen from here on.
            return Side(x1, y1, x2, y2, newFrom, other.widthM, cx, cy)
        }
        val edgeLengthM: Float get() = sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1))

        /** The opening's centre, sketch metres. */
        fun midpoint(): TapSketch.Point {
            val len = edgeLengthM
            // A degenerate wall falls back to its first end.
            if (len <= 1e-6f) return TapSketch.Point(x1, y1, 0f)
            val along = fromM + widthM / 2f
            return TapSketch.Point(x1 + (x2 - x1) / len * along, y1 + (y2 - y1) / len * along, 0f)
        }

        /** Unit normal pointing into the room this wall belongs to (towards
          * ([cx], [cy]) from the opening's centre). */
        fun inwardNormal(): Pair<Float, Float> {
            val len = edgeLengthM
            // A degenerate wall gets a zero normal; callers treat (0, 0) as having no direction.
            if (len <= 1e-6f) return 0f to 0f
            var nx = -((y2 - y1) / len); var ny = (x2 - x1) / len
            val mid = midpoint()
            if ((cx - mid.x) * nx + (cy - mid.y) * ny < 0f) { nx = -nx; ny = -ny }
            return nx to ny
        }

        fun heading(): Float = atan2(y2 - y1, x2 - x1)
    }

    /**
     * why holds the reason only when move is null; ok depends on move alone.
     */
    class Result(val move: TapSketch.Frame?, val why: String?, val widthGapM: Float) {
        val ok get() = move != null
    }

    private const val HALF_PI = PI / 2

    /** Largest along-wall gap between wall ends still taken as one continuing wall. */
    const val CONTINUE_GAP_M = 0.3f

    /**
     * How far the opening walls may pass each other after sharedWall shifts the room.
     */
    const val DOORWAY_SLACK_M = 0.15f

    /** How far two opening widths may differ and still be the same opening. */
    const val WIDTH_TOLERANCE_M = 0.15f

    /** The two walls' inward normals must point at least this much against each other. */
    const val FACING_MIN = 0.5f

    /** Too short to aim anything from. */
    const val MIN_WALL_M = 0.6f

    /** Largest slide along the wall that [alongWall] will make. */
    const val MAX_ALONG_M = 0.15f

    /** Range of across-wall distances at which two faces count as one shared wall. */
    const val MIN_SHARED_GAP_M = -0.2f
    const val MAX_SHARED_GAP_M = 0.45f

    /** Least overlap along the wall for two faces to count as shared. */
    const val MIN_SHARED_M = 1.0f

    /** Smaller corrections than this are not applied. */
    const val MIN_SLIDE_M = 0.03f

    /**
     * @param quarterTurns round the moving room's rotation to the nearest
     *        quarter turn before placing it.
     */
    fun fit(hostSide: Side, movingSide: Side, quarterTurns: Boolean = false): Result {
        // Computed before any check, so every Result carries the width difference.
        val gap = abs(hostSide.widthM - movingSide.widthM)
        if (hostSide.edgeLengthM < MIN_WALL_M || movingSide.edgeLengthM < MIN_WALL_M) {
            return Result(null, "that wall is too short to line the rooms up on", gap)
        }
        // Widths are only compared when both openings were fully seen.
        if (gap > WIDTH_TOLERANCE_M && !hostSide.estimated && !movingSide.estimated) {
            return Result(null,
                "those two are ${TapSketch.metres(gap)} different in width" +
                    " – they are not the same opening", gap)
        }
        // Both calls read the original sides, so a side is resized only to a partner whose jambs
        // were both seen.
        val host = hostSide.reconciledWith(movingSide)
        val moving = movingSide.reconciledWith(hostSide)
        val (hnx, hny) = host.inwardNormal()
        val (mnx, mny) = moving.inwardNormal()
        val hh = host.heading(); val mh = moving.heading()

        // Two orientations are considered; keep the one whose rotated inward
        // normal points most directly against the host's.
        val facing = floatArrayOf(PI.toFloat() + hh - mh, hh - mh)

        // bestHeading starts null, so the first candidate is always taken whatever its dot.
        var bestCos = 0f; var bestHeading: Float? = null
        for (h in facing) {
            val c = cos(h.toDouble()).toFloat(); val s = sin(h.toDouble()).toFloat()
            val rx = mnx * c - mny * s; val ry = mnx * s + mny * c
            val dot = rx * hnx + ry * hny
            // The most negative dot wins, meaning the normals closest to opposite.
            if (bestHeading == null || dot < bestCos) { bestCos = dot; bestHeading = h }
        }
        if (bestHeading == null) return Result(null, "that wall has no direction", gap)
        val heading = if (quarterTurns) {
            (Math.round(bestHeading / HALF_PI) * HALF_PI).toFloat()
        } else bestHeading

        // Re-evaluate the alignment at the heading we actually use.
        var alignment = bestCos
        // Rounding can turn the normals away from opposite, so the facing test uses the rounded
        // heading.
        if (quarterTurns) {
            val c = cos(heading.toDouble()).toFloat(); val s = sin(heading.toDouble()).toFloat()
            val rx = mnx * c - mny * s; val ry = mnx * s + mny * c
            alignment = rx * hnx + ry * hny
        }

        // Needs a dot of -0.5 or lower, i.e. normals within 60° of opposite.
        if (alignment > -FACING_MIN) {
            return Result(null, "those two walls do not face each other", gap)
        }

        // Host opening centre, pushed 0.115m out of the host room.
        val hostMid = host.midpoint()
        // The host normal points inward, so subtracting it moves the target out of the host room.
        val ox = hostMid.x - hnx * 0.115f
        val oy = hostMid.y - hny * 0.115f

        val mMid = moving.midpoint()
        val c = cos(heading.toDouble()).toFloat(); val s = sin(heading.toDouble()).toFloat()
        // The offset is the target minus the moving centre rotated by heading, so rotating and
        // then offsetting puts that centre on (ox, oy).
        val rmx = mMid.x * c - mMid.y * s; val rmy = mMid.x * s + mMid.y * c
        return Result(TapSketch.Frame(heading, ox - rmx, oy - rmy), null, gap)
    }

    /**
     * Shifts [move] across the shared wall so that a host wall face and a
     * moving-room wall face that overlap well along it end up 0.115m apart.
     *
     * Returns the placement to use and the shift applied (0 when unchanged).
     */
    fun sharedWall(
        move: TapSketch.Frame,
        hostSide: Side, movingSide: Side,
        hostRing: FloatArray, movingRing: FloatArray
    ): Pair<TapSketch.Frame, Float> {
        val keep = Pair(move, 0f)

        val (nx, ny) = hostSide.inwardNormal()
        if (nx == 0f && ny == 0f) return keep
        // Rings are flat x, y pairs; a trailing odd value is ignored.
        val nh = hostRing.size / 2
        val nm = movingRing.size / 2
        if (nh < 3) return keep
        if (nm < 3) return keep

        val hx = FloatArray(nh) { hostRing[it * 2] }
        val hy = FloatArray(nh) { hostRing[it * 2 + 1] }

        // The moving ring as placed by [move].
        val mx = FloatArray(nm); val my = FloatArray(nm)
        for (i in 0 until nm) {
            val p = move.apply(TapSketch.Point(movingRing[i * 2], movingRing[i * 2 + 1], 0f))
            mx[i] = p.x; my[i] = p.y
        }

        val hostMidF = sharedWallFace(nx, ny, hostSide.x1, hostSide.y1, hostSide.x2, hostSide.y2)
        val movingA = move.apply(TapSketch.Point(movingSide.x1, movingSide.y1, 0f))
        val movingB = move.apply(TapSketch.Point(movingSide.x2, movingSide.y2, 0f))
        val moveMidF = sharedWallFace(nx, ny, movingA.x, movingA.y, movingB.x, movingB.y)
        // Positive when the moving opening wall lies further out of the host room than the host's
        // own opening wall.
        val leftGap = moveMidF.across - hostMidF.across
        val jamb = hostMidF.overlap(moveMidF)

        var bestS = Float.NaN
        // A pair of faces must overlap more than the openings' own walls do,
        // and by at least MIN_SHARED_M.
        var bestOverlap = max(jamb, MIN_SHARED_M)
        for (hf in sharedWallFaces(nx, ny, hx, hy, 1)) {
            for (mf in sharedWallFaces(nx, ny, mx, my, -1)) {
                val face = mf.across - hf.across
                if (face < MIN_SHARED_GAP_M || face > MAX_SHARED_GAP_M) continue
                val ov = hf.overlap(mf)
                if (ov > bestOverlap) { bestOverlap = ov; bestS = face }
            }
        }
        if (bestS.isNaN()) return keep

        // Sliding along the host's inward normal lowers every across value by shift, so the chosen
        // faces end 0.115m apart. Example: a face gap of 0.30 gives a shift of 0.185.
        val shift = bestS - 0.115f
        if (abs(shift) < MIN_SLIDE_M) return keep

        // The openings' own gap after the shift must stay within range.
        val residual = leftGap - shift
        // Below -DOORWAY_SLACK_M the opening walls would pass each other by more than the slack.
        if (residual < -DOORWAY_SLACK_M) return keep
        if (residual > 0.26500002f) return keep
        return Pair(move.then(TapSketch.Frame(0f, nx * shift, ny * shift)), shift)
    }

    private class Face(val across: Float, val from: Float, val to: Float) {
        fun overlap(o: Face) = min(to, o.to) - max(from, o.from)
    }

    /**
     * Position along the host wall, on the tangent (-ny, nx).
     */
    private fun sharedWallLong(nx: Float, ny: Float, x: Float, y: Float) = -x * ny + y * nx
    /**
     * Distance against the host's inward normal, so it grows going out of the host room.
     */
    private fun sharedWallCross(nx: Float, ny: Float, x: Float, y: Float) = -(x * nx + y * ny)

    private fun sharedWallFace(nx: Float, ny: Float,
                               ax: Float, ay: Float, bx: Float, by: Float): Face {
        val la = sharedWallLong(nx, ny, ax, ay)
        val lb = sharedWallLong(nx, ny, bx, by)
        // Across is averaged over both ends, since a face need not be exactly parallel.
        return Face(
            across = (sharedWallCross(nx, ny, ax, ay)
                    + sharedWallCross(nx, ny, bx, by)) / 2f,
            from = min(la, lb), to = max(la, lb))
    }

    /**
     * The faces of one ring whose outward normal, times [outward], lines up
     * with ([nx], [ny]). [outward] is +1 for the host and -1 for the moving room.
     */
    private fun sharedWallFaces(nx: Float, ny: Float, xs: FloatArray, ys: FloatArray,
                                outward: Int): List<Face> {
        val n = xs.size
        if (n < 3) return emptyList()
        // Signed area, to tell the ring's winding.
        var area = 0f
        for (i in 0 until n) {
            val j = (i + 1) % n
            area += xs[i] * ys[j] - xs[j] * ys[i]
        }
        val out = ArrayList<Face>(n)
        for (i in 0 until n) {
            val j = (i + 1) % n
            val dx = xs[j] - xs[i]; val dy = ys[j] - ys[i]
            val len = sqrt(dx * dx + dy * dy)
            if (len < MIN_WALL_M) continue
            // Paired with the flip below, (px, py) is the unit normal pointing into the ring for
            // either winding: left of each edge when the signed area is positive, right of it
            // otherwise.
            var px = dy / len; var py = dx / len
            if (area > 0f) px = -px else py = -py
            // Host faces (+1) must face the same way as the opening wall; moving faces (-1) must
            // face the opposite way, towards the host.
            if ((px * nx + py * ny) * outward < PARALLEL_COS) continue
            out += sharedWallFace(nx, ny, xs[i], ys[i], xs[j], ys[j])
        }
        return out
    }

    /**
     * About cos 3°, so a face must lie within roughly 3° of the tested direction.
     */
    private const val PARALLEL_COS = 0.9986f

    /**
     * Slides [move] along the shared wall so that a wall of the moving room
     * running across it lines up with a wall of one of the [others]: first a
     * facing wall 0.115m away that overlaps it, else a wall continuing it.
     *
     * Returns the placement to use and the slide applied (0 when unchanged).
     */
    fun alongWall(move: TapSketch.Frame, hostSide: Side,
                  movingRing: FloatArray, others: List<FloatArray>): Pair<TapSketch.Frame, Float> {
        val keep = Pair(move, 0f)
        val (nx, ny) = hostSide.inwardNormal()
        if (nx == 0f && ny == 0f) return keep
        // (tx, nx) is the tangent (-ny, nx) along the shared wall; it is passed on as (tx, ty).
        val tx = -ny
        val movingWalls = alongWallRing(move, tx, nx, movingRing, true)
        if (movingWalls.isEmpty()) return keep

        // Facing walls: pick the pair that overlaps most.
        var bestOver = MIN_SHARED_M
        var bestS = Float.NaN; var bix = 0f; var biy = 0f
        for (o in others) {
            for (hw in alongWallRing(move, tx, nx, o, false)) for (mw in movingWalls) {
                // Only walls facing each other, within about 3° of opposite.
                if (hw.nx * mw.nx + hw.ny * mw.ny > -PARALLEL_COS) continue
                // Ring normals point inward, so cross is how far the moving wall's midpoint lies
                // outside hw's room.
                val cross = -(((mw.x1 + mw.x2) / 2f - hw.x1) * hw.nx
                        + ((mw.y1 + mw.y2) / 2f - hw.y1) * hw.ny)
                if (cross < MIN_SHARED_GAP_M || cross > MAX_SHARED_GAP_M) continue
                val ux = -hw.ny; val uy = hw.nx
                val ax = hw.x1 * ux + hw.y1 * uy
                val bx = hw.x2 * ux + hw.y2 * uy
                val cx = mw.x1 * ux + mw.y1 * uy
                val dx = mw.x2 * ux + mw.y2 * uy
                val ov = min(max(ax, bx), max(cx, dx)) - max(min(ax, bx), min(cx, dx))
                // Sliding by cross - 0.115 along hw's normal leaves the two walls 0.115m apart.
                if (ov > bestOver) { bestOver = ov; bestS = cross - 0.115f; bix = hw.nx; biy = hw.ny }
            }
        }

        // Otherwise a wall facing the same way that the moving wall continues,
        // with the smallest gap between their ends.
        if (bestS.isNaN()) {
            var bestGap = CONTINUE_GAP_M
            for (o in others) {
                for (hw in alongWallRing(move, tx, nx, o, false)) for (mw in movingWalls) {
                    if (hw.nx * mw.nx + hw.ny * mw.ny < PARALLEL_COS) continue
                    // Only mw's first end is measured; sliding by -off puts that end on hw's line.
                    val off = (mw.x1 - hw.x1) * hw.nx + (mw.y1 - hw.y1) * hw.ny
                    if (abs(off) > MAX_ALONG_M) continue
                    val ux = -hw.ny; val uy = hw.nx
                    val ax = hw.x1 * ux + hw.y1 * uy
                    val bx = hw.x2 * ux + hw.y2 * uy
                    val cx = mw.x1 * ux + mw.y1 * uy
                    val dx = mw.x2 * ux + mw.y2 * uy
                    // Negative when the two walls overlap along their line.
                    val apart = max(min(ax, bx), min(cx, dx)) - min(max(ax, bx), max(cx, dx))
                    // On equal gaps the later pair replaces the earlier one.
                    if (apart > bestGap) continue
                    bestS = -off; bix = hw.nx; biy = hw.ny; bestGap = apart
                }
            }
        }

        // Facing slides can reach 0.335m (0.45 - 0.115), but only those up to MAX_ALONG_M are
        // applied.
        if (bestS.isNaN() || abs(bestS) < MIN_SLIDE_M || abs(bestS) > MAX_ALONG_M) return keep
        return Pair(move.then(TapSketch.Frame(0f, bix * bestS, biy * bestS)), bestS)
    }

    /** The walls of [ring] that run across the shared wall, optionally placed
     *  by [move] first. */
    private fun alongWallRing(
        move: TapSketch.Frame, tx: Float, ty: Float, ring: FloatArray, applyMove: Boolean
    ): List<Wall> {
        val n = ring.size / 2
        val xs = FloatArray(n)
        val ys = FloatArray(n)
        for (i in 0 until n) {
            // Only the moving ring is placed by move; other rings are used in sketch coordinates
            // as given.
            if (applyMove) { val p = move.apply(TapSketch.Point(ring[i * 2], ring[i * 2 + 1], 0f))
                xs[i] = p.x; ys[i] = p.y } else { xs[i] = ring[i * 2]; ys[i] = ring[i * 2 + 1] }
        }
        return alongWallWalls(tx, ty, xs, ys)
    }

    private class Wall(val x1: Float, val y1: Float, val x2: Float, val y2: Float,
                       val nx: Float, val ny: Float)

    private fun alongWallWalls(tx: Float, ty: Float, xs: FloatArray, ys: FloatArray): List<Wall> {
        val n = xs.size
        if (n < 3) return emptyList()
        // Signed area, to tell the ring's winding.
        var area = 0f
        for (i in 0 until n) {
            val j = (i + 1) % n
            area += xs[i] * ys[j] - xs[j] * ys[i]
        }
        val out = ArrayList<Wall>(n)
        for (i in 0 until n) {
            val j = (i + 1) % n
            val dx = xs[j] - xs[i]; val dy = ys[j] - ys[i]
            val len = sqrt(dx * dx + dy * dy)
            if (len < MIN_WALL_M) continue
            var px = dy / len; var py = dx / len
            if (area > 0f) px = -px else py = -py
            // Keep only walls whose normal runs along the shared wall.
            if (abs(px * tx + py * ty) < PARALLEL_COS) continue
            out += Wall(xs[i], ys[i], xs[j], ys[j], px, py)
        }
        return out
    }
}
