package com.solnovo.arcapture

import java.util.Locale

/**
 * Places floating room names: inside the room polygon if one of the sizes fits there,
 * otherwise just outside it with a leader back to the room.
 */
object RoomNamePlace {

    /** A label billboard centered at x/y with the given half extents; `outside` marks a label placed outside its room. */
    class Spot(val x: Float, val y: Float, val size: Size, val outside: Boolean) {

        /** Axis-aligned box of the billboard. */
        val box: Box
            get() = Box(x - size.hw, y - size.hh, x + size.hw, y + size.hh)
    }

    /** An axis-aligned screen-space box. */
    class Box(val l: Float, val t: Float, val r: Float, val b: Float) {
        /** True if the two boxes overlap. */
        fun hits(o: Box): Boolean = l < o.r && o.l < r && t < o.b && o.t < b

        /**
         * Locale.US keeps a dot as the decimal separator whatever the default locale is.
         */
        override fun toString(): String = "Box(%.1f, %.1f, %.1f, %.1f)".format(Locale.US, l, t, r, b)
    }

    /** A label scale and its half extents. */
    class Size(
        val scale: Float,
        val hw: Float,
        val hh: Float,
    )

    /** Try to fit inside, going through the inside sizes in order; if nothing fits, place it outside.
        If no outside spot works either, place the last inside size at the center anyway. */
    fun place(room: FloatArray, rooms: List<FloatArray>, taken: List<Box>,
              cx: Float, cy: Float, inside: List<Size>, outside: Size,
              width: Float, height: Float, margin: Float, gap: Float,
              others: List<FloatArray> = emptyList()): Spot {
        // Try each inside size in list order; return the first that fits
        fitInside(room, taken, cx, cy, inside, margin)?.let { return it }

        // If none fits, place it outside the polygon.
        val out = placeOutside(room, rooms, taken, cx, cy, outside, width, height, gap, others)
        // If no outside spot is found, place it inside anyway with the last size.
        return out ?: Spot(cx, cy, inside.last(), false)
    }

    /** Try inside sizes in order; return the first that fits.
        It fits if the billboard fits inside the polygon with margin, and no taken boxes hit it. */
    fun fitInside(room: FloatArray, taken: List<Box>, cx: Float, cy: Float,
                  inside: List<Size>, margin: Float): Spot? {
        for (size in inside) {
            val spot = Spot(cx, cy, size, false)
            // The margin widens only the containment test. The taken-box check below uses the bare
            // billboard.
            val box = Box(cx - size.hw - margin, cy - size.hh - margin,
                          cx + size.hw + margin, cy + size.hh + margin)
            if (!boxInside(room, box)) continue
            if (taken.any { it.hits(spot.box) }) continue
            return spot
        }
        // Null is returned when inside is empty or every size fails.
        return null
    }

    /** Place a label just outside the polygon, around `cx,cy`.
        For each distance factor and direction, step from the center past the polygon's bounding box
        by `gap` plus the label's half extent in that direction, scaled by the factor. A candidate must
        stay on screen, keep `gap` clear of every room and hit no taken box. Candidates whose leader
        crosses none of `others` are preferred; among equals the shorter distance wins. */
    fun placeOutside(room: FloatArray, rooms: List<FloatArray>, taken: List<Box>,
                     cx: Float, cy: Float, outside: Size,
                     width: Float, height: Float, gap: Float,
                     others: List<FloatArray> = emptyList()): Spot? {
        val bb = boundsOf(room)
        // clearBest records whether the current best has a leader crossing none of others.
        var best: Spot? = null; var bestT = Float.MAX_VALUE; var clearBest = false
        // Factors grow, so for each direction nearer spots are tried first. The comparison on t
        // still decides the winner across all of them.
        for (frac in floatArrayOf(1.0f, 1.5f, 2.2f, 3.2f, 4.5f)) {
            for ((dxn, dyn) in DIRECTIONS) {
                // Distance along this direction to the bounding box edge (MAX_VALUE for a zero component)
                val tx = when { dxn > 0f -> (bb.r - cx) / dxn; dxn < 0f -> (bb.l - cx) / dxn; else -> Float.MAX_VALUE }
                val ty = when { dyn > 0f -> (bb.b - cy) / dyn; dyn < 0f -> (bb.t - cy) / dyn; else -> Float.MAX_VALUE }
                // The ray leaves the box through whichever slab it meets first. This is
                // non-negative only when cx,cy lies within the bounding box.
                val edge = minOf(tx, ty)
                // Step past the edge by the label's half-extent along this direction plus gap, scaled by frac
                val t = (edge + gap + outside.hw * kotlin.math.abs(dxn) + outside.hh * kotlin.math.abs(dyn)) * frac
                // Example: cx=100, bb.r=150, direction (1,0), gap 8, hw 40, frac 1 gives edge 50
                // and t=98. The label centers at x=198, so its left side is at 158, which is bb.r
                // plus gap. At frac 1.5, t=147.
                val spot = Spot(cx + dxn * t, cy + dyn * t, outside, true)
                // The box is grown by gap on every side, so the room test below keeps gap clear of
                // each polygon. The taken boxes are tested against the ungrown box.
                val cg = Box(spot.box.l - gap, spot.box.t - gap, spot.box.r + gap, spot.box.b + gap)

                // Must stay on screen and not hit any room or taken box
                if (spot.box.l < 0 || spot.box.t < 0 ||
                    spot.box.r > width || spot.box.b > height) continue
                if (rooms.any { boxHitsPolygon(it, cg) }) continue
                if (taken.any { it.hits(spot.box) }) continue

                // Check whether the leader crosses another room outline
                val (lx, ly) = edgeToward(spot, cx, cy)
                val crossing = others.any { segmentHitsPolygon(it, lx, ly, cx, cy) }

                // Prefer a clear leader, then the shorter distance
                if (best == null || (if (crossing) !clearBest && t < bestT else !clearBest || t < bestT)) {
                    // A crossing candidate replaces the best only while the best also crosses and
                    // this one is closer; a clear candidate replaces a crossing best at any
                    // distance, or a clear best when closer. Strict < keeps the earlier candidate
                    // on a tie.
                    best = spot; bestT = t; clearBest = !crossing
                }
            }
        }
        return best
    }

