package com.solnovo.arcapture

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Where a closet sits outside one wall of a room, as a polygon in plan UV metres.
 *
 * The recess the wall belongs to is tried first, then a chamfered corner, then a plain rectangle.
 */
object ClosetSpace {

    const val DEPTH_M = 0.6096f      // 24"

    /** wall thickness kept between a closet and any room */
    const val PARTITION_M = 0.1016f

    /** narrowest span a closet rectangle gets, and the extra width added to the opening */
    private const val MIN_WIDTH_M = 0.762f       // 30"
    private const val WIDTH_MARGIN_M = 0.3048f   // 12"

    const val FILL_MAX_M = 1.8288f            // 6 ft

    /** largest extent of a recess taken as a closet */
    const val NOTCH_MAX_M = 2.4384f          // 8 ft

    /** how far a vertex may sit off the bounding box and still count as lying on it */
    private const val NOTCH_EDGE_M = 0.0381f

    private const val INCH_M = 0.0254f                 // one inch, in metres

    /** smallest turn between the neighbouring edges that a chamfer is cut across */
    private const val CHAMFER_MIN_TURN_DEG = 30.0

    /** smallest 2× area a closet footprint may have */
    private const val MIN_AREA2 = 0.16516f

    /** angular tolerance for edges sharing the ring's dominant axis */
    private const val ROOM_SQUARE_RAD = PI / 180.0   // 1°

    /** closed polygon in UV metres, stored as x,y pairs, with its winding */
    class Ring(val uv: FloatArray, val clockwise: Boolean) { val n get() = uv.size / 2 }

    private class Edge(val ax: Float, val ay: Float, val dx: Float, val dy: Float, val len: Float)

    private fun edge(r: Ring, k: Int): Edge? {
        if (k !in 0 until r.n) return null
        val a = (k + 1) % r.n
        val ax = r.uv[2 * k]; val ay = r.uv[2 * k + 1]
        val bx = r.uv[2 * a]; val by = r.uv[2 * a + 1]
        val len = hypot((bx - ax).toDouble(), (by - ay).toDouble()).toFloat()
        /**
         * Edges under 0.1 mm have no direction and give null.
         */
        if (len < 1e-4f) return null
        return Edge(ax, ay, (bx - ax) / len, (by - ay) / len, len)
    }

    /**
     * The closet's footprint outside [edge] of ring [room], for the span starting [fromM] along the
     * edge and [widthM] wide, or null.
     */
    fun behind(
        rings: List<Ring?>,
        room: Int,
        edge: Int,
        fromM: Float,
        widthM: Float,
    ): FloatArray? {
        val r = rings.getOrNull(room) ?: return null
        val w = edge(r, edge) ?: return null
        // outward normal of the edge
        val ou = if (r.clockwise) w.dy else -w.dy
        val ov = if (r.clockwise) -w.dx else w.dx

        // sample point 5" outside the wall at the span's centre; it must not lie in another room
        val mid = widthM / 2f + fromM
        // 0.127 m is 5 inches past the wall.
        val su = w.ax + w.dx * mid + ou * 0.127f
        val sv = w.ay + w.dy * mid + 0.127f * ov

        for (other in rings.withIndex()) {
            if (other.index == room || other.value == null) continue
            // A sample point inside another room means no space is behind this wall.
            if (pointIn(other.value!!.uv, su, sv)) return null
        }
        val rs = rings.filterNotNull()

        // Each shape falls through to the next when clipping rejects it. The rectangle is last.
        val cut = notch(r, edge)
        if (cut != null) clipped(cut, su, sv, rs)?.let { return it }
        val cham = chamferCorner(r, edge, w, ou, ov)
        if (cham != null) clipped(cham, su, sv, rs)?.let { return it }
        return rectangle(w, fromM, widthM, ou, ov, su, sv, rs)
    }

