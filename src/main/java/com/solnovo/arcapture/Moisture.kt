package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Moisture — moisture mapped on a room's cell grid, and the bridge from the
 * sketch's metres to DryingPlan's feet.
 */
object Moisture {
    /** What a wall is made of: [json] is the stored name, [display] the label shown. */
    enum class Material(val json: String, val display: String) {
        DRYWALL("drywall", "Drywall"),
        WOOD_FRAMING("woodFraming", "Wood framing"),
        PANELING("paneling", "Paneling"),
        CONCRETE("concrete", "Concrete");
        /**
         * Null or an unrecognised name gives null.
         */
        companion object { fun ofJson(s: String?) = entries.find { it.json == s } }
    }

    /** Cell edge: 3 in, in metres. */
    const val CELL_M = 0.0762f
    /** Probe-brush radius in metres. */
    const val BRUSH_RADIUS_M = 0.23f
    /** Wall base band: 2 ft, in metres. */
    const val WALL_BASE_M = 0.6096f

    /** Feet per metre. */
    private const val FT = 3.280839895013123

    /** Packs a column and row into one cell key. */
    fun cell(col: Int, row: Int): Long = (col.toLong() shl 32) or (row.toLong() and 0xFFFFFFFFL)
    /**
     * The arithmetic shift brings back a negative column intact.
     */
    fun colOf(cell: Long): Int = (cell shr 32).toInt()
    /**
     * The low 32 bits were masked when packing, so a negative row cannot overwrite the column;
     * cell(1, -1) reads back as 1 and -1.
     */
    fun rowOf(cell: Long): Int = (cell and 0xFFFFFFFFL).toInt()

    /** The cell's centre in metres. */
    fun centreU(cell: Long): Float = (colOf(cell) + 0.5f) * CELL_M
    fun centreV(cell: Long): Float = (rowOf(cell) + 0.5f) * CELL_M

    /** Even-odd containment over a flat uv polygon ([u0,v0,u1,v1,…]). */
    fun inside(uv: FloatArray, u: Float, v: Float): Boolean {
        // A trailing odd value is ignored; an empty array gives false.
        val n = uv.size / 2
        var c = false
        var j = n - 1
        for (i in 0 until n) {
            val ui = uv[i * 2]; val vi = uv[i * 2 + 1]
            val uj = uv[j * 2]; val vj = uv[j * 2 + 1]
            // The straddle test runs first, so vj - vi is never zero and horizontal edges are
            // skipped; points exactly on an edge may fall either way.
            if (((vi > v) != (vj > v)) && (u < (uj - ui) * (v - vi) / (vj - vi) + ui)) c = !c
            j = i
        }
        return c
    }

    /** Cells whose centre is inside [uv] and within [radiusM] of (u, v). */
    fun cellsUnderBrush(uv: FloatArray, u: Float, v: Float,
                        radiusM: Float = BRUSH_RADIUS_M): List<Long> {
        val out = ArrayList<Long>()
        // Bounds are widened to whole cells; u = 1.0 with radius 0.23 scans columns 10 through 17.
        val c0 = floor((u - radiusM) / CELL_M).toInt(); val c1 = ceil((u + radiusM) / CELL_M).toInt()
        val r0 = floor((v - radiusM) / CELL_M).toInt(); val r1 = ceil((v + radiusM) / CELL_M).toInt()
        val r2 = radiusM * radiusM
        for (col in c0..c1) for (row in r0..r1) {
            val cell = cell(col, row)
            val cu = centreU(cell); val cv = centreV(cell)
            val du = cu - u; val dv = cv - v
            // Squared distances are compared, so no square root is needed.
            if (du * du + dv * dv > r2) continue         // centre outside the brush
            if (!inside(uv, cu, cv)) continue            // centre outside the room
            out.add(cell)
        }
        return out
    }

    /** Every grid cell whose centre is inside the room polygon. */
    fun allCells(uv: FloatArray): List<Long> {
        val n = uv.size / 2
        // With an empty outline the bounds overflow to infinity and the column range is empty, so
        // the result is an empty list.
        var minU = Float.MAX_VALUE; var maxU = -Float.MAX_VALUE
        var minV = Float.MAX_VALUE; var maxV = -Float.MAX_VALUE
        for (i in 0 until n) {
            minU = minOf(minU, uv[i * 2]); maxU = maxOf(maxU, uv[i * 2])
            minV = minOf(minV, uv[i * 2 + 1]); maxV = maxOf(maxV, uv[i * 2 + 1])
        }
        val out = ArrayList<Long>()
        for (col in floor(minU / CELL_M).toInt()..ceil(maxU / CELL_M).toInt())
            for (row in floor(minV / CELL_M).toInt()..ceil(maxV / CELL_M).toInt())
                if (inside(uv, centreU(cell(col, row)), centreV(cell(col, row)))) out.add(cell(col, row))
        return out
    }