    /** True when a segment crosses a polygon edge or an endpoint is inside it.
        Used to avoid leaders passing through other room polygons. */
    fun segmentHitsPolygon(poly: FloatArray, ax: Float, ay: Float, bx: Float, by: Float): Boolean {
        // Fewer than three vertices bound no area, so this is never a hit.
        if (poly.size < 6) return false
        // An endpoint test is needed because a segment lying wholly inside crosses no edge.
        if (pointIn(poly, ax, ay) || pointIn(poly, bx, by)) return true
        val n = poly.size / 2
        var j = n - 1
        for (i in 0 until n) {
            if (segmentsCross(ax, ay, bx, by, poly[i * 2], poly[i * 2 + 1], poly[j * 2], poly[j * 2 + 1])) return true
            j = i
        }
        return false
    }

    /** Where the segment from a billboard center to an anchor crosses the billboard edge,
        so the leader starts at the box, not at the center. */
    fun edgeToward(spot: Spot, x: Float, y: Float): Pair<Float, Float> {
        val dx = x - spot.x; val dy = y - spot.y
        // When the anchor coincides with the center, there is no direction to follow, so the
        // center is returned.
        if (kotlin.math.abs(dx) < 1e-6f && kotlin.math.abs(dy) < 1e-6f) return spot.x to spot.y
        val tx = if (kotlin.math.abs(dx) > 1e-6f) spot.size.hw / kotlin.math.abs(dx) else Float.MAX_VALUE
        val ty = if (kotlin.math.abs(dy) > 1e-6f) spot.size.hh / kotlin.math.abs(dy) else Float.MAX_VALUE
        // The cap at 1 means an anchor inside the billboard gives the anchor itself. Example: spot
        // at (0,0), hw 40, hh 10, anchor (100,20) gives tx 0.4, ty 0.5 and s 0.4, so the result is
        // (40,8).
        val s = minOf(tx, ty).coerceAtMost(1f)
        return spot.x + dx * s to spot.y + dy * s
    }

    /** Bounding box of a polygon. */
    private fun boundsOf(poly: FloatArray): Box {
        val n = poly.size / 2
        // An empty polygon leaves an inverted box with l > r. A trailing odd float is ignored.
        var l = Float.MAX_VALUE; var t = Float.MAX_VALUE; var r = -Float.MAX_VALUE; var b = -Float.MAX_VALUE
        for (i in 0 until n) {
            l = minOf(l, poly[i * 2]); r = maxOf(r, poly[i * 2])
            t = minOf(t, poly[i * 2 + 1]); b = maxOf(b, poly[i * 2 + 1])
        }
        return Box(l, t, r, b)
    }