    /**
     * The recess next to edge [k]: the part of the ring's bounding box, taken along its dominant
     * axis, that lies outside the ring between the corners the edge is walked to. Null when there
     * is none or it is too small or too large.
     */
    private fun notch(ring: Ring, k: Int): FloatArray? {
        val n = ring.n
        if (n < 3) return null
        // edge direction folded into [0, 90°)
        fun er(i: Int): Double {
            val e = edge(ring, i) ?: return Double.NaN
            val ang = atan2(e.dy.toDouble(), e.dx.toDouble()) % (PI / 2.0)
            // Kotlin's % keeps the dividend's sign, so a negative angle is shifted and folded
            // again; e.g. -100° gives -10°, then 80°.
            return (ang + PI / 2.0) % (PI / 2.0)
        }
        // dominant axis: the direction shared by the greatest total edge length
        var s0 = 0.0; var most = -1f
        for (i in 0 until n) {
            if (er(i).isNaN()) continue
            var sum = 0f
            for (e in 0 until n) {
                if (er(e).isNaN()) continue
                val d = abs(er(e) - er(i))
                // The distance is taken both ways round, so directions near 0° and near 90° still
                // match.
                if (min(d, PI / 2.0 - d) <= ROOM_SQUARE_RAD) sum += edge(ring, e)?.len ?: 0f
            }
            // The small margin keeps the first edge on near-ties.
            if (sum > most + 1e-6f) { most = sum; s0 = er(i) }
        }
        val cu = cos(s0).toFloat(); val cv = sin(s0).toFloat()
        // vertices in clockwise order, rotated into the dominant axis frame
        val seedOf = (0 until n).map { ei -> if (ring.clockwise) ei else n - 1 - ei }
        val au = FloatArray(n); val av = FloatArray(n)
        for (i in 0 until n) {
            au[i] = ring.uv[2 * seedOf[i]] * cu + ring.uv[2 * seedOf[i] + 1] * cv
            av[i] = -ring.uv[2 * seedOf[i]] * cv + ring.uv[2 * seedOf[i] + 1] * cu
        }
        val u0 = au.min(); val u1 = au.max()
        val v0 = av.min(); val v1 = av.max()
        val wW = u1 - u0; val hH = v1 - v0
        val per = 2f * (wW + hH)

        // Edge index in the reordered vertices. Reversing a counter-clockwise ring moves edge k to
        // start at n-2-k, wrapped; e.g. n=4, k=3 gives -1, which becomes 3.
        val eAt = if (ring.clockwise) k else ((n - 2 - k) % n + n) % n
        // position of a vertex along the bounding box perimeter, or null when it is off the box
        fun cornerAt(i: Int): Float? = when {
            abs(av[i] - v0) <= NOTCH_EDGE_M -> au[i] - u0
            abs(au[i] - u1) <= NOTCH_EDGE_M -> wW + (av[i] - v0)
            abs(av[i] - v1) <= NOTCH_EDGE_M -> wW + hH + (u1 - au[i])
            abs(au[i] - u0) <= NOTCH_EDGE_M -> 2f * wW + hH + (v1 - av[i])
            else -> null
        }
        // walk back and forward from the edge to the nearest vertices on the bounding box
        var before = eAt
        var t = 0
        while (cornerAt(before) == null) {
            // This bounds the walk at n steps. If no vertex lies on the box, the null check below
            // returns null.
            if (t++ >= n) break
            before = (before - 1 + n) % n
        }
        var after = (eAt + 1) % n
        t = 0
        while (cornerAt(after) == null) {
            if (t++ >= n) break
            after = (after + 1) % n
        }
        val pv = cornerAt(before) ?: return null
        val pa = cornerAt(after) ?: return null
        // Forward perimeter distance from the first stop to the second, wrapped into [0, per).
        val d = ((pa - pv) % per + per) % per

        val pts = ArrayList<Float>()
        var i = before
        while (true) {
            pts.add(au[i]); pts.add(av[i])
            if (i == after) break
            i = (i + 1) % n
        }
        // close the recess back along the bounding box corners lying between the two stops
        val corners = listOf(
            Triple(0f, u0, v0),
            Triple(wW, u1, v0),
            Triple(wW + hH, u1, v1),
            Triple(2f * wW + hH, u0, v1),
        ).map { (p, x, y) -> Triple(((p - pv) % per + per) % per, x, y) }
            .filter { it.first > NOTCH_EDGE_M && it.first < d - NOTCH_EDGE_M }
            .sortedByDescending { it.first }
        for ((_, x, y) in corners) { pts.add(x); pts.add(y) }

        val poly = pts.toFloatArray()
        // MIN_AREA2 is already a doubled area, so it is compared with area2 directly.
        if (poly.size < 6 || abs(area2(poly)) < MIN_AREA2) return null
        var uMin = Float.MAX_VALUE; var uMax = -Float.MAX_VALUE
        var vMin = Float.MAX_VALUE; var vMax = -Float.MAX_VALUE
        for (j in 0 until poly.size / 2) {
            uMin = min(uMin, poly[2 * j]); uMax = max(uMax, poly[2 * j])
            vMin = min(vMin, poly[2 * j + 1]); vMax = max(vMax, poly[2 * j + 1])
        }
        // NOTCH_MAX_M plus an inch
        if (uMax - uMin > 2.4638f || vMax - vMin > 2.4638f) return null
        // back from the axis frame into UV
        return FloatArray(poly.size) { j ->
            val b = j - j % 2
            val x = poly[b]; val y = poly[b + 1]
            if (j % 2 == 0) x * cu - y * cv else x * cv + y * cu
        }
    }

