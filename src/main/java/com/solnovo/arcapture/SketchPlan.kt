package com.solnovo.arcapture

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * SketchPlan — draws a capture's tapped rooms with android.graphics: walls 4 in
 * thick outside each room's inside outline, wall lengths in feet and inches,
 * openings with their door glyphs, cabinets, stairs, wall ends, closets, wet
 * lines and cells, drying equipment, room names, and the corners, openings and
 * spots the live map marks. [draw] fits the plan to a view; [drawPrint] draws
 * it at an exact scale.
 *
 * Everything is laid out in the outlines' uv metres (u across, v down the
 * page); plan points map into uv through the capture's theta, as
 * [TapSketch.Outline.toU] / [TapSketch.Outline.toV] do.
 */
class SketchPlan(
    private val showGrid: Boolean,
    /** Scales line widths and text: pixels (or points) per dp. */
    private val density: Float,
    /** Adds each room's floor area under its name. */
    private val showFloorLabels: Boolean,
) {

    class Palette(val background: Int, val muted: Int)

    val palette = Palette(background = PAPER, muted = MUTED)

    /** Corner numbers (from 1, as the lines say "corner N") of the current room to ring. */
    var ringCorners: Set<Int> = emptySet()

    /** Openings to mark, each as (room index, the opening's first tap id). */
    var markOpenings: Set<Pair<Int, Int>> = emptySet()

    /** Stand spots, in plan metres as [SpotPlanner.suggest] gives them. */
    var spots: List<SpotMark> = emptyList()

    /** Drying equipment to draw ([Moisture.equipmentOf]); null draws none. */
    var equipment: Equipment? = null

    class SpotMark(val x: Float, val y: Float)

    /** Air movers and dehumidifiers in uv metres, heading in degrees from +u toward +v. */
    class Equipment(val movers: List<Mover>, val dehus: List<Dehu>) {
        class Mover(val x: Float, val y: Float, val headingDeg: Float)
        class Dehu(val x: Float, val y: Float, val headingDeg: Float)
    }

    /** The last [draw]'s layout, so that a touch on the drawn plan maps back to uv metres. */
    private var drawn: Layout? = null

    /** The uv metres under canvas point ([x], [y]) of the last [draw], or null before one. */
    fun uvAt(x: Float, y: Float): FloatArray? = drawn?.let { floatArrayOf((x - it.ox) / it.scale, (y - it.oy) / it.scale) }

    /** Canvas units per metre in the last [draw]; 0 before one. */
    val drawnScale: Float get() = drawn?.scale ?: 0f

    /** uv metres to canvas units: [scale] per metre, uv origin at (ox, oy); plan points turn by -theta. */
    private class Layout(val scale: Float, val ox: Float, val oy: Float, theta: Float) {
        private val c = cos(-theta)
        private val s = sin(-theta)
        fun x(u: Float) = ox + u * scale
        fun y(v: Float) = oy + v * scale
        fun u(x: Float, y: Float) = c * x - s * y
        fun v(x: Float, y: Float) = -(s * x + c * y)
        /** A plan point, moved into room space by the room's outline first. */
        fun px(o: TapSketch.Outline?, p: TapSketch.Point): FloatArray {
            val q = o?.room(p) ?: p
            return floatArrayOf(x(u(q.x, q.y)), y(v(q.x, q.y)))
        }
    }

    private fun paint(color: Int, widthDp: Float = 0f, fill: Boolean = false) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = if (fill) Paint.Style.FILL else Paint.Style.STROKE
            strokeWidth = widthDp * density
            strokeCap = Paint.Cap.ROUND
        }

    private val wallPaint = paint(INK, fill = true)
    private val heldPaint = paint(HELD, fill = true)
    private val otherWallPaint = paint(MUTED, fill = true)
    private val linePaint = paint(INK, 1f)
    private val thinPaint = paint(INK, 0.6f)
    private val wallEndPaint = paint(INK).apply { strokeCap = Paint.Cap.BUTT }
    private val dashPaint = paint(MUTED, 1f).apply { pathEffect = DashPathEffect(floatArrayOf(4f * density, 3f * density), 0f) }
    private val gridPaint = paint(GRID, 0.5f)
    private val doorPaint = paint(DOOR, 1f)
    private val doorDashPaint = paint(DOOR, 1f).apply { pathEffect = DashPathEffect(floatArrayOf(3f * density, 2f * density), 0f) }
    private val windowPaint = paint(WINDOW, 1f)
    private val closetFill = paint(CLOSET_FILL, fill = true)
    private val closetLine = paint(CLOSET, 0.8f)
    private val cabinetFill = paint(CABINET_FILL, fill = true)
    private val cabinetLine = paint(MUTED, 0.8f)
    private val upperLine = paint(MUTED, 0.8f).apply { pathEffect = DashPathEffect(floatArrayOf(3f * density, 2f * density), 0f) }
    private val stairPaint = paint(STAIRS, 0.8f)
    private val wetLinePaint = paint(WET, 3f)
    private val floorCellPaint = paint(WET_FLOOR, fill = true)
    private val ceilingCellPaint = paint(WET_CEILING, fill = true)
    private val markPaint = paint(MARK, 3f)
    private val moverPaint = paint(MOVER, fill = true)
    private val dehuPaint = paint(DEHU, fill = true)
    private val spotPaint = paint(SPOT, 1.5f)
    private val dotPaint = paint(INK, fill = true)
    private val cameraPaint = paint(CAMERA, fill = true)
    private val haloPaint = paint(-0x1, 1.5f)
    private val lengthText = text(MUTED, 9f)
    private val tapeText = text(TAPE, 9f).apply { typeface = Typeface.DEFAULT_BOLD }
    private val nameText = text(NAVY, 11f).apply { typeface = Typeface.DEFAULT_BOLD }
    private val areaText = text(MUTED, 8.5f)
    private val smallText = text(CLOSET, 7.5f)

    private fun text(color: Int, sizeDp: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color; textSize = sizeDp * density; textAlign = Paint.Align.CENTER
    }

    // ── Entry points ─────────────────────────────────────────────────────

    /** The live map: [snap] fitted into [w] x [h], with [current] (the camera, in plan metres). */
    fun draw(canvas: Canvas, snap: TapCapture.CaptureSnapshot, w: Float, h: Float, current: TapSketch.Point?) {
        val lay0 = Layout(1f, 0f, 0f, snap.theta)
        val rings = ringsOf(snap)
        val b = bounds(snap, rings, lay0) ?: RectF(0f, 0f, 0f, 0f)
        if (current != null) b.union(lay0.u(current.x, current.y), lay0.v(current.x, current.y))
        // At least 2 m across, so a first corner does not fill the view.
        val bw = max(b.width(), MIN_FIT_M); val bh = max(b.height(), MIN_FIT_M)
        val pad = FIT_PAD_DP * density
        val scale = max(min((w - 2 * pad) / bw, (h - 2 * pad) / bh), 1e-3f)
        val lay = Layout(scale, w / 2f - b.centerX() * scale, h / 2f - b.centerY() * scale, snap.theta)
        drawn = lay
        if (showGrid) drawGrid(canvas, lay, w, h)
        render(canvas, snap, lay, rings, w, h, live = true)
        current?.let {
            val p = lay.px(null, it)
            canvas.drawCircle(p[0], p[1], 5f * density, cameraPaint)
            canvas.drawCircle(p[0], p[1], 5f * density, haloPaint)
        }
    }

    /** Width and height in metres of what [drawPrint] draws (walls and closets included, labels not). */
    fun printExtentM(snap: TapCapture.CaptureSnapshot): FloatArray {
        val b = bounds(snap, ringsOf(snap), Layout(1f, 0f, 0f, snap.theta)) ?: return floatArrayOf(0f, 0f)
        return floatArrayOf(b.width(), b.height())
    }

    /** The plan at exactly [unitsPerM] canvas units per metre, centred in [w] x [h]. */
    fun drawPrint(canvas: Canvas, snap: TapCapture.CaptureSnapshot, w: Float, h: Float, unitsPerM: Float) {
        val rings = ringsOf(snap)
        val b = bounds(snap, rings, Layout(1f, 0f, 0f, snap.theta)) ?: return
        val lay = Layout(unitsPerM, (w - b.width() * unitsPerM) / 2f - b.left * unitsPerM,
            (h - b.height() * unitsPerM) / 2f - b.top * unitsPerM, snap.theta)
        render(canvas, snap, lay, rings, w, h, live = false)
    }

    // ── Layout ───────────────────────────────────────────────────────────

    /** Each room's outline as a closet ring; clockwise when the uv shoelace area is positive. */
    private fun ringsOf(snap: TapCapture.CaptureSnapshot): List<ClosetSpace.Ring?> = snap.rooms.map { t ->
        t.outline?.takeIf { it.vertexCount >= 3 }?.let { ClosetSpace.Ring(it.uv, ClosetSpace.area2(it.uv) > 0f) }
    }

    /** The closet polygons of room [i], in uv metres. */
    private fun closetsOf(snap: TapCapture.CaptureSnapshot, rings: List<ClosetSpace.Ring?>, i: Int): List<FloatArray> {
        val t = snap.rooms[i]
        return t.placed.filter { it.opening.label == TapSketch.Label.CLOSET_DOOR && it.edge >= 0 && t.closets.contains(it.opening.first.id) }
            .mapNotNull { ClosetSpace.behind(rings, i, it.edge, it.fromM, it.widthM) }
    }

    /** Bounds in uv metres of everything drawn to scale, or null when nothing is. */
    private fun bounds(snap: TapCapture.CaptureSnapshot, rings: List<ClosetSpace.Ring?>, lay: Layout): RectF? {
        var r: RectF? = null
        fun add(u: Float, v: Float) { r?.union(u, v) ?: run { r = RectF(u, v, u, v) } }
        fun addPlan(o: TapSketch.Outline?, p: TapSketch.Point) { val q = lay.px(o, p); add(q[0], q[1]) }
        snap.rooms.forEachIndexed { i, t ->
            val o = t.outline
            if (o != null && o.vertexCount >= 3) {
                // The walls stand outside the inside outline.
                val outer = outerRing(o.uv, WALL_M)
                for (k in 0 until o.vertexCount) add(outer[2 * k], outer[2 * k + 1])
                for (c in closetsOf(snap, rings, i)) for (k in 0 until c.size / 2) add(c[2 * k], c[2 * k + 1])
                for (pc in t.placedCabinets) for (q in cabinetCorners(pc, lay)) add(q[0], q[1])
            } else {
                t.corners.forEach { addPlan(o, it) }
                (t.items + t.walls).forEach { addPlan(o, it.p1); addPlan(o, it.p2) }
                t.cabinets.forEach { addPlan(o, it.p1); addPlan(o, it.p2) }
                t.pending?.let { addPlan(o, it) }
            }
            t.wallEnds.forEach { addPlan(o, it.p); addPlan(o, it.q) }
            t.stairs.forEach { s -> s.points.forEach { addPlan(o, it) } }
            t.pendingStairs.forEach { addPlan(o, it) }
        }
        return r
    }

    /** The outline pushed out by [d] on every side (mitred corners), in the same order. */
    private fun outerRing(uv: FloatArray, d: Float): FloatArray {
        val n = uv.size / 2
        val sign = if (ClosetSpace.area2(uv) > 0f) 1f else -1f
        val out = FloatArray(uv.size)
        for (i in 0 until n) {
            val a = outward(uv, (i - 1 + n) % n, sign); val b = outward(uv, i, sign)
            // The mitre: the sum of the two normals scaled so that each wall keeps its thickness.
            val k = d / max(1f + a[0] * b[0] + a[1] * b[1], 0.2f)
            out[2 * i] = uv[2 * i] + (a[0] + b[0]) * k
            out[2 * i + 1] = uv[2 * i + 1] + (a[1] + b[1]) * k
        }
        return out
    }

    /** Unit outward normal of edge [k]; [sign] is +1 for a positive uv shoelace area. */
    private fun outward(uv: FloatArray, k: Int, sign: Float): FloatArray {
        val n = uv.size / 2; val j = (k + 1) % n
        val dx = uv[2 * j] - uv[2 * k]; val dy = uv[2 * j + 1] - uv[2 * k + 1]
        val len = hypot(dx, dy)
        if (len < 1e-6f) return floatArrayOf(0f, 0f)
        return floatArrayOf(sign * dy / len, -sign * dx / len)
    }

    /** Edge [k] of a packed outline: its start, unit direction, length and outward normal. */
    private inner class Wall(uv: FloatArray, k: Int, sign: Float) {
        val ax = uv[2 * k]; val ay = uv[2 * k + 1]
        private val j = (k + 1) % (uv.size / 2)
        val len = hypot(uv[2 * j] - ax, uv[2 * j + 1] - ay)
        val dx = (uv[2 * j] - ax) / max(len, 1e-4f); val dy = (uv[2 * j + 1] - ay) / max(len, 1e-4f)
        val nrm = outward(uv, k, sign)
        /** The uv point [s] along the wall and [off] out from its inside face. */
        fun at(s: Float, off: Float = 0f) = floatArrayOf(ax + dx * s + nrm[0] * off, ay + dy * s + nrm[1] * off)
    }

    /** A placed cabinet's footprint in uv metres: its run, [TapSketch.PlacedCabinet.depthM] into the room. */
    private fun cabinetCorners(pc: TapSketch.PlacedCabinet, lay: Layout): List<FloatArray> {
        val au = lay.u(pc.a.x, pc.a.y); val av = lay.v(pc.a.x, pc.a.y)
        val bu = lay.u(pc.b.x, pc.b.y); val bv = lay.v(pc.b.x, pc.b.y)
        var nu = lay.u(pc.inX, pc.inY); var nv = lay.v(pc.inX, pc.inY)
        if (abs(nu) + abs(nv) < 1e-6f) {
            // An island has no wall: its depth goes to the side its back lies, as [TapSketch.islands]
            // lays it; with no back known, to the left of its run.
            val len = max(hypot(bu - au, bv - av), 1e-6f)
            nu = -(bv - av) / len; nv = (bu - au) / len
            val p1 = pc.cabinet.p1
            val back = pc.cabinet.backPoint
            if (back != null && lay.u(back.x - p1.x, back.y - p1.y) * nu + lay.v(back.x - p1.x, back.y - p1.y) * nv < 0f) {
                nu = -nu; nv = -nv
            }
        }
        val d = pc.depthM
        val tip = floatArrayOf(au + nu * d, av + nv * d)
        return if (pc.cabinet.shape == TapSketch.BlockShape.TRIANGLE)
            listOf(floatArrayOf(au, av), floatArrayOf(bu, bv), tip)
        else listOf(floatArrayOf(au, av), floatArrayOf(bu, bv), floatArrayOf(bu + nu * d, bv + nv * d), tip)
    }

    // ── Drawing ──────────────────────────────────────────────────────────

    private fun drawGrid(canvas: Canvas, lay: Layout, w: Float, h: Float) {
        // One line a metre, when they stand at least 6 dp apart.
        if (lay.scale < 6f * density) return
        var u = Math.floor((-lay.ox / lay.scale).toDouble()).toFloat()
        while (lay.x(u) <= w) { canvas.drawLine(lay.x(u), 0f, lay.x(u), h, gridPaint); u += 1f }
        var v = Math.floor((-lay.oy / lay.scale).toDouble()).toFloat()
        while (lay.y(v) <= h) { canvas.drawLine(0f, lay.y(v), w, lay.y(v), gridPaint); v += 1f }
    }

    private fun render(
        canvas: Canvas, snap: TapCapture.CaptureSnapshot, lay: Layout, rings: List<ClosetSpace.Ring?>,
        w: Float, h: Float, live: Boolean,
    ) {
        val rooms = snap.rooms.indices
        for (i in rooms) drawCells(canvas, snap.rooms[i], lay)
        for (i in rooms) for (c in closetsOf(snap, rings, i)) {
            val path = polyPath(c, lay)
            canvas.drawPath(path, closetFill); canvas.drawPath(path, closetLine)
            val (cu, cv) = centroid(c)
            canvas.drawText("CL", lay.x(cu), lay.y(cv) + smallText.textSize * 0.35f, smallText)
        }
        for (i in rooms) drawFixtures(canvas, snap.rooms[i], lay)
        for (i in rooms) {
            val t = snap.rooms[i]
            val o = t.outline
            if (o != null && o.vertexCount >= 3) drawWalls(canvas, t, o, i, lay, live && i != snap.current)
            else drawUnclosed(canvas, t, lay)
        }
        for (i in rooms) drawMarks(canvas, snap.rooms[i], lay, live)
        val cur = snap.rooms.getOrNull(snap.current)
        if (cur != null) for (n in ringCorners) cur.corners.getOrNull(n - 1)?.let {
            val p = lay.px(cur.outline, it)
            canvas.drawCircle(p[0], p[1], 7f * density, markPaint)
        }
        equipment?.let { e ->
            val r = 0.22f * lay.scale
            for (m in e.movers) {
                val a = Math.toRadians(m.headingDeg.toDouble()); val ca = cos(a).toFloat(); val sa = sin(a).toFloat()
                val x = lay.x(m.x); val y = lay.y(m.y)
                canvas.drawPath(Path().apply {
                    moveTo(x + ca * r, y + sa * r)
                    lineTo(x - ca * r - sa * r * 0.7f, y - sa * r + ca * r * 0.7f)
                    lineTo(x - ca * r + sa * r * 0.7f, y - sa * r - ca * r * 0.7f)
                    close()
                }, moverPaint)
            }
            for (d in e.dehus) {
                val x = lay.x(d.x); val y = lay.y(d.y)
                canvas.save(); canvas.rotate(d.headingDeg, x, y)
                canvas.drawRect(x - r, y - r * 0.75f, x + r, y + r * 0.75f, dehuPaint)
                canvas.drawLine(x, y, x + r * 1.4f, y, haloPaint)
                canvas.restore()
            }
        }
        for (s in spots) {
            val x = lay.x(lay.u(s.x, s.y)); val y = lay.y(lay.v(s.x, s.y))
            canvas.drawCircle(x, y, 6f * density, spotPaint)
            canvas.drawCircle(x, y, 1.5f * density, spotPaint)
        }
        drawNames(canvas, snap, lay, w, h)
    }

    /** Wet floor and ceiling cells, [Moisture.CELL_M] squares in uv. */
    private fun drawCells(canvas: Canvas, t: TapSketch.Snapshot, lay: Layout) {
        val c = Moisture.CELL_M
        for ((cells, p) in listOf(t.floorCells to floorCellPaint, t.ceilingCells to ceilingCellPaint))
            for (cell in cells) {
                val u = Moisture.colOf(cell) * c; val v = Moisture.rowOf(cell) * c
                canvas.drawRect(lay.x(u), lay.y(v), lay.x(u + c), lay.y(v + c), p)
            }
    }

    /** Cabinets and fixtures, then stairs with their treads and an arrow up. */
    private fun drawFixtures(canvas: Canvas, t: TapSketch.Snapshot, lay: Layout) {
        for (pc in t.placedCabinets) {
            val pts = cabinetCorners(pc, lay)
            val path = polyPath(pts.flatMap { listOf(it[0], it[1]) }.toFloatArray(), lay)
            canvas.drawPath(path, cabinetFill)
            canvas.drawPath(path, if (pc.tier == TapSketch.Tier.WALL) upperLine else cabinetLine)
            if (pc.tier.isFixture) {
                val cu = pts.sumOf { it[0].toDouble() }.toFloat() / pts.size
                val cv = pts.sumOf { it[1].toDouble() }.toFloat() / pts.size
                canvas.drawText(pc.tier.word, lay.x(cu), lay.y(cv) + smallText.textSize * 0.35f, smallText)
            }
        }
        for (s in t.stairs) {
            val q = s.points.map { lay.px(t.outline, it) }
            if (q.size < 4) continue
            canvas.drawPath(polyPx(q), stairPaint)
            // Treads about 11 in apart, parallel to the risers 0-1 and 2-3.
            val n = max(1, (s.runM / TREAD_M).roundToInt())
            for (k in 1 until n) {
                val f = k.toFloat() / n
                canvas.drawLine(lerp(q[0][0], q[3][0], f), lerp(q[0][1], q[3][1], f),
                    lerp(q[1][0], q[2][0], f), lerp(q[1][1], q[2][1], f), stairPaint)
            }
            val bx = (q[0][0] + q[1][0]) / 2f; val by = (q[0][1] + q[1][1]) / 2f
            val tx = (q[2][0] + q[3][0]) / 2f; val ty = (q[2][1] + q[3][1]) / 2f
            arrow(canvas, bx, by, tx, ty, stairPaint)
        }
    }

    /** A closed room: its wall bands with gaps at openings, lengths, windows, door glyphs, wet lines. */
    private fun drawWalls(canvas: Canvas, t: TapSketch.Snapshot, o: TapSketch.Outline, room: Int, lay: Layout, other: Boolean) {
        val uv = o.uv; val n = o.vertexCount
        val sign = if (ClosetSpace.area2(uv) > 0f) 1f else -1f
        val outer = outerRing(uv, WALL_M)
        // One path a paint, so the mitred joins show no seams.
        val bands = LinkedHashMap<Paint, Path>()
        for (k in 0 until n) {
            val wall = Wall(uv, k, sign)
            val len = wall.len
            if (len < 1e-4f) continue
            // Solid runs between the openings; the ends keep the mitred corners.
            val gaps = t.placed.filter { it.edge == k && it.opening.label != TapSketch.Label.WINDOW }
                .map { it.fromM.coerceIn(0f, len) to (it.fromM + it.widthM).coerceIn(0f, len) }.sortedBy { it.first }
            var from = 0f
            val fill = if (other) otherWallPaint else if (o.uvEdgeHeld(k)) heldPaint else wallPaint
            for ((g0, g1) in gaps + (len to len)) {
                if (g0 > from) {
                    fun outerAt(s: Float) = when (s) {
                        0f -> floatArrayOf(outer[2 * k], outer[2 * k + 1])
                        len -> { val j = (k + 1) % n; floatArrayOf(outer[2 * j], outer[2 * j + 1]) }
                        else -> wall.at(s, WALL_M)
                    }
                    val a = wall.at(from); val b = wall.at(g0); val c = outerAt(g0); val d = outerAt(from)
                    bands.getOrPut(fill) { Path() }.addPath(polyPath(floatArrayOf(a[0], a[1], b[0], b[1], c[0], c[1], d[0], d[1]), lay))
                }
                from = max(from, g1)
            }
            // The length, outside the wall; a wall typed from a tape shows the tape.
            if (len >= 0.2f) {
                val p = if (o.uvEdgeCorrected(k)) tapeText else lengthText
                val s = TapSketch.feetInches(o.uvWallLengthM(k))
                val nrm = wall.nrm
                val off = WALL_M * lay.scale + 3f * density + abs(nrm[0]) * p.measureText(s) / 2f + abs(nrm[1]) * p.textSize * 0.6f
                val mid = wall.at(len / 2f)
                canvas.drawText(s, lay.x(mid[0]) + nrm[0] * off, lay.y(mid[1]) + nrm[1] * off + p.textSize * 0.35f, p)
            }
        }
        for ((p, path) in bands) canvas.drawPath(path, p)
        for (m in t.placed) {
            if (m.edge !in 0 until n) continue
            val wall = Wall(uv, m.edge, sign)
            val pa = wall.at(m.fromM.coerceIn(0f, wall.len)); val pb = wall.at((m.fromM + m.widthM).coerceIn(0f, wall.len))
            val nrm = wall.nrm
            fun seg(p: FloatArray, q: FloatArray, off0: Float, off1: Float, paint: Paint) = canvas.drawLine(
                lay.x(p[0] + nrm[0] * off0), lay.y(p[1] + nrm[1] * off0),
                lay.x(q[0] + nrm[0] * off1), lay.y(q[1] + nrm[1] * off1), paint)
            val style = m.style
            when {
                m.opening.label == TapSketch.Label.WINDOW -> {
                    // A window: the wall band stays, crossed by the glass line.
                    seg(pa, pb, WALL_M / 2f, WALL_M / 2f, windowPaint)
                    seg(pa, pa, 0f, WALL_M, windowPaint); seg(pb, pb, 0f, WALL_M, windowPaint)
                }
                style != null -> for (st in DoorGlyph.strokes(style.type, style.double, m.hingeAtFrom, style.opensOut,
                    lay.x(pa[0]), lay.y(pa[1]), lay.x(pb[0]), lay.y(pb[1]), -nrm[0], -nrm[1],
                    0f, -WALL_M * lay.scale)) {
                    when (st) {
                        is DoorGlyph.Stroke.Line ->
                            canvas.drawLine(st.x1, st.y1, st.x2, st.y2, if (st.dashed) doorDashPaint else doorPaint)
                        is DoorGlyph.Stroke.Arc -> canvas.drawArc(st.cx - st.r, st.cy - st.r, st.cx + st.r, st.cy + st.r,
                            st.startDeg, st.sweepDeg, false, doorPaint)
                    }
                }
                else -> { seg(pa, pa, 0f, WALL_M, thinPaint); seg(pb, pb, 0f, WALL_M, thinPaint) }
            }
            if (markOpenings.contains(room to m.opening.first.id)) seg(pa, pb, WALL_M / 2f, WALL_M / 2f, markPaint)
        }
        for (wl in t.wet) {
            if (wl.edge !in 0 until n) continue
            val wall = Wall(uv, wl.edge, sign)
            // Along the inside face, just off the wall.
            val inset = -1.5f * density / lay.scale
            val a = wall.at(wl.fromM.coerceIn(0f, wall.len), inset); val b = wall.at(wl.toM.coerceIn(0f, wall.len), inset)
            canvas.drawLine(lay.x(a[0]), lay.y(a[1]), lay.x(b[0]), lay.y(b[1]), wetLinePaint)
        }
    }

    /** A room still being tapped: its chain, its walls and openings as tapped, its corners. */
    private fun drawUnclosed(canvas: Canvas, t: TapSketch.Snapshot, lay: Layout) {
        val xy = t.chainXy
        for (k in 0 until xy.size / 2 - 1) {
            val a = lay.px(null, TapSketch.Point(xy[2 * k], xy[2 * k + 1], 0f))
            val b = lay.px(null, TapSketch.Point(xy[2 * k + 2], xy[2 * k + 3], 0f))
            canvas.drawLine(a[0], a[1], b[0], b[1], if (t.chainHeld.getOrElse(k) { false }) dashPaint else linePaint)
        }
        for (it in t.walls + t.items) {
            val a = lay.px(null, it.p1); val b = lay.px(null, it.p2)
            canvas.drawLine(a[0], a[1], b[0], b[1], when (it.label) {
                TapSketch.Label.WALL -> linePaint
                TapSketch.Label.WINDOW -> windowPaint
                TapSketch.Label.DOOR, TapSketch.Label.CLOSET_DOOR -> doorPaint
                else -> dashPaint
            })
        }
        for (c in t.cabinets) {
            val a = lay.px(null, c.p1); val b = lay.px(null, c.p2)
            canvas.drawLine(a[0], a[1], b[0], b[1], cabinetLine)
        }
    }

    /** Wall ends, corners, a half-tapped item and stairs in progress. */
    private fun drawMarks(canvas: Canvas, t: TapSketch.Snapshot, lay: Layout, live: Boolean) {
        val o = t.outline
        for (e in t.wallEnds) {
            val a = lay.px(o, e.p); val b = lay.px(o, e.q)
            wallEndPaint.strokeWidth = max(WALL_M * lay.scale, density)
            canvas.drawLine(a[0], a[1], b[0], b[1], wallEndPaint)
        }
        if (!live) return
        val r = 2.2f * density
        for (c in t.corners) lay.px(o, c).let { canvas.drawCircle(it[0], it[1], r, dotPaint) }
        for (p in t.pendingStairs) lay.px(o, p).let { canvas.drawCircle(it[0], it[1], r, stairPaint) }
        t.pending?.let { p -> lay.px(o, p).let { canvas.drawCircle(it[0], it[1], r * 1.6f, markPaint) } }
    }

    /** Room names placed with [RoomNamePlace], inside where they fit, else outside with a leader. */
    private fun drawNames(canvas: Canvas, snap: TapCapture.CaptureSnapshot, lay: Layout, w: Float, h: Float) {
        val polys = snap.rooms.map { t ->
            t.outline?.takeIf { it.vertexCount >= 3 }?.uv?.let { uv ->
                FloatArray(uv.size) { k -> if (k % 2 == 0) lay.x(uv[k]) else lay.y(uv[k]) }
            }
        }
        val all = polys.filterNotNull()
        val taken = ArrayList<RoomNamePlace.Box>()
        snap.rooms.forEachIndexed { i, t ->
            val poly = polys[i] ?: return@forEachIndexed
            val name = snap.names.getOrNull(i) ?: return@forEachIndexed
            val area = if (showFloorLabels) PlanPdf.sqFt(abs(ClosetSpace.area2(t.outline!!.uv)) / 2f) else null
            fun size(scale: Float): RoomNamePlace.Size {
                val tw = max(nameText.measureText(name), if (area != null) areaText.measureText(area) else 0f)
                val th = nameText.textSize + if (area != null) areaText.textSize * 1.2f else 0f
                return RoomNamePlace.Size(scale, tw * scale / 2f + 2f * density, th * scale / 2f + density)
            }
            val (cu, cv) = centroid(t.outline!!.uv)
            val cx = lay.x(cu); val cy = lay.y(cv)
            val spot = RoomNamePlace.place(poly, all, taken, cx, cy, listOf(size(1f), size(0.8f), size(0.65f)), size(0.8f),
                w, h, 3f * density, 4f * density, all.filter { it !== poly })
            taken += spot.box
            if (spot.outside) {
                val (lx, ly) = RoomNamePlace.edgeToward(spot, cx, cy)
                canvas.drawLine(lx, ly, cx, cy, thinPaint)
            }
            val s = spot.size.scale
            val top = spot.y - spot.size.hh + density
            val np = Paint(nameText).apply { textSize = nameText.textSize * s }
            canvas.drawText(name, spot.x, top + np.textSize * 0.85f, np)
            if (area != null) {
                val ap = Paint(areaText).apply { textSize = areaText.textSize * s }
                canvas.drawText(area, spot.x, top + np.textSize + ap.textSize * 1.05f, ap)
            }
        }
    }

    // ── Small geometry ───────────────────────────────────────────────────

    private fun polyPath(uv: FloatArray, lay: Layout) = Path().apply {
        for (k in 0 until uv.size / 2) {
            if (k == 0) moveTo(lay.x(uv[0]), lay.y(uv[1])) else lineTo(lay.x(uv[2 * k]), lay.y(uv[2 * k + 1]))
        }
        close()
    }

    private fun polyPx(q: List<FloatArray>) = Path().apply {
        q.forEachIndexed { k, p -> if (k == 0) moveTo(p[0], p[1]) else lineTo(p[0], p[1]) }
        close()
    }

    private fun arrow(canvas: Canvas, x0: Float, y0: Float, x1: Float, y1: Float, p: Paint) {
        val len = hypot(x1 - x0, y1 - y0)
        if (len < 1f) return
        canvas.drawLine(x0, y0, x1, y1, p)
        val ux = (x1 - x0) / len; val uy = (y1 - y0) / len
        val hd = min(len * 0.3f, 6f * density)
        canvas.drawLine(x1, y1, x1 - ux * hd - uy * hd * 0.6f, y1 - uy * hd + ux * hd * 0.6f, p)
        canvas.drawLine(x1, y1, x1 - ux * hd + uy * hd * 0.6f, y1 - uy * hd - ux * hd * 0.6f, p)
    }

    private fun lerp(a: Float, b: Float, f: Float) = a + (b - a) * f

    /** Area centroid of a packed polygon; the vertex mean when it has no area. */
    private fun centroid(p: FloatArray): Pair<Float, Float> {
        val n = p.size / 2
        val a2 = ClosetSpace.area2(p)
        if (abs(a2) < 1e-6f) return (0 until n).map { p[2 * it] }.average().toFloat() to (0 until n).map { p[2 * it + 1] }.average().toFloat()
        var cx = 0f; var cy = 0f
        for (k in 0 until n) {
            val j = (k + 1) % n
            val c = p[2 * k] * p[2 * j + 1] - p[2 * j] * p[2 * k + 1]
            cx += (p[2 * k] + p[2 * j]) * c; cy += (p[2 * k + 1] + p[2 * j + 1]) * c
        }
        return cx / (3f * a2) to cy / (3f * a2)
    }

    companion object {
        /** Walls are drawn 4 in thick. */
        const val WALL_M = 0.1016f
        private const val TREAD_M = 0.28f
        private const val MIN_FIT_M = 2f
        private const val FIT_PAD_DP = 18f

        private const val PAPER = -0x70a0604       // #F8F5F9FC, nearly opaque paper
        private const val INK = -15064016          // #1A2430
        private const val NAVY = -14992804         // #1B3A5C
        private const val MUTED = -10787726        // #5B6472
        private const val HELD = -3705088          // #C77700, a wall whose size is still being checked
        private const val TAPE = -14979526         // #1B6E3A, a length typed from a tape
        private const val GRID = -2235414          // #DDE3EA
        private const val DOOR = -7714030          // #8A4B12
        private const val WINDOW = -13664319       // #2F7FC1
        private const val CLOSET = -9810797        // #6A4C93
        private const val CLOSET_FILL = -1185802   // #EDE7F6
        private const val CABINET_FILL = -1511692  // #E8EEF4
        private const val STAIRS = -13154481       // #37474F
        private const val WET = -15374912          // #1565C0
        private const val WET_FLOOR = 0x6690CAF9   // light blue, see-through
        private const val WET_CEILING = 0x55CE93D8 // light purple, see-through
        private const val MARK = -689152           // #F57C00
        private const val MOVER = -16742021        // #00897B
        private const val DEHU = -9823334          // #6A1B9A
        private const val SPOT = -13730510         // #2E7D32
        private const val CAMERA = -14776091       // #1E88E5
    }
}