    /** Even-odd ray-casting point-in-polygon; `poly` is [x0,y0,x1,y1,...]. */
    fun pointIn(poly: FloatArray, x: Float, y: Float): Boolean {
        val n = poly.size / 2
        var inside = false
        var j = n - 1
        for (i in 0 until n) {
            val xi = poly[i * 2]; val yi = poly[i * 2 + 1]
            val xj = poly[j * 2]; val yj = poly[j * 2 + 1]
            // The half-open test counts a vertex at exactly height y once. It also means yj never
            // equals yi when the division runs.
            if (((yi > y) != (yj > y)) &&
                (x < (xj - xi) * (y - yi) / (yj - yi) + xi)) inside = !inside
            j = i
        }
        return inside
    }

    /** All 4 box corners are inside the polygon, and no box edge crosses a polygon edge
        (which catches a part of the polygon reaching into the box between the corners). */
    fun boxInside(poly: FloatArray, box: Box): Boolean {
        // A polygon with fewer than three vertices never contains a box.
        if (poly.size < 6) return false
        if (!pointIn(poly, box.l, box.t) || !pointIn(poly, box.r, box.t) ||
            !pointIn(poly, box.l, box.b) || !pointIn(poly, box.r, box.b)) return false
        return !edgesCross(poly, box)
    }

    /** True if the box touches the polygon: a box corner is inside the polygon, a polygon vertex
        is inside the box, or a box edge crosses a polygon edge. */
    fun boxHitsPolygon(poly: FloatArray, box: Box): Boolean {
        if (poly.size < 6) return false
        if (pointIn(poly, box.l, box.t) || pointIn(poly, box.r, box.t) ||
            pointIn(poly, box.l, box.b) || pointIn(poly, box.r, box.b)) return true

        val n = poly.size / 2
        for (i in 0 until n) {
            val vx = poly[i * 2]; val vy = poly[i * 2 + 1]
            // Strict bounds mean a vertex lying exactly on the box outline does not count here.
            if (vx > box.l && vx < box.r && vy > box.t && vy < box.b) return true
        }
        return edgesCross(poly, box)
    }

    /** True if any box edge crosses any polygon edge. */
    private fun edgesCross(poly: FloatArray, box: Box): Boolean {
        val n = poly.size / 2
        val edges = arrayOf(floatArrayOf(box.l, box.t, box.r, box.t), floatArrayOf(box.r, box.t, box.r, box.b),
            floatArrayOf(box.r, box.b, box.l, box.b), floatArrayOf(box.l, box.b, box.l, box.t))
        var j = n - 1
        for (i in 0 until n) {
            val x0 = poly[i * 2]; val y0 = poly[i * 2 + 1]
            val x1 = poly[j * 2]; val y1 = poly[j * 2 + 1]
            for (e in edges)
                if (segmentsCross(x0, y0, x1, y1, e[0], e[1], e[2], e[3])) return true
            j = i
        }
        return false
    }

    /** True if segments ab and cd properly cross; touching or collinear segments do not count. */
    internal fun segmentsCross(ax: Float, ay: Float, bx: Float, by: Float,
                              cx: Float, cy: Float, dx: Float, dy: Float): Boolean {
        val d1 = cross(cx, cy, dx, dy, ax, ay)
        val d2 = cross(cx, cy, dx, dy, bx, by)
        val d3 = cross(ax, ay, bx, by, cx, cy)
        val d4 = cross(ax, ay, bx, by, dx, dy)
        return ((d1 > 0f && d2 < 0f) || (d1 < 0f && d2 > 0f)) &&
            ((d3 > 0f && d4 < 0f) || (d3 < 0f && d4 > 0f))
    }

    /** Length of the leader from the billboard edge to the anchor. */
    fun leaderLength(spot: Spot, x: Float, y: Float): Float {
        val (ex, ey) = edgeToward(spot, x, y)
        return Math.hypot((x - ex).toDouble(), (y - ey).toDouble()).toFloat()
    }

    /** Cross product of (b - a) and (p - a); its sign tells which side of ab the point p lies on. */
    private fun cross(ax: Float, ay: Float, bx: Float, by: Float, px: Float, py: Float): Float =
        (bx - ax) * (py - ay) - (by - ay) * (px - ax)

    /** Eight unit directions: the four axes, then the diagonals. */
    private val DIRECTIONS: List<Pair<Float, Float>> = run {
        // 1/√2 ≈ 0.7071 keeps the diagonals at unit length, so t is a true screen distance.
        val d = (1.0 / Math.sqrt(2.0)).toFloat()
        // Axes come first, so on equal distance an axis direction wins over a diagonal.
        listOf(0f to -1f, 1f to 0f, -1f to 0f, 0f to 1f,
               d to -d, -d to -d, d to d, -d to d)
    }
}