    /**
     * A triangle from edge [w] to the point where the lines of its two neighbouring edges meet,
     * or null when they barely turn, the point lies on the inner side or too far away.
     */
    private fun chamferCorner(ring: Ring, k: Int, w: Edge, ou: Float, ov: Float): FloatArray? {
        val n = ring.n
        val prevE = edge(ring, (k - 1 + n) % n) ?: return null
        val nextE = edge(ring, (k + 1) % n) ?: return null
        val cross = prevE.dx * nextE.dy - prevE.dy * nextE.dx
        // For unit directions the cross product is the sine of the turn, so this rejects turns
        // under 30° (0.5).
        if (abs(cross) < sin(Math.toRadians(CHAMFER_MIN_TURN_DEG)).toFloat()) return null
        // Parameter along the previous edge's line where it meets the next edge's line.
        val s = ((nextE.ax - prevE.ax) * nextE.dy - (nextE.ay - prevE.ay) * nextE.dx) / cross
        val cx = prevE.ax + prevE.dx * s
        val cy = prevE.ay + prevE.dy * s
        // Offset along the outward normal times the edge length is twice the triangle area. An
        // apex on the inner side gives a negative value and is rejected too.
        if (((cx - w.ax) * ou + (cy - w.ay) * ov) * w.len < MIN_AREA2) return null
        val bx = w.ax + w.dx * w.len
        val by = w.ay + w.dy * w.len
        val reach = min(NOTCH_MAX_M, w.len + INCH_M)
        if (hypot((cx - w.ax).toDouble(), (cy - w.ay).toDouble()).toFloat() > reach ||
            hypot((cx - bx).toDouble(), (cy - by).toDouble()).toFloat() > reach) return null
        return floatArrayOf(w.ax, w.ay, bx, by, cx, cy)
    }

    private fun rectangle(
        e: Edge, fromM: Float, widthM: Float, ou: Float, ov: Float,
        su: Float, sv: Float, rings: List<Ring>,
    ): FloatArray? {
        // Opening plus margin, at least MIN_WIDTH_M and never wider than the edge; e.g. 0.9 m wide
        // gives 1.2048, so half is 0.6024.
        val half = min(e.len, maxOf(MIN_WIDTH_M, widthM + WIDTH_MARGIN_M)) / 2f
        // half never exceeds e.len/2, so this range is never empty.
        val fc = (widthM / 2f + fromM).coerceIn(half, e.len - half)
        val t0 = fc - half; val t1 = fc + half
        fun pt(t: Float, depth: Float) = floatArrayOf(
            e.ax + t * e.dx + depth * ou, e.ay + t * e.dy + depth * ov)
        // from the partition off the wall out to FILL_MAX_M past it
        val A = pt(t0, PARTITION_M); val B = pt(t1, PARTITION_M)
        // 1.9304 is PARTITION_M + FILL_MAX_M (0.1016 + 1.8288), so the band reaches FILL_MAX_M
        // beyond the partition.
        val C = pt(t1, 1.9304f); val D = pt(t0, 1.9304f)
        val shape = floatArrayOf(A[0], A[1], B[0], B[1], C[0], C[1], D[0], D[1])

        val cand = clipped(shape, su, sv, rings) ?: return null
        // nothing cut away: trim the full-depth band to a closet depth off the partition
        val rise = (0 until cand.size / 2).maxOf {
            (cand[2 * it] - e.ax) * ou + (cand[2 * it + 1] - e.ay) * ov
        }
        // 1.9177 is that outer depth less half an inch. A band still that deep was not cut by any
        // room, so it is trimmed to 0.7112 (PARTITION_M + DEPTH_M) from the wall. Otherwise
        // another room already bounds it and the clipped shape is kept.
        return if (rise < 1.9177f) cand
        else clipHalf(cand) { px, py -> 0.7112f - ((px - e.ax) * ou + (py - e.ay) * ov) }
            .takeIf { it.size >= 6 }
    }

