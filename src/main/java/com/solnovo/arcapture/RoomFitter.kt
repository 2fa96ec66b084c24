package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Turns floor-level occupancy cells into an axis-aligned, wall-snapped room
 * read: "the walls of an orthogonal room".
 *
 * Algorithm (density projection):
 *  1. Wall faces show up as PEAKS of a weighted histogram of the cells
 *     projected on the room's two axes.
 *  2. The room rotation is found by searching a rotated-histogram sharpness
 *     score over [0°, 90°): two pairs of parallel walls (u and v) make the
 *     score periodic at 90°.
 *  3. Each peak is one axis-aligned wall. Its thickness (peak width at half
 *     prominence) and coverage (runs along the wall where cells exist within
 *     the peak's slab) tell solid wall from openings.
 *  4. The room wall on each side of the inside point is the strongest wall
 *     there, moved outward to a boundary wall sitting just behind it.
 *
 * We refuse to read a sparse scan (too few floor cells): an honest answer
 * beats a confident wrong rectangle.
 */
object RoomFitter {

    /** One detected wall in the room's rotated frame. [axis]=0 → its face
     *  sits at `u=offset`, extending over v; [axis]=1 → at `v=offset`,
     *  extending over u. */
    class Wall(
        val axis: Int,
        val offset: Float,
        /** Wall segment endpoints in PLAN coords. */
        val startX: Float,
        val startZ: Float,
        val endX: Float,
        val endZ: Float,
        /** Peak width at half prominence across the slab. */
        val thickness: Float,
        /** Peak height above its local baseline — a wall's reliability. */
        val prominence: Float,
        /** Disjoint covered runs ALONG the wall, as consecutive
         *  (from, to) pairs — a solid wall spans the room, openings
         *  are holes. */
        val covered: FloatArray,
        /** True when one side of the slab holds under [OUTSIDE_MASS_FRACTION]
         *  of the other side's weight within the wall's extent: the wall's
         *  face is the room boundary. */
        val boundary: Boolean,
        /** Coverage runs of the low-band cells along the wall.
         *  Empty array when no low cells were given. */
        val coveredLow: FloatArray,
        /** Runs where cells stand just in front of the wall on its heavier
         *  side (from 0.1 past the slab out to 1.5): something there hides
         *  the wall from view. */
        val fronted: FloatArray,
        /** Set by the fitter: this wall is one of the room's two walls on its
         *  axis. */
        var isRoomWall: Boolean = false,
    ) {
        /** |start->end| in plan units. */
        val length: Float get() = sqrt(
            (endX - startX) * (endX - startX) + (endZ - startZ) * (endZ - startZ)
        )
        /** Total metres of the face the capture actually covered. */
        val coveredLength: Float
            get() {
                var t = 0f
                var i = 0
                // Values are read in (from, to) pairs; a trailing odd value would be ignored.
                while (i + 1 < covered.size) { t += covered[i + 1] - covered[i]; i += 2 }
                return t
            }
        /**
         * A non-boundary wall needs almost three times the prominence to beat a boundary wall.
         * Example: boundary prominence 4 gives 4, interior prominence 10 gives 3.5, so the
         * boundary wall wins.
         */
        val wallness: Float get() = prominence * if (boundary) 1f else 0.35f

        /** This wall's openings, classified by [classifyOpenings]. */
        var openings: List<Opening> = emptyList()
    }

    /**
     * One gap on a wall with a physical meaning:
     *  - [Kind.DOOR]: low band mostly uncovered, door-sized (0.6–1.4 m).
     *  - [Kind.WINDOW]: low band covered, at most 2.5 m wide.
     *  - [Kind.GAP]: anything else — sparse walls, gaps touching a wall end,
     *    wide spans.
     *  - [Kind.HIDDEN]: at least half the gap has cells standing in front of
     *    the wall.
     *
     * Positions and widths are metres along the wall.
     */
    class Opening(val fromMetres: Float, val widthMetres: Float, val kind: Kind) {
        enum class Kind { DOOR, WINDOW, GAP, HIDDEN }
    }

    /** Gaps narrower than this (metres) are dropouts, not openings. */
    private const val MIN_OPENING = 0.5f

    /** Door width range. */
    private const val DOOR_MIN = 0.6f
    private const val DOOR_MAX = 1.4f
    /** Widest gap still read as a window. */
    private const val WINDOW_MAX = 2.5f
    /** A wall whose high and low coverage both stay below this fraction of
     *  its length is too sparse to classify its gaps. */
    private const val MIN_WALL_COVERAGE_FOR_OPENINGS = 0.6f

    /** Fit minimum floor area in cells. */
    private const val MIN_CELLS = 150

    /** Minimum covered length for a wall to be a room wall candidate. */
    private const val MIN_ROOM_WALL_COVERED = 1f

    /** The lighter slab side must hold less than this fraction of the
     *  heavier side's weight for the wall to be a boundary. */
    private const val OUTSIDE_MASS_FRACTION = 0.3f

    // Histogram / peak detection tuning.
    private const val MIN_PEAK_GAP = 0.25f
    private const val STAND_OUT = 1.25f

    /** How far behind a picked wall a boundary wall may sit to replace it. */
    private const val BEHIND_MAX = 0.45f

    class RoomModel(
        /** Room-frame axes in plan coords: u = (ux,uz), v = (vx,vz). */
        val ux: Float, val uz: Float, val vx: Float, val vz: Float,
        val walls: List<Wall>,
        /** Distance between the two room walls on each axis (NaN when that
         *  axis has no pair). */
        val dimU: Float,
        val dimV: Float,
        /** Boundary quad in plan coords, corner order around the rectangle
         *  (perimeter walk), or null when no rectangle could be fit. */
        val rect: FloatArray?,
        /** Floor-plane cells this fit used. */
        val cellCount: Int,
        /** Outline from [RoomOutline] in plan coords (x,z pairs); null when
         *  no rectangle was fit. */
        val outline: FloatArray? = null,
        /** Notes from [RoomOutline] for the outline; empty without one. */
        val outlineNotes: List<String> = emptyList(),
    ) {
        /**
         * At most four walls, two per axis.
         */
        val roomWallCount: Int get() = walls.count { it.isRoomWall }
        /** Vertex count of the outline (0 without one). */
        val outlineVertexCount: Int get() = (outline?.size ?: 0) / 2
    }

    /**
     * Fit the room. Returns null when there are fewer than [MIN_CELLS]
     * cells; otherwise returns a [RoomModel] whose `rect` is null and
     * `dimU`/`dimV` NaN where no pair of room walls was found — the walls
     * are still real measured geometry worth rendering.
     *
     * @param lowXZ/lowN optional low-band cells (same cell, same coords):
     *   their coverage per wall tells doorways from windows.
     */
    fun fit(
        xz: FloatArray, w: FloatArray, n: Int,
        cell: Float, insideX: Float, insideZ: Float,
        lowXZ: FloatArray = FloatArray(0), lowN: Int = 0,
        highXZ: FloatArray = FloatArray(0), highN: Int = 0,
        trace: ((String) -> Unit)? = null,
    ): RoomModel? {
        if (n < MIN_CELLS) return null
        // Coarse scan of [0,90) at 3°, then ±2° around the best at 1°.
        var theta = 0f; var bestS = -1f
        var deg = 0f
        while (deg < 90f) {
            val s = directionScore(xz, w, n, deg, cell)
            if (s > bestS) { bestS = s; theta = deg }
            deg += 3f
        }
        // The fine pass can go below 0°, for example from -2° to 2° after a coarse best of 0°. The
        // score repeats every 90°, so -2° reads as 88°. The strict > keeps the coarse angle on
        // ties.
        deg = theta - 2f
        while (deg <= theta + 2f) {
            val s = directionScore(xz, w, n, deg, cell)
            if (s > bestS) { bestS = s; theta = deg }
            deg += 1f
        }
        val rad = Math.toRadians(theta.toDouble())
        val ux = cos(rad).toFloat(); val uz = sin(rad).toFloat()   // u = (cos, sin)
        // v is u rotated +90°, i.e. (-sin, cos), matching the second axis in directionScore.
        val vx = -uz; val vz = ux                                  // v = perp, right-handed

        // Room-frame coords of the cells.
        val u = FloatArray(n) { i -> xz[2 * i] * ux + xz[2 * i + 1] * uz }
        val v = FloatArray(n) { i -> xz[2 * i] * vx + xz[2 * i + 1] * vz }

        // Low-band cells in the same frame (empty when none were given).
        val lowU = FloatArray(lowN) { i -> lowXZ[2 * i] * ux + lowXZ[2 * i + 1] * uz }
        val lowV = FloatArray(lowN) { i -> lowXZ[2 * i] * vx + lowXZ[2 * i + 1] * vz }

        val walls = mutableListOf<Wall>()
        // Axis 0 = walls at a u position; their cells are spread across v.
        for (axis in 0..1) {
            val along = if (axis == 0) u else v
            val across = if (axis == 0) v else u
            val lowAlong = if (axis == 0) lowU else lowV
            val lowAcross = if (axis == 0) lowV else lowU
            for (p in peaks(along, w, cell)) {
                walls.add(makeWall(axis, p, along, across, w, n,
                    lowAlong, lowAcross, lowN, cell, ux, uz, vx, vz))
            }
        }

        // Inside point in room coords.
        val iu = insideX * ux + insideZ * uz
        val iv = insideX * vx + insideZ * vz

        // The room: one wall on each side of the inside point, per axis.
        val uWalls = walls.filter { it.axis == 0 }
        val vWalls = walls.filter { it.axis == 1 }
        val uPair = pickRoomWalls(uWalls, iu)
        val vPair = pickRoomWalls(vWalls, iv)

        // pickRoomWalls returns the lower-offset wall first, and replacements only move each pick
        // outward, so dimU and dimV are positive whenever they are not NaN.
        val dimU = if (uPair != null) uPair[1].offset - uPair[0].offset else Float.NaN
        val dimV = if (vPair != null) vPair[1].offset - vPair[0].offset else Float.NaN
        // rect stays null unless both axes found a pair.
        var rect: FloatArray? = null
        var outline: FloatArray? = null; var outlineNotes = emptyList<String>()
        if (uPair != null && vPair != null) {
            val us = uPair[0].offset; val ug = uPair[1].offset
            val vs = vPair[0].offset; val vg = vPair[1].offset
            // Plan-coord rectangle corners (u*dir_u + v*dir_v).
            rect = floatArrayOf(
                us * ux + vs * vx, us * uz + vs * vz,
                ug * ux + vs * vx, ug * uz + vs * vz,
                ug * ux + vg * vx, ug * uz + vg * vz,
                us * ux + vg * vx, us * uz + vg * vz,
            )
            // Refine the outline past the rectangle. The fitted WALLS stay
            // the rectangle's sides (what openings measure); the outline is
            // what gets drawn.
            val hu = FloatArray(highN) { i -> highXZ[2 * i] * ux + highXZ[2 * i + 1] * uz }
            val hv = FloatArray(highN) { i -> highXZ[2 * i] * vx + highXZ[2 * i + 1] * vz }
            val traced = RoomOutline.refine(
                u, v, w, n, cell, walls, uPair, vPair, ux, uz, vx, vz, hu, hv, highN, trace)
            outline = traced.outline
            outlineNotes = traced.notes
        }

        // Only room walls get openings, and this runs after the outline refinement.
        for (wall in walls) if (wall.isRoomWall) classifyOpenings(wall)
        return RoomModel(ux, uz, vx, vz, walls, dimU, dimV, rect, n, outline, outlineNotes)
    }

    /** Per-wall opening classification: every uncovered span between the
     *  covered runs (and the wall ends) of at least [MIN_OPENING] becomes an
     *  [Opening]; walls shorter than 1 m get none. */
    fun classifyOpenings(wall: Wall) {
        val len = wall.length
        // Walls shorter than 1 m skip classification but still get their openings cleared.
        if (len < 1f) { wall.openings = emptyList(); return }
        val out = ArrayList<Opening>()
        val lowLength = run {
            var t = 0f
            var i = 0
            while (i + 1 < wall.coveredLow.size) { t += wall.coveredLow[i + 1] - wall.coveredLow[i]; i += 2 }
            t
        }
        val minCovered = MIN_WALL_COVERAGE_FOR_OPENINGS * len
        // Too little of the wall was read, high or low, to tell its gaps apart.
        val sparse = wall.coveredLength < minCovered && lowLength < minCovered

        /** Low-band coverage fraction within a gap span. */
        fun lowCoverage(from: Float, to: Float): Float {
            var t = 0f
            var i = 0
            while (i + 1 < wall.coveredLow.size) {
                val lo = maxOf(from, wall.coveredLow[i]); val hi = minOf(to, wall.coveredLow[i + 1])
                if (hi > lo) t += hi - lo
                i += 2
            }
            // A zero-width span yields 0 rather than dividing by zero.
            return if (to > from) t / (to - from) else 0f
        }

        /** Fraction of a gap span with cells standing in front of the wall. */
        fun frontedFraction(from: Float, to: Float): Float {
            var t = 0f
            var i = 0
            while (i + 1 < wall.fronted.size) {
                val lo = maxOf(from, wall.fronted[i]); val hi = minOf(to, wall.fronted[i + 1])
                if (hi > lo) t += hi - lo
                i += 2
            }
            return if (to > from) t / (to - from) else 0f
        }

        /** One measured gap: classify and append. */
        fun gap(g0: Float, g1: Float) {
            val width = g1 - g0
            if (width < MIN_OPENING) return
            // A 0.05 m tolerance decides whether the gap reaches a wall end.
            val touchesWallEnd = g0 <= 0.05f || g1 >= len - 0.05f
            val lowOpen = lowCoverage(g0, g1) < 0.40f
            val hidden = frontedFraction(g0, g1) >= 0.50f
            // Order matters: a sparse wall makes every gap a GAP, hidden beats any size rule, and
            // a gap touching a wall end is never a door or window.
            val kind = when {
                sparse -> Opening.Kind.GAP
                hidden -> Opening.Kind.HIDDEN
                touchesWallEnd -> Opening.Kind.GAP
                // Example: a 0.9 m gap with 20% low coverage is a DOOR; a 1.8 m gap with 80% low
                // coverage is a WINDOW; a 1.8 m gap that is open low is a GAP.
                lowOpen && width in DOOR_MIN..DOOR_MAX -> Opening.Kind.DOOR
                lowOpen -> Opening.Kind.GAP
                width <= WINDOW_MAX -> Opening.Kind.WINDOW
                else -> Opening.Kind.GAP
            }
            out.add(Opening(g0, width, kind))
        }

        // Gaps come before the first run (from 0), between runs, and after the last run (to len).
        var prev = 0f
        for (i in 0 until wall.covered.size / 2) {
            gap(prev, wall.covered[2 * i])
            prev = wall.covered[2 * i + 1]
        }
        gap(prev, len)
        wall.openings = out
    }

    // ---- room-boundary selection ----

    /**
     * Pick the two room walls on one axis: the strongest wall (by wallness)
     * on each side of the inside point. When boundary walls sit up to
     * [BEHIND_MAX] further out behind a pick, the outermost of them replaces
     * it. Returns null unless both sides have a wall.
     */
    private fun pickRoomWalls(axisWalls: List<Wall>, scanner: Float): List<Wall>? {
        // Only walls with real covered extent can be room walls.
        val solid = axisWalls.filter { it.coveredLength >= MIN_ROOM_WALL_COVERED }
        // A wall exactly at the inside point counts as ahead, not behind.
        val behind = solid.filter { it.offset < scanner }
        var near = behind.maxByOrNull { it.wallness }
        val ahead = solid.filter { it.offset >= scanner }
        var far = ahead.maxByOrNull { it.wallness }
        // This val snapshot exists because near is reassigned in a lambda below, which rules out a
        // smart cast on near itself.
        val nearPick = near
        if (nearPick != null) {
            // The replacement is the outermost boundary wall within BEHIND_MAX behind the pick,
            // and the pick itself is excluded by the strict comparison. Example: a pick at 2.0
            // with boundary walls at 1.8 and 1.6 moves to 1.6; a wall at 1.5 is 0.5 away and is
            // ignored.
            solid.filter {
                it.boundary && it.offset < nearPick.offset && nearPick.offset - it.offset <= BEHIND_MAX
            }.minByOrNull { it.offset }?.let { near = it }
        }
        val farPick = far
        if (farPick != null) {
            solid.filter {
                it.boundary && it.offset > farPick.offset && it.offset - farPick.offset <= BEHIND_MAX
            }.maxByOrNull { it.offset }?.let { far = it }
        }
        // Both flags are set even when the other side has no wall and null is returned, so
        // one-sided room walls still get their openings classified.
        near?.isRoomWall = true; far?.isRoomWall = true
        // near and far are captured and reassigned inside the let lambdas, so Kotlin cannot
        // smart-cast them to non-null here; the !! calls are backed by the null check on the same
        // line.
        return if (near != null && far != null) listOf(near!!, far!!) else null
    }

    // ---- rotation by projection sharpness ----

    /**
     * Sharpness of projections (Σ bin² of weighted histograms with bins of
     * 2×cell, over both axes rotated by [thetaDeg]): square-on walls maximize
     * it because thin lines collapse into tall, narrow spikes.
     */
    private fun directionScore(xz: FloatArray, w: FloatArray, n: Int, thetaDeg: Float, cell: Float): Float {
        val r = Math.toRadians(thetaDeg.toDouble())
        val c = cos(r).toFloat(); val s = sin(r).toFloat()
        var total = 0f
        for (ax in 0..1) {
            // This matches the room frame: axis 0 projects on (cos, sin) and axis 1 on (-sin,
            // cos).
            val ax0 = if (ax == 0) c else -s
            val ay0 = if (ax == 0) s else c
            var lo = Float.MAX_VALUE; var hi = -Float.MAX_VALUE
            val proj = FloatArray(n) { i ->
                val p = xz[2 * i] * ax0 + xz[2 * i + 1] * ay0
                if (p < lo) lo = p
                if (p > hi) hi = p
                p
            }
            val binW = 2f * cell
            val bins = ((hi - lo) / binW).toInt() + 1
            val hist = FloatArray(bins)
            // The clamp keeps float rounding at hi from indexing one bin past the end.
            for (i in 0 until n) hist[min(bins - 1, ((proj[i] - lo) / binW).toInt())] += w[i]
            var s2 = 0.0
            // Squares are summed in double so many heavy bins don't lose precision before the
            // final total.
            for (b in hist) s2 += b.toDouble() * b
            total += s2.toFloat()
        }
        return total
    }

    // ---- peak detection on a 1-D occupancy histogram ----

    class Peak(val position: Float, val thickness: Float, val prominence: Float)

    /**
     * Peaks of the weighted, smoothed 1-D histogram: local maxima that stand
     * ≥ [STAND_OUT]× above the higher of the two minima within ±[window] m,
     * whose height is at least [minFrac] of the strongest candidate, and
     * which lie at least [minGap] from any taller kept peak. Thickness =
     * contiguous run at the peak above half its prominence.
     */
    fun peaks(coords: FloatArray, weights: FloatArray?, bin: Float,
        minFrac: Float = 0.20f, minGap: Float = MIN_PEAK_GAP,
        window: Float = 0.6f): List<Peak> {
        val n = coords.size
        if (n == 0) return emptyList()
        var lo = Float.MAX_VALUE; var hi = -Float.MAX_VALUE
        for (c in coords) { if (c < lo) lo = c; if (c > hi) hi = c }
        val nbr = max(1, (window / bin).toInt())
        /**
         * Padding of nbr+1 bins below lo and nbr+2 above hi keeps the outermost cells away from
         * the histogram ends. The extreme walls can then still be interior local maxima with a
         * full, empty neighbourhood on their outer side.
         */
        val origin = lo - (nbr + 1) * bin
        val bins = ((hi + (nbr + 2) * bin - origin) / bin).toInt() + 1
        val hist = FloatArray(bins)
        /**
         * With null weights, each coordinate counts as 1.
         */
        for (i in coords.indices) hist[min(bins - 1, ((coords[i] - origin) / bin).toInt())] += weights?.get(i) ?: 1f
        // Light smoothing so grid-jitter spikes don't read as separate peaks.
        val sm = FloatArray(bins)
        val k = floatArrayOf(1f, 2f, 3f, 2f, 1f)
        for (i in 0 until bins) {
            var s = 0f
            for (d in -2..2) {
                val j = i + d
                if (j in 0 until bins) s += hist[j] * k[d + 2]
            }
            // The kernel weights sum to 9, so dividing by 9 preserves total weight away from the
            // padded ends.
            sm[i] = s / 9f
        }
        class Cand(val i: Int, val prom: Float, val base: Float)
        val cands = mutableListOf<Cand>()
        for (i in 1 until bins - 1) {
            /**
             * Equal neighbours do not reject a candidate, so a flat top can give several adjacent
             * candidates; the minGap filter below keeps only the first of them.
             */
            if (sm[i] < sm[i - 1] || sm[i] < sm[i + 1]) continue
            var left = Float.MAX_VALUE; for (j in max(0, i - nbr) until i) left = min(left, sm[j])
            var right = Float.MAX_VALUE; for (j in i + 1..min(bins - 1, i + nbr)) right = min(right, sm[j])
            // Base = the higher of the two neighbourhood minima.
            val base = max(left, right)
            val prom = sm[i] - base
            /**
             * With an empty neighbourhood the base is 0, so any positive peak passes. Example: a
             * peak of 10 passes over a base of 8 (10 ≥ 1.25×8) but fails over a base of 8.1.
             */
            if (prom > 0f && sm[i] >= STAND_OUT * base) cands.add(Cand(i, prom, base))
        }
        if (cands.isEmpty()) return emptyList()
        val maxH = cands.maxOf { sm[it.i] }
        val kept = mutableListOf<Cand>()
        for (c in cands.sortedByDescending { sm[it.i] }) {
            // The candidates are sorted tallest first, so the first one under the threshold ends
            // the scan.
            if (sm[c.i] < minFrac * maxH) break
            if (kept.any { abs((c.i - it.i) * bin) < minGap }) continue
            kept.add(c)
        }
        return kept.map { c ->
            val level = c.base + c.prom / 2f   // half prominence above the taller valley
            var start = c.i; while (start > 0 && sm[start - 1] >= level) start--
            var end = c.i; while (end < bins - 1 && sm[end + 1] >= level) end++
            Peak(origin + (c.i + 0.5f) * bin, (end - start + 1) * bin, c.prom)
        }.sortedBy { it.position }
    }

    // ---- wall build: run extent + coverage + boundary evidence ----

    private fun makeWall(axis: Int, p: Peak, along: FloatArray, across: FloatArray,
        w: FloatArray, n: Int, lowAlong: FloatArray, lowAcross: FloatArray, lowN: Int,
        cell: Float, ux: Float, uz: Float, vx: Float, vz: Float): Wall {
        // The slab reaches one cell beyond the half thickness on each side of the peak centre.
        val half = p.thickness / 2f + cell
        val acrossAll = mutableListOf<Float>()
        for (i in 0 until n) {
            if (abs(along[i] - p.position) <= half) { acrossAll.add(across[i]) }
        }
        acrossAll.sort()
        // Run extent uses the 2nd/98th percentile so a few stray cells
        // can't stretch the wall.
        val runStart = acrossAll[(acrossAll.size * 0.02f).toInt()]
        val runEnd = acrossAll[min(acrossAll.size - 1, (acrossAll.size * 0.98f).toInt())]

        // Boundary evidence: weight on each side of the slab, within the run.
        var s1 = 0f; var s2 = 0f
        for (i in 0 until n) {
            if (across[i] < runStart || across[i] > runEnd) continue
            val t = along[i] - p.position
            if (t < -half) s1 += w[i]
            if (t > half) s2 += w[i]
        }
        // Example: s1=10, s2=40 gives 10 < 12, so the wall is a boundary. If both sides are empty,
        // 0 < 0 fails and the wall is not a boundary.
        val boundary = min(s1, s2) < max(s1, s2) * OUTSIDE_MASS_FRACTION

        // Coverage runs ALONG the wall, binned at cell size.
        val span = runEnd - runStart
        // At least one bin, even for a zero-length run.
        val bins = max(1, (span / cell).toInt() + 1)
        val hitWall = BooleanArray(bins)
        for (ac in acrossAll) {
            val j = ((ac - runStart) / cell).toInt()
            if (j in 0 until bins) hitWall[j] = true
        }
        // Runs are measured from runStart, so they share the 0..length frame that classifyOpenings
        // uses for gaps.
        val covered = runs(hitWall, bins, cell, span)

        // Low-band coverage, from a slab one cell wider.
        val hitLow = BooleanArray(bins)
        for (i in 0 until lowN) {
            // The low-band slab is one cell wider on each side than the high-band slab.
            if (abs(lowAlong[i] - p.position) > half + cell) continue
            val j = ((lowAcross[i] - runStart) / cell).toInt()
            if (j in 0 until bins) hitLow[j] = true
        }
        val coveredLow = runs(hitLow, bins, cell, span)

        // Fronted: cells on the wall's heavier side, from just past the slab
        // out to 1.5.
        val facing = if (s2 >= s1) 1f else -1f
        val hitFront = BooleanArray(bins)
        for (i in 0 until n) {
            val t = (along[i] - p.position) * facing
            // t is measured from the peak centre, so the band starts 0.1 past the slab edge and
            // stops 1.5 from the centre.
            if (t <= 0.1f + half || t >= 1.5f) continue
            val j = ((across[i] - runStart) / cell).toInt()
            if (j in 0 until bins) hitFront[j] = true
        }
        val fronted = runs(hitFront, bins, cell, span)

        // Map room coords back to plan coords: the wall sits at `position`
        // on its own axis and runs along the other one.
        val dx = if (axis == 0) ux else vx
        val dz = if (axis == 0) uz else vz
        val cx = if (axis == 0) vx else ux
        val cz = if (axis == 0) vz else uz
        return Wall(axis, p.position,
            p.position * dx + cx * runStart, p.position * dz + runStart * cz,
            dx * p.position + cx * runEnd, dz * p.position + cz * runEnd,
            p.thickness, p.prominence, covered, boundary, coveredLow, fronted)
    }

    /**
     * Runs of hit bins as (from, to) pairs, bridging gaps of up to two
     * empty bins, with the end clipped to [length].
     */
    private fun runs(hit: BooleanArray, bins: Int, binW: Float, length: Float): FloatArray {
        val out = mutableListOf<Float>()
        var i = 0
        while (i < bins) {
            if (!hit[i]) { i++; continue }
            var j = i
            var last = j
            while (j < bins) {
                // A gap of one or two empty bins is bridged; three empty bins in a row end the
                // run. Example: hits at 0 and 3 give one run, but hits at 0 and 4 give two.
                if (hit[j]) { last = j; j++ }
                else if (j + 1 < bins && hit[j + 1]) { j++ }
                else if (j + 2 < bins && hit[j + 2]) { j += 2 }
                else break
            }
            // The last bin can extend past the span (bins = span/cell + 1), so the run end is
            // clipped to length.
            out.add(i * binW); out.add(min(length, (last + 1) * binW))
            // j now sits on an empty bin or at bins, so the outer loop resumes after this run.
            i = j
        }
        return out.toFloatArray()
    }

    /** World heading in degrees (0 = -z), for callers that want to orient a
     *  report; not used by the box fit itself. */
    fun headingDeg(x: Float, z: Float): Float =
        Math.toDegrees(atan2(x.toDouble(), -z.toDouble())).toFloat()
}