    /** The cells inside [uv] as unique "col,row" labels counted from the
     *  outline's minimum corner. */
    fun scrivnCells(cells: Collection<Long>, uv: FloatArray): List<String> {
        if (cells.isEmpty()) return emptyList()
        val n = uv.size / 2
        var minU = Float.MAX_VALUE; var minV = Float.MAX_VALUE
        for (i in 0 until n) { minU = minOf(minU, uv[i * 2]); minV = minOf(minV, uv[i * 2 + 1]) }
        val out = LinkedHashSet<String>()
        for (cell in cells) {
            val u = centreU(cell); val v = centreV(cell)
            if (!inside(uv, u, v)) continue
            // Labels count from the outline's minimum corner, so they do not depend on where the
            // room sits; the set drops duplicates and keeps input order.
            out.add("${floor((u - minU) / CELL_M).toInt()},${floor((v - minV) / CELL_M).toInt()}")
        }
        return out.toList()
    }

    /** Area in m² of the cells whose centre is inside [uv]. */
    fun areaM2(cells: Collection<Long>, uv: FloatArray): Float =
        cells.count { inside(uv, centreU(it), centreV(it)) } * CELL_M * CELL_M

    /** A drying plan with the indices of the rooms it covers, in plan order. */
    class Planned(val plan: DryingPlan.Plan, val roomIndices: List<Int>)

    /** Builds the drying plan for one level from the rooms that have moisture
     *  mapped and an outline of at least three points; null when there are none. */
    fun plan(capture: TapCapture, level: Int): Planned? {
        val snap = capture.captureSnapshot(level)
        val input = ArrayList<DryingPlan.DryingRoom>()
        val kept = ArrayList<Int>()
        for (id in capture.roomsOn(level)) {
            val room = capture.room(id)
            if (!room.hasMoisture) continue
            val uv = snap.rooms[id].outline?.uv ?: continue
            val n = uv.size / 2
            // Rooms with fewer than three points are left out of the plan and out of the indices.
            if (n < 3) continue                          // not a polygon
            val points = List(n) {
                DryingPlan.PlanPoint(uv[it * 2] * FT.toDouble(), uv[it * 2 + 1] * FT.toDouble())
            }
            val openings = ArrayList<DryingPlan.WallStretch>()
            // Placed openings other than windows, as stretches along their edge.
            for (m in snap.rooms[id].placed) {
                // Only openings attached to an edge count, and windows never block a wall stretch.
                if (m.edge >= 0 && m.opening.label != TapSketch.Label.WINDOW) {
                    openings.add(DryingPlan.WallStretch(m.edge,
                        m.fromM * FT.toDouble(), (m.fromM + m.widthM) * FT.toDouble()))
                }
            }
            // Open spans cover their whole edge.
            for (i in room.openSpans()) {
                // Edge i runs from point i to point i + 1, and the last edge wraps back to the
                // first point.
                val len = Math.hypot(
                    (uv[((i + 1) % n) * 2] - uv[i * 2]).toDouble(),
                    (uv[((i + 1) % n) * 2 + 1] - uv[i * 2 + 1]).toDouble()) * FT
                openings.add(DryingPlan.WallStretch(i, 0.0, len))
            }
            // Stair feet along edges.
            for (foot in room.stairFeetOnEdges()) {
                openings.add(DryingPlan.WallStretch(foot.edge,
                    foot.fromM * FT.toDouble(), (foot.fromM + foot.widthM) * FT.toDouble()))
            }
            val wet = room.wetOnEdges().filter { it.edge >= 0 }
            val wetLines = wet.map {
                DryingPlan.WallStretch(it.edge, it.fromM * FT.toDouble(), it.toM * FT.toDouble())
            }
            var lFt = 0.0
            for (w in wet) {
                // A missing height counts as zero, so that wall adds no area.
                val hFt = if (w.heightM.isNaN()) 0.0 else w.heightM * FT
                // A wall wet to 3 ft over 10 ft of length adds (3 - 2) × 10 = 10 ft².
                lFt += maxOf(0.0, hFt - 2.0) * (w.lengthM * FT)   // wet wall area above 2 ft
            }
            val ceilingFt2 = areaM2(room.ceilingCells, uv) * FT * FT
            val floorFt2 = areaM2(room.floorCells, uv) * FT * FT
            // Floor area of the outline (shoelace formula), in square feet.
            var twiceArea = 0.0
            for (i in 0 until n) {
                val j = (i + 1) % n
                // The absolute value makes winding direction irrelevant; a 3 × 4 m outline gives
                // 12 m², about 129.2 ft².
                twiceArea += uv[j * 2 + 1].toDouble() * uv[i * 2] - uv[i * 2 + 1].toDouble() * uv[j * 2]
            }
            val areaFt2 = abs(twiceArea) / 2 * FT * FT
            // Ceiling height in feet; 8 when the low mark is missing.
            val lowM = room.ceiling().lowM
            // A zero, negative or NaN low mark falls back to 8 ft.
            val ceilingFt = if (!lowM.isNaN() && lowM > 0f) lowM * FT else 8.0
            input.add(DryingPlan.DryingRoom(
                id.toString(), capture.nameOf(id),
                points,
                openings,
                wetLines,
                areaFt2,
                ceilingFt,
                DryingPlan.AirMoverInput(floorFt2, lFt + ceilingFt2, room.insetsOver18.toDouble())))
            // The id is added only after its room is input, so roomIndices stays aligned with the
            // plan's room order.
            kept.add(id)
        }
        /**
         * No qualifying room on the level means no plan at all.
         */
        if (input.isEmpty()) return null
        // Job-wide equipment settings.
        val job = capture.job
        val settings = DryingPlan.EquipmentSettings(
            waterClass = DryingPlan.WaterClass.of(job.waterClass),
            dehumidifierType = DryingPlan.DehumidifierType.of(job.dehumidifierType),
            dehumidifierSize = DryingPlan.UnitSize.of(job.dehumidifierSize),
        )
        return Planned(DryingPlan.dryingPlan(input, settings), kept)
    }

