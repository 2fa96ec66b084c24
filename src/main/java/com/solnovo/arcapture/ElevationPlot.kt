package com.solnovo.arcapture

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Draws one facade as a side view: the baseline across the bottom, the cladding shapes, the doors
 * and windows, the roofline and the measured dots. When not compact it also draws the labels and,
 * if given, a small plan of the building.
 */
class ElevationPlot(
    private val density: Float,
    private val dark: Boolean,
    private val compact: Boolean,
    /** Multiplies the text sizes. */
    fontScale: Float = 1f,
) {
    /**
     * Where the length label was drawn on the last frame. Cleared when nothing is drawn, so the view
     * can never respond to a label that is not there.
     */
    var lengthLabel: RectF? = null
        private set

    private val ink = if (dark) 0xFFE8EDF2.toInt() else 0xFF1B3A5C.toInt()
    private val muted = if (dark) 0xFF9AA3AD.toInt() else 0xFF5B6472.toInt()
    private val ground = if (dark) 0xFFB59B76.toInt() else 0xFF7A6A52.toInt()
    private val accent = 0xFFC97A0E.toInt()

    /** Text scales with the display density and with the user's font scale. */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ink; textSize = 12.5f * density * fontScale }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = muted; textSize = 11f * density * fontScale }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = ink; strokeWidth = 2f * density }
    private val grade = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = ground; strokeWidth = 2f * density
        pathEffect = DashPathEffect(floatArrayOf(10f * density, 5f * density), 0f)
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val roof = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFFC97A0E.toInt(); strokeWidth = 2.5f * density
        pathEffect = DashPathEffect(floatArrayOf(8f * density, 5f * density), 0f)
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = 0xFFC97A0E.toInt() }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFFC97A0E.toInt(); strokeWidth = 2f * density }

    /** The building outline drawn inset beside the elevation, with the current wall highlighted. */
    class Plan(val segments: List<FloatArray>, val current: Int, val closed: Boolean)

    // Fill colour per cladding; in dark mode each channel is cut to a third.
    private fun cladding(c: Exterior.Cladding): Int {
        val i = when (c) {
            Exterior.Cladding.STUCCO -> 0xFFEDE6D6
            Exterior.Cladding.VINYL -> 0xFFE2EBF2
            Exterior.Cladding.WOOD_SHAKE -> 0xFFE3CDA8
            Exterior.Cladding.EIFS -> 0xFFEFEAE0
            Exterior.Cladding.WOOD -> 0xFFE8D5B9
            Exterior.Cladding.FIBRE_CEMENT -> 0xFFE4E4E2
            Exterior.Cladding.BRICK -> 0xFFE7C3B0
            Exterior.Cladding.STONE -> 0xFFD9D4CA
            Exterior.Cladding.METAL -> 0xFFD6DDE4
            Exterior.Cladding.PARGING -> 0xFFCFCBC4
        }.toInt()
        if (!dark) return i
        /**
         * In dark mode each RGB channel is divided by three and alpha is forced opaque; for
         * example 0xFFEDE6D6 becomes 0xFF4F4C47.
         */
        return ((i shr 16 and 0xff) / 3 shl 16) or 0xFF000000.toInt() or ((i shr 8 and 0xff) / 3 shl 8) or ((i and 0xff) / 3)
    }

    fun draw(canvas: Canvas, w: Float, h: Float, e: Exterior.Elevation?, plan: Plan? = null) {
        // Cleared before the early return, so a stale label rectangle never outlives an empty
        // frame.
        lengthLabel = null
        if (e == null) {
            small.textAlign = Paint.Align.CENTER
            canvas.drawText(
                if (compact) "tap two corners" else "Tap this side's two bottom corners",
                w / 2, h / 2, small,
            )
            // The paints are shared across draws, so the alignment is put back before returning.
            small.textAlign = Paint.Align.LEFT
            return
        }

        val pad = (if (compact) 10f else 24f) * density
        val bottom = if (compact) 0f else 30f * density

        // Scale and origin from the baseline and the dots.
        var minA = 0f
        // The span starts at zero on both axes, so the left corner and grade are always in view.
        // The 0.5 m minimums keep the span above zero, so a zero length or no dots cannot divide
        // by zero.
        var maxA = maxOf(e.lengthM, 0.5f)
        var minU = 0f
        var maxU = 0.5f
        for (d in e.dots) { minA = min(minA, d.alongM); maxA = max(maxA, d.alongM); minU = min(minU, d.upM); maxU = max(maxU, d.upM) }

        // Leave room for the plan inset when there is one.
        val plot = if (plan != null && !compact) min(w, h) * 0.28f else 0f

        // Pixels per metre, the smaller of the two axis fits. Height gives up 0.6 of the inset
        // size. The value is at least 1, so a tiny view cannot make it zero or negative. With a
        // density of 1, a 1000 px width and a 10 m span, the width fit is 952 / 10 = 95.2.
        val scale = min((w - 2 * pad) / (maxA - minA), (h - 2 * pad - bottom - 0.6f * plot) / (maxU - minU)).coerceAtLeast(1f)
        // Centres the span horizontally. Subtracting minA × scale shifts it right when dots lie
        // left of the corner.
        val left = pad + (w - 2 * pad - (maxA - minA) * scale) / 2 - minA * scale
        // Pixel y of grade. A negative minU raises it, so dots below grade stay above the bottom
        // margin.
        val baseY = h - pad - bottom + minU * scale
        fun x(alongM: Float) = left + alongM * scale
        fun y(upM: Float) = baseY - upM * scale

        // Shapes first: closed ones filled with their cladding, open ones drawn thinner.
        for (s in e.shapes) {
            // The polygon holds x, y pairs in metres; an odd trailing value is ignored.
            val n = s.polygon.size / 2
            if (n == 0) continue
            val p = Path().apply { moveTo(x(s.polygon[0]), y(s.polygon[1])); for (i in 1 until n) lineTo(x(s.polygon[2 * i]), y(s.polygon[2 * i + 1])) }
            // Filled before stroking, so the outline sits on top of the fill.
            if (s.closed) { p.close(); fill.color = cladding(s.material); canvas.drawPath(p, fill) }
            // Set on every pass because openings and the plan change this shared paint.
            line.color = ink; line.strokeWidth = (if (s.closed) 2f else 1.5f) * density
            canvas.drawPath(p, line)
        }

        // The grade line.
        canvas.drawLine(x(minA) - 8 * density, y(0f), x(maxA) + 8 * density, y(0f), grade)

        // Openings, with their width × height above them in feet and inches.
        for (o in e.openings) {
            val glass = if (o.kind == Exterior.Kind.DOOR) (if (dark) 0xFF5A4630.toInt() else 0xFFE9DBC6.toInt())
                        else (if (dark) 0xFF24476B.toInt() else 0xFFCFE3F5.toInt())
            fill.color = glass
            // Head is the higher value, so it becomes the smaller screen y and the top of the
            // rectangle.
            val r = RectF(x(o.fromM), y(o.headM), x(o.fromM + o.widthM), y(o.sillM))
            canvas.drawRect(r, fill)
            line.strokeWidth = 1.5f * density
            line.color = if (o.kind == Exterior.Kind.DOOR) (if (dark) 0xFFD6B48A.toInt() else 0xFF8B5E34.toInt())
                         else (if (dark) 0xFF7FB2E5.toInt() else 0xFF2563EB.toInt())
            canvas.drawRect(r, line)
            if (!compact) {
                val label = TapSketch.feetInches(o.widthM) + "×" + TapSketch.feetInches(o.headM - o.sillM)
                small.textAlign = Paint.Align.CENTER
                // The label is skipped when it is 30 dp or more wider than the opening.
                if (small.measureText(label) < r.width() + 30 * density)
                    canvas.drawText(label, r.centerX(), r.top - 4 * density, small)
                small.textAlign = Paint.Align.LEFT
            }
        }

        // The roofline, then the dots.
        line.color = ink; line.strokeWidth = 2f * density
        if (e.roofline.size >= 2) {
            val p = Path().apply { moveTo(x(e.roofline[0].alongM), y(e.roofline[0].upM)); for (d in e.roofline.drop(1)) lineTo(x(d.alongM), y(d.upM)) }
            canvas.drawPath(p, roof)
        }
        val r = if (compact) 2.5f else 4f
        for (d in e.dots) canvas.drawCircle(x(d.alongM), y(d.upM), r * density, dot)
        e.pending?.let { canvas.drawCircle(x(it.alongM), y(it.upM), 2f * r * density, ring) }

        if (!compact) {
            // The suffix shows when either end is not joined.
            val len = TapSketch.feetInches(e.lengthM) + if (e.leftJoined && e.rightJoined) "" else " (to the taps)"
            text.textAlign = Paint.Align.CENTER
            val labelY = y(0f) + 20 * density
            canvas.drawText(len, x(e.lengthM / 2), labelY, text)
            // The length line is a tap target; remember where it was drawn.
            val w2 = text.measureText(len) / 2
            // The hit area extends 12 dp past each side of the text, from 20 dp above the baseline
            // to 10 dp below.
            lengthLabel = RectF(x(e.lengthM / 2) - w2 - 12 * density, labelY - 20 * density, x(e.lengthM / 2) + w2 + 12 * density, labelY + 10 * density)

            // Each cladding's net area in square feet, at the average of its shape's corners.
            for (s in e.shapes) {
                if (!s.closed || s.areaM2 <= 0f) continue
                val n = s.polygon.size / 2
                var cx = 0f; var cy = 0f
                for (i in 0 until n) { cx += s.polygon[2 * i]; cy += s.polygon[2 * i + 1] }
                // 10.7639 square feet per square metre, rounded, so 10 m² reads "108 SF".
                // String.format uses the default locale.
                val area = String.format("%.0f", s.netM2 * 10.7639f) + " SF"
                canvas.drawText("${s.material.display} $area", x(cx / n), y(cy / n), text)
            }

            if (e.hasPeak) {
                canvas.drawText(
                    "peak ${TapSketch.feetInches(e.peakM)}" + (if (!e.pitch.isNaN()) " · ${Exterior.pitchText(e.pitch)}" else ""),
                    x(e.peakAlongM), y(e.peakM) - 10 * density, text,
                )
            } else if (!e.pitch.isNaN()) {
                // Without a peak, the pitch goes at mid-length above the highest dot.
                canvas.drawText(Exterior.pitchText(e.pitch), x(e.lengthM / 2), y(maxU) - 10 * density, text)
            }
            text.textAlign = Paint.Align.LEFT
            // The eave height, when it was measured.
            if (e.hasEave && !e.eaveLeftM.isNaN()) {
                canvas.drawText(TapSketch.feetInches(e.eaveLeftM), x(0f) + 6 * density, y(e.eaveLeftM) + 16 * density, small)
            }
            // The building's plan, inset in the top right corner.
            if (plan != null) drawPlan(canvas, w - pad - plot, pad * 0.5f, plot, plan)
        }
    }

    private fun drawPlan(canvas: Canvas, left: Float, top: Float, size: Float, p: Plan) {
        // With no segments, no plan is drawn.
        if (p.segments.isEmpty()) return
        // Rotate so the first segment runs level.
        val f = p.segments[0]
        // Each segment is x1, y1, x2, y2. This angle undoes the first segment's direction.
        val ang = -atan2((f[3] - f[1]).toDouble(), (f[2] - f[0]).toDouble()).toFloat()
        val cos = cos(ang); val sin = sin(ang)
        fun tx(ax: Float, ay: Float) = cos * ax - sin * ay
        // Negated so larger plan y is drawn higher on screen, where y grows downward.
        fun ty(ax: Float, ay: Float) = -(sin * ax + cos * ay)
        // Bounds are taken over both endpoints of every segment after rotation.
        var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE; var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (f in p.segments) for (i in 0 until 2) {
            val x = tx(f[2 * i], f[2 * i + 1]); minX = min(minX, x); maxX = max(maxX, x)
            val y = ty(f[2 * i], f[2 * i + 1]); minY = min(minY, y); maxY = max(maxY, y)
        }
        // The larger extent fills the size. Extents under 1 are treated as 1, which also avoids
        // dividing by zero.
        val s = size / max(maxX - minX, maxY - minY).coerceAtLeast(1f)
        for ((i, f) in p.segments.withIndex()) {
            // The current wall is drawn thicker and in the accent colour.
            line.color = if (i == p.current) accent else muted
            line.strokeWidth = (if (i == p.current) 3f else 1.5f) * density
            // Centred horizontally and aligned to the top.
            canvas.drawLine(
                left + (size - (maxX - minX) * s) / 2 + (tx(f[0], f[1]) - minX) * s, top + (ty(f[0], f[1]) - minY) * s,
                left + (size - (maxX - minX) * s) / 2 + (tx(f[2], f[3]) - minX) * s, top + (ty(f[2], f[3]) - minY) * s, line,
            )
        }
        // Restores the shared line paint for the next frame.
        line.color = ink; line.strokeWidth = 2f * density
    }
}