    /**
     * [shape] kept a partition away from every ring edge it overlaps whose outer side holds the
     * sample point; null when too little is left or the sample point falls outside it.
     */
    private fun clipped(shape: FloatArray, su: Float, sv: Float, rings: List<Ring>): FloatArray? {
        var poly = shape
        for (r in rings) {
            for (k in 0 until r.n) {
                val e = edge(r, k) ?: continue
                val nx = if (r.clockwise) e.dy else -e.dy
                val ny = if (r.clockwise) -e.dx else e.dx
                val sep = (su - e.ax) * nx + (sv - e.ay) * ny
                // Only edges whose outer side faces the sample point can wall off the closet.
                if (sep <= 0f) continue
                // overlap of the shape with the edge, measured along it
                var h0 = Float.MAX_VALUE; var h1 = -Float.MAX_VALUE
                // The overlap is measured on the unclipped shape, not on the polygon cut so far.
                for (j in 0 until shape.size / 2) {
                    val h = (shape[2 * j] - e.ax) * e.dx + (shape[2 * j + 1] - e.ay) * e.dy
                    h0 = min(h0, h); h1 = max(h1, h)
                }
                val run = min(e.len, h1) - max(0f, h0)
                // Overlaps of an inch or less are ignored.
                if (run <= INCH_M) continue
                poly = clipHalf(poly) { px, py ->
                    (px - e.ax) * nx + (py - e.ay) * ny - PARTITION_M
                }
                if (poly.size < 6) return null
            }
        }
        // The sample point must still lie inside, or the clip has cut away the part the wall opens
        // onto.
        if (!pointIn(poly, su, sv) || abs(area2(poly)) < MIN_AREA2) return null
        return poly
    }

    /** [poly] cut to where [keep] is non-negative, with repeated vertices dropped */
    private fun clipHalf(poly: FloatArray, keep: (Float, Float) -> Float): FloatArray {
        val out = ArrayList<Float>()
        val n = poly.size / 2
        for (k in 0 until n) {
            val a = (k + 1) % n
            val ax = poly[2 * k]; val ay = poly[2 * k + 1]
            val bx = poly[2 * a]; val by = poly[2 * a + 1]
            val ua = keep(ax, ay); val ub = keep(bx, by)
            if (ua >= 0) { out.add(ax); out.add(ay) }
            if ((ua >= 0) != (ub >= 0)) {
                // The two signs differ, so ua - ub is never zero and f lies in [0, 1].
                val f = ua / (ua - ub)
                out.add(ax + f * (bx - ax)); out.add(ay + f * (by - ay))
            }
        }
        val m = out.size / 2
        val clean = ArrayList<Float>()
        for (i in 0 until m) {
            val j = (i + 1) % m
            // A vertex matching its successor, including across the wrap, is dropped.
            if (m >= 2 && !(hypot((out[2 * i] - out[2 * j]).toDouble(),
                                  (out[2 * i + 1] - out[2 * j + 1]).toDouble()).toFloat() > 1e-6f)) continue
            clean.add(out[2 * i]); clean.add(out[2 * i + 1])
        }
        return clean.toFloatArray()
    }

    /** 2× signed area */
    internal fun area2(poly: FloatArray): Float {
        var s = 0f; val n = poly.size / 2
        for (k in 0 until n) {
            val a = (k + 1) % n
            s += poly[2 * k] * poly[2 * a + 1] - poly[2 * a] * poly[2 * k + 1]
        }
        return s
    }

    private fun pointIn(poly: FloatArray, x: Float, y: Float): Boolean =
        RoomNamePlace.pointIn(poly, x, y)
}
