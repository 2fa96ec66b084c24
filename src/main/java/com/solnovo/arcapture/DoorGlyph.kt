package com.solnovo.arcapture

import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Builds the plan strokes for a door inside its opening, from A (ax, ay) to B (bx, by).
 *
 * Geometry is laid out in local (t, w) coordinates: t runs along the opening from A, w runs across
 * the wall along ([inX], [inY]). [wallIn]/[wallOut] are the wall face offsets on that axis.
 * [opensOut] flips the swing direction and puts swing/bifold leaves on the [wallOut] face.
 */
object DoorGlyph {

    fun strokes(
        type: TapSketch.DoorType, doubleLeaf: Boolean, hingeAtFrom: Boolean, opensOut: Boolean,
        ax: Float, ay: Float, bx: Float, by: Float, inX: Float, inY: Float,
        wallIn: Float, wallOut: Float,
        /** 0 for a door drawn exactly at the wall faces; otherwise pocket and sliding strokes are
         *  inset by this amount. Swing/bifold leaves ignore it. */
        clearance: Float = 0f,
    ): List<Stroke> {
        val dx = bx - ax; val dy = by - ay
        val len = hypot(dx, dy)
        // A near-zero opening returns no strokes rather than dividing by its length when
        // normalizing.
        if (len < 1e-3f) return emptyList()
        val ux = dx / len; val uy = dy / len
        val sign = if (opensOut) -1f else 1f
        val nx = inX * sign; val ny = inY * sign
        val wsign = if (opensOut) wallOut else wallIn
        val wallMid = (wallIn + wallOut) / 2f
        val out = ArrayList<Stroke>()

        // World point at local (t along the opening, w across the wall).
        fun pt(t: Float, w: Float) = floatArrayOf(ax + ux * t + inX * w, ay + uy * t + inY * w)

        when (type) {
            TapSketch.DoorType.SWING -> {
                // Each Triple is (hinge station, leaf length, station the closed leaf tip
                // reaches). A single leaf hinged at A closes toward len, one hinged at B closes
                // toward 0, and double leaves meet at len / 2.
                val leaves = if (doubleLeaf) listOf(Triple(0f, len / 2f, len / 2f), Triple(len, len / 2f, len / 2f))
                             else listOf(if (hingeAtFrom) Triple(0f, len, len) else Triple(len, len, 0f))
                for ((h, w, aTan) in leaves) {
                    val hp = pt(h, wsign)
                    out.add(Stroke.Line(hp[0], hp[1], hp[0] + nx * w, hp[1] + ny * w))
                    val swingTo = pt(aTan, wsign)
                    // The arc starts on the open leaf and turns the shorter signed way to the
                    // closed position, so a leaf drawn square to the wall gives a sweep of about
                    // ±90.
                    out.add(Stroke.Arc(hp[0], hp[1], w, deg(nx, ny), sweep(deg(nx, ny), deg(swingTo[0] - hp[0], swingTo[1] - hp[1]))))
                }
            }
            TapSketch.DoorType.BIFOLD -> {
                // Each leaf is drawn as two panels: jamb → fold apex → free edge, with the apex pushed
                // out toward the swing side.
                val leaves = if (doubleLeaf) listOf(Pair(0f, len / 2f), Pair(len, len / 2f)) else listOf(Pair(0f, len))
                for ((h, w) in leaves) {
                    // The exact float compare holds because h is always literally 0f or len.
                    val dirT = if (h == 0f) 1f else -1f          // pack inward from each leaf's own jamb
                    val pa = pt(h, wsign); val pb = pt(h + dirT * w, wsign)             // closed leaf (along the wall)
                    val fT = h + dirT * w * 0.5f                                        // the fold station
                    // A leaf with w 0.9 puts the fold 0.45 along and the apex 0.405 off the face.
                    val fo = w / 2f * 0.9f                                              // fold reach (0.9 of a panel)
                    val fx = pt(fT, wsign)[0] + nx * fo
                    val fy = pt(fT, wsign)[1] + ny * fo
                    out.add(Stroke.Line(pa[0], pa[1], fx, fy))                          // panel → apex
                    out.add(Stroke.Line(fx, fy, pb[0], pb[1]))                          // apex → free edge
                }
            }
            TapSketch.DoorType.POCKET -> {
                // A solid line along the wall center across the opening, then each leaf drawn dashed
                // between the (inset) wall faces, extending into the wall past its jamb.
                val inW = wallIn - clearance; val outW = wallOut + clearance
                val a = pt(0f, wallMid); val b = pt(len, wallMid)
                out.add(Stroke.Line(a[0], a[1], b[0], b[1]))
                // The leaf length is signed. A negative length runs past A (t < 0) into the wall,
                // so each leaf is drawn inside the pocket beyond its own jamb.
                val leaves = if (doubleLeaf) listOf(Pair(0f, -len / 2f), Pair(len, len / 2f))
                             else listOf(if (hingeAtFrom) Pair(0f, -len) else Pair(len, len))
                for ((h, w) in leaves) {
                    for (perp in floatArrayOf(inW, outW)) {
                        val p0 = pt(h, perp); val p1 = pt(h + w, perp)
                        out.add(Stroke.Line(p0[0], p0[1], p1[0], p1[1], dashed = true))
                    }
                    val e0 = pt(h + w, inW); val e1 = pt(h + w, outW)
                    out.add(Stroke.Line(e0[0], e0[1], e1[0], e1[1], dashed = true))
                }
            }
            TapSketch.DoorType.SLIDING -> {
                // Two overlapping panels on offset rails either side of the wall center, then an arrow
                // per leaf showing its direction of travel.
                val width = wallIn - wallOut
                val offB = width * 0.25f + clearance / 2f      // rail distance from the wall center
                // The panels overlap by 2 × gap about mid-opening. For len 1.0 one panel runs 0 to
                // 0.62 and the other runs 0.38 to 1.0.
                val gap = Math.min(0.12f * len, len / 4f)
                val railIn = wallMid + offB; val railOut = wallMid - offB
                val p0 = pt(0f, railIn); val g0 = pt(len / 2f + gap, railIn)
                val g1 = pt(len / 2f - gap, railOut); val p1 = pt(len, railOut)
                out.add(Stroke.Line(p0[0], p0[1], g0[0], g0[1]))
                out.add(Stroke.Line(g1[0], g1[1], p1[0], p1[1]))
                val reach = width * 0.6f + clearance
                // Each Triple is (arrow tail station, arrow tip station, offset across the wall),
                // placed reach beyond that leaf's rail.
                val leaves = mutableListOf(Triple(0.25f * len, if (hingeAtFrom) 0.50f * len else 0f, railIn + reach))
                if (doubleLeaf) leaves += Triple(0.75f * len, if (hingeAtFrom) 0.50f * len else 1.00f * len, railOut - reach)
                for ((c0, c1, w) in leaves) {
                    val a = pt(c0, w); val b = pt(c1, w)
                    out.add(Stroke.Line(a[0], a[1], b[0], b[1]))
                    // For len 1.0 each shaft is 0.25 long, so the head sits 0.08 back along the
                    // shaft with barbs 0.048 either side.
                    val vg = Math.min(0.08f * len, Math.abs(c1 - c0) * 0.4f)
                    // s points the barbs back toward the tail, whichever way the arrow travels.
                    val s = if (c1 > c0) -1f else 1f
                    for (tk in floatArrayOf(1f, -1f)) {
                        val e = pt(c1 + s * vg, w + tk * vg * 0.6f)
                        out.add(Stroke.Line(b[0], b[1], e[0], e[1]))
                    }
                }
            }
        }
        return out
    }

    /**
     * The angle is measured from +x toward +y, in (-180, 180].
     */
    private fun deg(x: Float, y: Float) = Math.toDegrees(atan2(y, x).toDouble()).toFloat()

    // Signed angle from [from] to [to], normalized to (-180, 180].
    private fun sweep(from: Float, to: Float): Float { var s = to - from; while (s > 180f) s -= 360f; while (s <= -180f) s += 360f; return s }

    sealed class Stroke {
        data class Arc(val cx: Float, val cy: Float, val r: Float, val startDeg: Float, val sweepDeg: Float) : Stroke()

        data class Line(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val dashed: Boolean = false) : Stroke()
    }
}
