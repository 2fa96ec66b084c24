/*
 * Sizes water-damage drying equipment and lays it out on room floor plans measured in feet.
 * dryingPlan is the entry point. It sizes dehumidifiers once on the combined volume of all rooms
 * and splits LGR units across rooms by volume. Then, for each room, it counts air movers from the
 * room's wet areas, deals them along wall runs and places the room's dehumidifiers on interior
 * points. rectangleRoom turns simple dimensions into the DryingRoom outline that the placement
 * code reads. Walls are outline edges indexed by their start vertex, every WallStretch offset is
 * in feet from that vertex, and nothing holds mutable state.
 */
package com.solnovo.arcapture

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object DryingPlan {

    enum class WaterClass(val number: Int) {
        CLASS_1(1), CLASS_2(2), CLASS_3(3), CLASS_4(4);

        companion object {
            /**
             * Throws NoSuchElementException for any number outside 1 to 4, because first with a
             * predicate finds no match.
             */
            fun of(number: Int) = entries.first { it.number == number }
        }
    }

    /** LGR sizing factor: cubic feet per PPD of capacity. */
    val LGR_FACTOR: Map<WaterClass, Double> = mapOf(
        WaterClass.CLASS_1 to 100.0,
        WaterClass.CLASS_2 to 50.0,
        WaterClass.CLASS_3 to 40.0,
        WaterClass.CLASS_4 to 40.0,
    )

    /** Desiccant dehumidifier — air changes per hour. */
    val DESICCANT_ACH: Map<WaterClass, Double> = mapOf(
        WaterClass.CLASS_1 to 1.0,
        WaterClass.CLASS_2 to 2.0,
        WaterClass.CLASS_3 to 3.0,
        WaterClass.CLASS_4 to 3.0,
    )

    /** Inclusive capacity bands per unit size, per dehumidifier type. */
    val DEHUMIDIFIER_SIZES: Map<DehumidifierType, Map<UnitSize, SizeBand>> = mapOf(
        DehumidifierType.LGR to mapOf(
            UnitSize.SMALL to SizeBand("Small — up to 69 PPD", 69.0, 69.0),
            UnitSize.MEDIUM to SizeBand("Medium — 70–109 PPD", 70.0, 109.0),
            UnitSize.LARGE to SizeBand("Large — 110–159 PPD", 110.0, 159.0),
        ),
        DehumidifierType.DESICCANT to mapOf(
            UnitSize.SMALL to SizeBand("Small — 3,000–4,000 CFM", 3000.0, 4000.0),
            UnitSize.MEDIUM to SizeBand("Medium — 4,500–7,000 CFM", 4500.0, 7000.0),
            UnitSize.LARGE to SizeBand("Large — 8,500–15,000 CFM", 8500.0, 15000.0),
        ),
    )

    /** Equipment choices for the drying calculator. */
    data class EquipmentSettings(
        val waterClass: WaterClass,
        val dehumidifierType: DehumidifierType,
        val dehumidifierSize: UnitSize,
    )

    /**
     * With these defaults, 10,000 cubic feet needs 10,000 ÷ 50 = 200 PPD; at 70 PPD per medium LGR
     * unit that is ceil(2.86) = 3 units.
     */
    val DEFAULT_EQUIPMENT_SETTINGS = EquipmentSettings(
        WaterClass.CLASS_2,
        DehumidifierType.LGR,
        UnitSize.MEDIUM,
    )

    /** Required airflow in CFM = (cubic feet × air changes per hour) ÷ 60 minutes. */
    fun airChangeCfm(cubicFeet: Double, airChangesPerHour: Double): Double =
        if (cubicFeet <= 0 || airChangesPerHour <= 0) 0.0 else cubicFeet * airChangesPerHour / 60.0

    /** Required capacity for a classic water-damage drying factor. */
    fun capacityFromFactor(cubicFeet: Double, factor: Double): Double =
        if (cubicFeet <= 0 || factor <= 0) 0.0 else cubicFeet / factor

    /** Units needed to cover a required capacity when each unit provides ratingPerUnit. */
    fun unitsForCapacity(required: Double, ratingPerUnit: Double): Int =
        if (required <= 0 || ratingPerUnit <= 0) 0 else ceil(required / ratingPerUnit).toInt()

    /**
     * Keys are lowercase strings, and of throws NoSuchElementException for any key not listed,
     * including one with different casing.
     */
    enum class DehumidifierType(val key: String) {
        LGR("lgr"), DESICCANT("desiccant");

        companion object {
            fun of(key: String) = entries.first { it.key == key }
        }
    }

    /**
     * As with DehumidifierType, of throws for an unlisted key.
     */
    enum class UnitSize(val key: String) {
        SMALL("small"), MEDIUM("medium"), LARGE("large");

        companion object {
            fun of(key: String) = entries.first { it.key == key }
        }
    }

    /**
     * dehumidifiers takes low as the rating of one unit, so a medium LGR counts as 70 PPD and a
     * small desiccant as 3,000 CFM.
     */
    data class SizeBand(val label: String, val low: Double, val high: Double)

    /**
     * required and ratingPerUnit are both in the stated unit, PPD for LGR and CFM for desiccant,
     * and cubicFeet echoes the volume the sizing used.
     */
    data class DehumidifierResult(
        val required: Double,
        val unit: String, // "PPD" or "CFM"
        val ratingPerUnit: Double,
        val units: Int,
        val cubicFeet: Double,
    )

    /**
     * Floor area is covered at 50 square feet per mover and upper area at 100, while each inset or
     * offset counts as one mover.
     */
    data class AirMoverInput(
        val affectedFloorSquareFeet: Double,
        val affectedUpperSquareFeet: Double,
        val insetsAndOffsetsOver18Inches: Double,
    )

    /**
     * In airMovers, base is always 1 and units equals the sum of all four fields.
     */
    data class AirMoverBreakdown(
        val base: Int,
        val floor: Int,
        val upper: Int,
        val insets: Int,
    )

    /**
     * The three area fields echo the input as given, before negatives are clamped.
     */
    data class AirMoverResult(
        val affectedFloorSquareFeet: Double,
        val affectedUpperSquareFeet: Double,
        val insetsAndOffsetsOver18Inches: Double,
        val units: Int,
        val breakdown: AirMoverBreakdown,
    )

    /**
     * Each room starts with one mover, then adds ceil(floor ÷ 50), ceil(upper ÷ 100) and the whole
     * number of insets. Example: floor 120, upper 104 and insets 2.7 give 1 + 3 + 2 + 2 = 8. A
     * room with no wet area still gets the base mover.
     */
    fun airMovers(input: AirMoverInput): AirMoverResult {
        val floorSquareFeet = max(0.0, input.affectedFloorSquareFeet)
        val upperSquareFeet = max(0.0, input.affectedUpperSquareFeet)
        /**
         * Insets are rounded down, so a fractional count never adds a mover, and a negative count
         * becomes 0.
         */
        val insets = max(0.0, floor(input.insetsAndOffsetsOver18Inches)).toInt()
        val floorMovers = ceil(floorSquareFeet / 50.0).toInt()
        val upperMovers = ceil(upperSquareFeet / 100.0).toInt()
        return AirMoverResult(
            input.affectedFloorSquareFeet,
            input.affectedUpperSquareFeet,
            input.insetsAndOffsetsOver18Inches,
            1 + floorMovers + upperMovers + insets,
            AirMoverBreakdown(1, floorMovers, upperMovers, insets),
        )
    }

    /**
     * LGR capacity is volume ÷ the class factor in PPD, and desiccant capacity is volume × the
     * class air changes ÷ 60 in CFM. Units are then required ÷ the band's low rating, rounded up.
     * Example: 8,000 cu ft, class 3, medium LGR needs 200 PPD and ceil(200 ÷ 70) = 3 units; 60,000
     * cu ft, class 2, small desiccant needs 2,000 CFM and 1 unit.
     */
    fun dehumidifiers(
        cubicFeet: Double,
        waterClass: WaterClass,
        type: DehumidifierType,
        size: UnitSize,
    ): DehumidifierResult {
        // getValue throws on a missing key, but every type here has all three sizes and both
        // factor maps cover all four classes.
        val ratingPerUnit = DEHUMIDIFIER_SIZES.getValue(type).getValue(size).low
        val required = if (type == DehumidifierType.LGR) {
            capacityFromFactor(cubicFeet, LGR_FACTOR.getValue(waterClass))
        } else {
            airChangeCfm(cubicFeet, DESICCANT_ACH.getValue(waterClass))
        }
        return DehumidifierResult(
            required,
            if (type == DehumidifierType.LGR) "PPD" else "CFM",
            ratingPerUnit,
            unitsForCapacity(required, ratingPerUnit),
            cubicFeet,
        )
    }

    // ---- Placement engine -------------------------------------------------

    data class Plan(
        val rooms: List<RoomDryingPlan>,
        val totalAirMovers: Int,
        val dehumidifiers: DehumidifierResult,
        val dehumidifiersPlaced: Boolean
    )

    /**
     * airMoversUnplaced counts how many of airMovers.units found no spot. dehumidifierUnits is
     * this room's share, and dehumidifierSpots has that many entries whenever the outline has at
     * least three points.
     */
    data class RoomDryingPlan(
        val roomId: String,
        val roomName: String,
        val cubicFeet: Double,
        val airMovers: AirMoverResult,
        val airMoverSpots: List<AirMoverSpot>,
        val airMoversUnplaced: Int,
        val dehumidifierUnits: Int,
        val dehumidifierSpots: List<DehumidifierSpot>
    )

    /**
     * headingDeg is 0 when the room's bounding box is at least as wide as it is tall, otherwise
     * 90.
     */
    data class DehumidifierSpot(val x: Double, val y: Double, val headingDeg: Double)

    /**
     * x and y are room coordinates in feet, headingDeg is degrees counterclockwise from +x, and
     * wall is the outline edge the mover was laid along.
     */
    data class AirMoverSpot(val x: Double, val y: Double, val headingDeg: Double, val wall: Int)

    /**
     * Edge wall runs from outline[wall] to the next point, wrapping at the end, and fromFeet and
     * toFeet are distances from outline[wall] along that edge.
     */
    data class WallStretch(val wall: Int, val fromFeet: Double, val toFeet: Double)

    /**
     * openings cut mover runs and set dehumidifier door clearance, wetWalls decide which runs are
     * filled first, and wet is the input for the mover count.
     */
    data class DryingRoom(
        val id: String,
        val name: String,
        val outline: List<PlanPoint>,
        val openings: List<WallStretch>,
        val wetWalls: List<WallStretch>,
        val floorSquareFeet: Double,
        val ceilingHeightFeet: Double,
        val wet: AirMoverInput
    )

    /**
     * Each run holds floor(length ÷ 3) movers, and at least one.
     */
    const val MOVER_SPACING_FEET = 3.0
    /**
     * This wet band at the foot of each wall is left out of the upper area in rectangleRoom; walls
     * no longer than this plus MOVER_OFF_WALL_FEET get no movers.
     */
    const val WALL_BASE_FEET = 2.0
    /**
     * Movers sit this far inward from their wall.
     */
    const val MOVER_OFF_WALL_FEET = 1.0
    /**
     * These three values are the strictest dehumidifier tier; the next tier relaxes them to 1, 2
     * and 2 feet.
     */
    const val DEHU_WALL_CLEARANCE_FEET = 2.0
    const val DEHU_DOOR_CLEARANCE_FEET = 4.0
    const val DEHU_SEPARATION_FEET = 4.0
    /**
     * Trimmed from both ends of every wall before movers are laid.
     */
    const val CORNER_CLEARANCE_FEET = 1.5
    /**
     * Added on each side of an opening when it is cut out of a wall run.
     */
    const val DOORWAY_MARGIN_FEET = 0.5
    /**
     * The jet angle from the wall direction, leaning back toward the wall in layAirMovers.
     */
    const val MOVER_AIM_DEG = 45.0

    data class PlanPoint(val x: Double, val y: Double)

    /**
     * wetWalls[i] marks edge i of the generated rectangle, where edges 0 and 2 are the length
     * sides and 1 and 3 the width sides; entries past index 3 find a zero wall length and are
     * dropped. The floor and ceiling shares are fractions of the floor area.
     */
    data class RectangleRoomInput(
        val id: String,
        val name: String,
        val lengthFeet: Double,
        val widthFeet: Double,
        val heightFeet: Double,
        val wetWalls: List<Boolean>,
        val wetHeightFeet: Double,
        val wetFloorShare: Double,
        val wetCeilingShare: Double,
        val insetsOver18Inches: Double
    )

    /**
     * True when any wet wall, wet floor, upper area or inset is recorded; a room with none still
     * gets one mover from airMovers.
     */
    fun hasWetArea(room: DryingRoom): Boolean =
        room.wetWalls.isNotEmpty() ||
            room.wet.affectedFloorSquareFeet > 0 ||
            room.wet.affectedUpperSquareFeet > 0 ||
            room.wet.insetsAndOffsetsOver18Inches > 0

    /**
     * Builds a counterclockwise rectangle with a corner at the origin. Upper area is each wet
     * wall's length times its wet height above 2 ft, plus the ceiling share of the floor. Example:
     * a 12 × 10 room with walls 0 and 1 wet to 4 ft, ceiling share 0.5 and floor share 0.25 gives
     * upper 12×2 + 10×2 + 60 = 104 and floor 30.
     */
    fun rectangleRoom(input: RectangleRoomInput): DryingRoom {
        val length = max(0.0, input.lengthFeet)
        val width = max(0.0, input.widthFeet)
        val floor = length * width
        val wallLengths = listOf(length, width, length, width)
        val eligibleWetWalls = mutableListOf<WallStretch>()
        var upperMoverArea = 0.0
        input.wetWalls.forEachIndexed { index, wet ->
            val wallLength = wallLengths.getOrElse(index) { 0.0 }
            // A wall wet to 2 ft or less still becomes a wet stretch for placement, even though it
            // adds no upper area.
            if (wet && wallLength > 0 && input.wetHeightFeet > 0) {
                eligibleWetWalls.add(WallStretch(index, 0.0, wallLength))
                upperMoverArea += wallLength * max(0.0, input.wetHeightFeet - WALL_BASE_FEET)
            }
        }
        return DryingRoom(
            input.id,
            jsTrim(input.name).ifEmpty { "Unnamed room" },
            listOf(PlanPoint(0.0, 0.0), PlanPoint(length, 0.0), PlanPoint(length, width), PlanPoint(0.0, width)),
            emptyList(),
            eligibleWetWalls,
            floor,
            max(0.0, input.heightFeet),
            AirMoverInput(
                floor * clampShare(input.wetFloorShare),
                upperMoverArea + clampShare(input.wetCeilingShare) * floor,
                max(0.0, input.insetsOver18Inches)
            )
        )
    }

    /**
     * NaN and infinities count as no share instead of being clamped to 0..1.
     */
    private fun clampShare(share: Double): Double =
        if (share.isFinite()) min(1.0, max(0.0, share)) else 0.0

    /**
     * Volume is floor area × ceiling height per room. Dehumidifiers are sized once on the total
     * and only LGR units are split across rooms and placed; a desiccant result keeps its total
     * with zero units per room and dehumidifiersPlaced set to false.
     */
    fun dryingPlan(rooms: List<DryingRoom>, settings: EquipmentSettings): Plan {
        val volumes = rooms.map { it.floorSquareFeet * it.ceilingHeightFeet }
        val dehuResult = dehumidifiers(
            volumes.sum(),
            settings.waterClass,
            settings.dehumidifierType,
            settings.dehumidifierSize
        )
        val placeDehus = settings.dehumidifierType == DehumidifierType.LGR
        // For desiccant, a list of zeros keeps the indexes aligned with rooms.
        val units = if (placeDehus) shareByVolume(volumes, dehuResult.units) else rooms.map { 0 }

        val roomPlans = rooms.mapIndexed { i, room ->
            val walls = outlineWalls(room.outline)
            val airMoverResult = airMovers(room.wet)
            // Each room's movers are placed independently, and the count comes from that room's
            // own wet input.
            val placedMovers = placeAirMovers(room, walls, airMoverResult.units)
            val roomUnits = units.getOrElse(i) { 0 }
            RoomDryingPlan(
                room.id,
                room.name,
                volumes[i],
                airMoverResult,
                placedMovers.spots,
                placedMovers.unplaced,
                roomUnits,
                placeDehumidifiers(room, walls, roomUnits)
            )
        }

        // totalAirMovers sums the computed counts, so it includes movers that could not be placed.
        return Plan(roomPlans, roomPlans.sumOf { it.airMovers.units }, dehuResult, placeDehus)
    }

    /**
     * Largest-remainder split: each entry gets the floor of its volume-proportional quota, and the
     * leftover units go one each in the order the comment below gives. Negative volumes count as
     * 0. Example: volumes 1000, 600 and 400 with 3 units give quotas 1.5, 0.9 and 0.6 and floors
     * 1, 0 and 0; the leftovers go to index 1 then index 2, ending at 1, 1, 1.
     */
    fun shareByVolume(volumes: List<Double>, total: Int): List<Int> {
        val sum = volumes.sumOf { max(0.0, it) }
        // An empty list, volumes that sum to zero or a non-positive total gives all zeros.
        if (sum <= 0 || total <= 0) return volumes.map { 0 }

        val quota = volumes.map { max(0.0, it) / sum * total }
        val base = quota.map { floor(it).toInt() }.toMutableList()
        var left = total - base.sum()
        // Hand out the remainder by largest fractional part, then larger volume, then earlier index.
        quota.indices
            .map { Share(it, quota[it] - floor(quota[it]), volumes[it]) }
            .sortedWith { a, b -> jsSign(b.rest - a.rest).takeIf { it != 0 } ?: jsSign(b.volume - a.volume).takeIf { it != 0 } ?: (a.i - b.i) }
            .forEach {
                // Once the leftover units are used up, the remaining entries are skipped.
                if (left <= 0) return@forEach
                base[it.i] += 1
                --left
            }
        return base
    }

    /**
     * rest is the fractional part of the quota, and volume is the raw value used as the second
     * tie-break.
     */
    private class Share(val i: Int, val rest: Double, val volume: Double)

    /**
     * dir is the unit vector from a to b, and inward is dir turned 90° toward the interior for
     * either winding. flow is dir flipped for clockwise outlines, so it always runs
     * counterclockwise around the room.
     */
    private class PlanWall(
        val index: Int,
        val a: PlanPoint,
        val b: PlanPoint,
        val length: Double,
        val dir: PlanPoint,
        val inward: PlanPoint,
        val flow: PlanPoint
    )

    /**
     * from and to are feet from wall.a.
     */
    private class Run(val wall: PlanWall, val from: Double, val to: Double)

    private class Runs(val wet: List<Run>, val dry: List<Run>)

    /**
     * counts parallels the run list, and left is the number of units no run had room for.
     */
    private class Dealt(val counts: IntArray, val left: Int)

    private class Placed(val spots: List<AirMoverSpot>, val unplaced: Int)

    /**
     * wallGap and doorGap are distances to the nearest wall and doorway; doorGap is infinite when
     * the room has no openings.
     */
    private class Candidate(val p: PlanPoint, val wallGap: Double, val doorGap: Double)

    private class Doorway(val a: PlanPoint, val b: PlanPoint)

    /**
     * Shoelace sum giving twice the signed area, positive for counterclockwise points with y up;
     * the 12 × 10 rectangle gives 240.
     */
    private fun signedArea2(outline: List<PlanPoint>): Double {
        var a = 0.0
        for (i in outline.indices) {
            val p = outline[i]
            val q = outline[(i + 1) % outline.size]
            a += p.x * q.y - q.x * p.y
        }
        return a
    }

    private fun outlineWalls(outline: List<PlanPoint>): List<PlanWall> {
        // The winding decides which side of each edge is inward; a zero-area outline is treated as
        // counterclockwise.
        val orient = if (signedArea2(outline) < 0) -1.0 else 1.0
        return outline.mapIndexed { i, a ->
            val b = outline[(i + 1) % outline.size]
            val lx = b.x - a.x
            val ly = b.y - a.y
            val len = hypot(lx, ly)
            // A zero-length edge gets a zero direction, so its inward and flow vectors are zero
            // too.
            val dir = if (len > 0) PlanPoint(lx / len, ly / len) else PlanPoint(0.0, 0.0)
            PlanWall(
                i,
                a,
                b,
                len,
                dir,
                PlanPoint(-dir.y * orient, dir.x * orient),
                PlanPoint(dir.x * orient, dir.y * orient)
            )
        }
    }

    /**
     * Even-odd ray casting toward +x; a point exactly on an edge may land on either side.
     */
    private fun pointInOutline(outline: List<PlanPoint>, x: Double, y: Double): Boolean {
        var inside = false
        var j = outline.size - 1
        for (i in outline.indices) {
            val ai = outline[i]
            val aj = outline[j]
            // The division only runs when the edge straddles y, so its endpoint y values differ.
            if ((ai.y > y) != (aj.y > y) && x < (aj.x - ai.x) * (y - ai.y) / (aj.y - ai.y) + ai.x) inside = !inside
            j = i
        }
        return inside
    }

    /**
     * Projects p onto the segment with t clamped to 0..1, so an end can be the nearest point; a
     * zero-length segment measures to a.
     */
    private fun distanceToSegment(p: PlanPoint, a: PlanPoint, b: PlanPoint): Double {
        val abx = b.x - a.x
        val aby = b.y - a.y
        val lenSq = abx * abx + aby * aby
        val t = if (lenSq > 0) min(1.0, max(0.0, ((p.x - a.x) * abx + (p.y - a.y) * aby) / lenSq)) else 0.0
        return hypot(p.x - (a.x + abx * t), p.y - (a.y + aby * t))
    }

    private fun pointAlong(wall: PlanWall, feet: Double): PlanPoint =
        PlanPoint(wall.a.x + wall.dir.x * feet, wall.a.y + wall.dir.y * feet)

    /**
     * Degrees counterclockwise from +x, in atan2's −180..180 range.
     */
    private fun headingOf(v: PlanPoint): Double =
        atan2(v.y, v.x) * 180.0 / PI

    /**
     * Polygon centroid from the shoelace terms. A near-zero area falls back to the plain vertex
     * average, and an empty outline gives (0, 0).
     */
    private fun centroid(outline: List<PlanPoint>): PlanPoint {
        val a = signedArea2(outline)
        var cx = 0.0
        var cy = 0.0
        if (abs(a) < 1e-9) {
            cx = outline.sumOf { it.x } / max(1, outline.size)
            cy = outline.sumOf { it.y } / max(1, outline.size)
            return PlanPoint(cx, cy)
        }
        for (i in outline.indices) {
            val p = outline[i]
            val q = outline[(i + 1) % outline.size]
            val cross = p.x * q.y - q.x * p.y
            cx += (p.x + q.x) * cross
            cy += (p.y + q.y) * cross
        }
        return PlanPoint(cx / (3 * a), cy / (3 * a))
    }

    // JavaScript-style Math.hypot: an infinite side wins over NaN.
    private fun hypot(a: Double, b: Double): Double {
        val x = abs(a)
        val y = abs(b)
        if (x == Double.POSITIVE_INFINITY || y == Double.POSITIVE_INFINITY) return Double.POSITIVE_INFINITY
        if (x.isNaN() || y.isNaN()) return Double.NaN
        // Dividing by the larger side keeps the square from overflowing for huge inputs.
        val hi = max(x, y)
        if (hi == 0.0) return 0.0
        val ratio = min(x, y) / hi
        return sqrt(1 + ratio * ratio) * hi
    }

    /**
     * An empty list gives positive infinity here and negative infinity in most.
     */
    private fun least(values: List<Double>): Double =
        values.fold(Double.POSITIVE_INFINITY) { lo, v -> min(lo, v) }

    private fun most(values: List<Double>): Double =
        values.fold(Double.NEGATIVE_INFINITY) { hi, v -> max(hi, v) }

    /**
     * Drops empty or reversed spans, sorts by start and merges any that overlap or touch. Example:
     * (5,7), (1,3) and (2,4) become (1,4) and (5,7).
     */
    private fun unionSpans(spans: List<Span>): List<Span> {
        val sorted = spans.filter { it.to > it.from }.sortedWith { a, b -> jsSign(a.from - b.from) }
        return buildList {
            for (s in sorted) {
                val last = lastOrNull()
                if (last == null || s.from > last.to) {
                    add(s)
                } else {
                    set(lastIndex, Span(last.from, max(last.to, s.to)))
                }
            }
        }
    }

    /**
     * Cuts each merged cutter out of every remaining piece, then drops slivers under 1e-6 ft.
     * Example: (1.5, 10.5) minus (3.5, 7.5) leaves (1.5, 3.5) and (7.5, 10.5).
     */
    private fun subtractSpans(from: List<Span>, cut: List<Span>): List<Span> {
        var current = from
        for (c in unionSpans(cut)) {
            current = buildList {
                for (s in current) {
                    if (c.to <= s.from || c.from >= s.to) add(s)
                    else {
                        if (c.from > s.from) add(Span(s.from, c.from))
                        if (c.to < s.to) add(Span(c.to, s.to))
                    }
                }
            }
        }
        return current.filter { it.to - it.from > 1e-6 }
    }

    /**
     * Takes the pairwise overlaps of each span with the merged cutters and keeps only those longer
     * than 1e-6; the result is not merged.
     */
    private fun intersectSpans(from: List<Span>, within: List<Span>): List<Span> {
        val cutters = unionSpans(within)
        val out = mutableListOf<Span>()
        for (a in from) {
            for (b in cutters) {
                val lo = max(a.from, b.from)
                val hi = min(a.to, b.to)
                if (hi - lo > 1e-6) out.add(Span(lo, hi))
            }
        }
        return out
    }

    private class Span(val from: Double, val to: Double)

    /**
     * On each wall the usable run starts 1.5 ft in from each corner, minus every opening widened
     * by 0.5 ft a side. Parts under a wet stretch become wet runs and the rest become dry runs.
     * Example: a 12 ft wall with a door from 4 to 7 ft leaves 1.5–3.5 and 7.5–10.5.
     */
    private fun moverRuns(room: DryingRoom, walls: List<PlanWall>): Runs {
        val wet = mutableListOf<Run>()
        val dry = mutableListOf<Run>()
        for (wall in walls) {
            // Walls of 3 ft or less get no runs at all.
            if (wall.length <= WALL_BASE_FEET + MOVER_OFF_WALL_FEET) continue
            val blocked = room.openings
                .filter { it.wall == wall.index }
                .map { Span(it.fromFeet - DOORWAY_MARGIN_FEET, it.toFeet + DOORWAY_MARGIN_FEET) }
            val runs = subtractSpans(listOf(Span(CORNER_CLEARANCE_FEET, wall.length - CORNER_CLEARANCE_FEET)), blocked)
            val wetSpans = room.wetWalls
                .filter { it.wall == wall.index }
                .map { Span(max(0.0, it.fromFeet), min(wall.length, it.toFeet)) }
            for (run in intersectSpans(runs, wetSpans)) wet.add(Run(wall, run.from, run.to))
            for (run in subtractSpans(runs, wetSpans)) dry.add(Run(wall, run.from, run.to))
        }
        return Runs(wet, dry)
    }

    /**
     * floor(length ÷ 3), where the 1e-9 keeps exact multiples such as 6 ft from losing a mover to
     * rounding; never less than one, so even a short run takes a mover.
     */
    private fun runCapacity(run: Run): Double =
        max(1.0, floor((run.to - run.from) / MOVER_SPACING_FEET + 1e-9))

    /**
     * Greedy: each unit goes to the run that would have the most feet per mover after taking it,
     * skipping full runs, with ties going to the earlier run. Example: runs of 2 and 3 ft,
     * capacity 1 each, with 3 units take one each, the 3 ft run first, and return left 1.
     */
    private fun dealMovers(runs: List<Run>, units: Int): Dealt {
        val counts = IntArray(runs.size)
        var left = units
        while (left > 0) {
            var best = -1
            var bestPer = Double.NEGATIVE_INFINITY
            runs.forEachIndexed { idx, run ->
                if (counts[idx] >= runCapacity(run)) return@forEachIndexed
                val per = (run.to - run.from) / (counts[idx] + 1)
                if (per > bestPer + 1e-9) {
                    bestPer = per
                    best = idx
                }
            }
            if (best < 0) break
            counts[best] += 1
            left -= 1
        }
        return Dealt(counts, left)
    }

    /**
     * Wet runs are filled first, and only their overflow goes to dry runs. Unplaced is whatever
     * neither could hold plus spots that fell outside the outline. sortedBy is stable, so spots on
     * one wall keep their order.
     */
    private fun placeAirMovers(room: DryingRoom, walls: List<PlanWall>, units: Int): Placed {
        val runs = moverRuns(room, walls)
        val wet = dealMovers(runs.wet, units)
        val dry = dealMovers(runs.dry, wet.left)
        val spots = mutableListOf<AirMoverSpot>()
        var unplaced = dry.left
        unplaced += layAirMovers(room, MOVER_AIM_DEG * PI / 180.0, spots, runs.wet, wet.counts)
        unplaced += layAirMovers(room, MOVER_AIM_DEG * PI / 180.0, spots, runs.dry, dry.counts)
        return Placed(spots.sortedBy { it.wall }, unplaced)
    }

    /**
     * Each run is cut into count equal slots with a mover at the middle of each slot, 1 ft inward
     * from the wall. Example: a run from 1.5 to 10.5 with 3 movers puts them at 3, 6 and 9 ft.
     * Offsets that fall outside the outline, such as near a concave corner, are counted instead of
     * placed.
     */
    private fun layAirMovers(
        room: DryingRoom,
        radians: Double,
        spots: MutableList<AirMoverSpot>,
        runs: List<Run>,
        counts: IntArray
    ): Int {
        var unplaced = 0
        runs.forEachIndexed { idx, run ->
            val count = counts[idx]
            val wall = run.wall
            for (i in 0 until count) {
                val t = run.from + (i + 0.5) * (run.to - run.from) / count
                val base = pointAlong(wall, t)
                val nx = base.x + wall.inward.x * MOVER_OFF_WALL_FEET
                val ny = base.y + wall.inward.y * MOVER_OFF_WALL_FEET
                if (!pointInOutline(room.outline, nx, ny)) {
                    unplaced += 1
                    continue
                }
                // The jet leans 45° from the flow direction back toward the wall: on edge 0 of a
                // counterclockwise rectangle, flow (1,0) and inward (0,1) give a heading of −45°.
                val jet = PlanPoint(
                    wall.flow.x * cos(radians) - wall.inward.x * sin(radians),
                    wall.flow.y * cos(radians) - wall.inward.y * sin(radians)
                )
                spots.add(AirMoverSpot(nx, ny, headingOf(jet), wall.index))
            }
        }
        return unplaced
    }

    /**
     * Seeds are the centroid for one unit, or points spaced evenly along the bounding box's longer
     * axis through the centroid. Candidates are the seeds plus a grid over the box, kept only if
     * they lie inside the outline. Each seed takes its nearest candidate under the strictest tier
     * any candidate meets.
     */
    private fun placeDehumidifiers(room: DryingRoom, walls: List<PlanWall>, units: Int): List<DehumidifierSpot> {
        // Fewer than three points cannot enclose an area, so no spots are returned.
        if (units <= 0 || room.outline.size < 3) return emptyList()

        val xs = room.outline.map { it.x }
        val ys = room.outline.map { it.y }
        val minX = least(xs)
        val maxX = most(xs)
        val minY = least(ys)
        val maxY = most(ys)
        val spanX = maxX - minX
        val spanY = maxY - minY
        val horizontal = spanX >= spanY
        val c = centroid(room.outline)
        val seeds = List(units) { i ->
            when {
                units == 1 -> c
                horizontal -> {
                    val fraction = (i + 0.5) / units
                    PlanPoint(minX + fraction * spanX, c.y)
                }
                else -> {
                    val fraction = (i + 0.5) / units
                    PlanPoint(c.x, minY + fraction * spanY)
                }
            }
        }

        // The pitch keeps large grids near 40,000 points and never finer than 0.5 ft. A 12 × 10
        // box gives 0.5 ft and 24 × 20 points, and a 400 × 200 box gives about 1.41 ft.
        val pitch = max(0.5, sqrt(spanX * spanY / 40_000.0))
        val doorways = room.openings.mapNotNull {
            // Openings on a wall index the outline lacks are ignored.
            val wall = walls.getOrNull(it.wall) ?: return@mapNotNull null
            Doorway(pointAlong(wall, max(0.0, it.fromFeet)), pointAlong(wall, min(wall.length, it.toFeet)))
        }
        val candidates = mutableListOf<Candidate>()
        fun offer(p: PlanPoint) {
            if (!pointInOutline(room.outline, p.x, p.y)) return
            candidates.add(
                Candidate(
                    p,
                    least(walls.map { distanceToSegment(p, it.a, it.b) }),
                    if (doorways.isEmpty()) Double.POSITIVE_INFINITY
                    else least(doorways.map { distanceToSegment(p, it.a, it.b) })
                )
            )
        }
        seeds.forEach(::offer)
        var x = minX + pitch / 2.0
        while (x < maxX) {
            var y = minY + pitch / 2.0
            while (y < maxY) {
                offer(PlanPoint(x, y))
                y += pitch
            }
            x += pitch
        }

        class Tier(val wall: Double, val door: Double, val apart: Double)

        // Clearance requirements, relaxed tier by tier until a candidate fits.
        val tiers = listOf(
            Tier(DEHU_WALL_CLEARANCE_FEET, DEHU_DOOR_CLEARANCE_FEET, DEHU_SEPARATION_FEET),
            Tier(1.0, DEHU_WALL_CLEARANCE_FEET, DEHU_WALL_CLEARANCE_FEET),
            Tier(0.0, 0.0, 0.0)
        )
        val chosen = mutableListOf<PlanPoint>()
        for (seed in seeds) {
            var pick: PlanPoint? = null
            for (tier in tiers) {
                var bestDist = Double.POSITIVE_INFINITY
                for (candidate in candidates) {
                    if (candidate.wallGap < tier.wall || candidate.doorGap < tier.door) continue
                    // Each candidate must be at least the tier's separation from every earlier
                    // pick.
                    if (chosen.any { hypot(it.x - candidate.p.x, it.y - candidate.p.y) < tier.apart }) continue
                    val dist = hypot(candidate.p.x - seed.x, candidate.p.y - seed.y)
                    if (dist < bestDist) {
                        bestDist = dist
                        pick = candidate.p
                    }
                }
                if (pick != null) break
            }
            /**
             * The loosest tier accepts any candidate, so a seed falls back to the centroid only
             * when no candidate lies inside the outline.
             */
            chosen.add(pick ?: c)
        }

        // Every unit is aimed along the longer axis: 0° for a wide box, 90° for a tall one.
        val heading = if (horizontal) 0.0 else 90.0
        return chosen.map { DehumidifierSpot(it.x, it.y, heading) }
    }

    /**
     * Trims the characters isJsWhitespace accepts from both ends; input made only of those
     * characters gives an empty string.
     */
    private fun jsTrim(s: String): String {
        var start = 0
        var end = s.length - 1
        while (start <= end && isJsWhitespace(s[start])) start++
        while (end >= start && isJsWhitespace(s[end])) end--
        return s.substring(start, end + 1)
    }

    /**
     * Matches a fixed list that includes U+FEFF and the U+2000–U+200A range, rather than calling
     * Char.isWhitespace.
     */
    private fun isJsWhitespace(c: Char): Boolean =
        c == ' ' || c == '\u00A0' || c == '\u1680' || c == '\u202F' || c == '\u205F' || c == '\u3000' || c == '\uFEFF' ||
            c == '\n' || c == '\r' || c == '\t' || c == '\u000B' || c == '\u000C' || c == '\u2028' || c == '\u2029' ||
            c.code in 0x2000..0x200A

    /**
     * NaN gives 0, so comparators built on it treat NaN differences as ties.
     */
    private fun jsSign(d: Double): Int = when {
        d < 0 -> -1
        d > 0 -> 1
        else -> 0
    }
}