    /** The plan's air movers and dehumidifiers, converted back to metres for [SketchPlan]. */
    fun equipmentOf(p: Planned): SketchPlan.Equipment = SketchPlan.Equipment(
        movers = p.plan.rooms.flatMap { r -> r.airMoverSpots.map {
            // Dividing by FT turns the plan's feet back into metres.
            SketchPlan.Equipment.Mover((it.x / FT).toFloat(), (it.y / FT).toFloat(), it.headingDeg.toFloat()) } },
        dehus = p.plan.rooms.flatMap { r -> r.dehumidifierSpots.map {
            SketchPlan.Equipment.Dehu((it.x / FT).toFloat(), (it.y / FT).toFloat(), it.headingDeg.toFloat()) } })

    /** One-line summary of the plan's equipment. */
    fun summaryOf(p: Planned, job: JobMoisture): String {
        val movers = p.plan.totalAirMovers
        val arms = p.plan.dehumidifiers.units
        // Any type other than "lgr", including an unknown one, is labelled desiccant.
        val type = when (job.dehumidifierType) { "lgr" -> "LGR"; else -> "desiccant" }
        val seats = p.plan.rooms.sumOf { it.airMoversUnplaced }
        val tail = if (seats > 0) " · $seats mover${if (seats == 1) "" else "s"} for the open floor" else ""
        return "$movers air mover${if (movers == 1) "" else "s"} · $arms $type dehumidifier${if (arms == 1) "" else "s"} (${job.dehumidifierSize}) · Class ${job.waterClass}$tail"
    }

    /** True when the room's pending label is wet, or the room is closed and has an outline. */
    fun takesWetLine(room: TapSketch): Boolean =
        room.pendingLabel?.isWet == true || (room.closed && room.outline() != null)

    /** Whether the wet chip shows on the room rows. */
    fun wetChipOnRoomRows(capturing: Boolean, mapping: Boolean, exterior: Boolean, takes: Boolean): Boolean =
        capturing && !mapping && !exterior && takes

    /** True when the wet chip is lit, nothing is mapping and the room cannot take a wet line. */
    fun wetChipHandsBack(lit: Boolean, mapping: Boolean, takes: Boolean): Boolean =
        lit && !mapping && !takes
}
