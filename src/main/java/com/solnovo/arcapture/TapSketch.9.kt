package com.solnovo.arcapture

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class TapSketch {

    var awaitingDepth: Cabinet? = null
        private set
    private var closed = false
    private var closedWhereItStands = false
    var insetsOver18 = 0

    /** What the last jamb move did, in words for the UI. */
    var lastJambMove: String? = null
        private set
    private var pending: Tap? = null
    private val frames = FrameSet()
    private val entries = ArrayList<Any>()
    private var lastTapId = 0
    private var guardSmoothedJambs = false
    val floorCells = HashSet<Long>()
    val ceilingCells = HashSet<Long>()

    class Dims(val widthM: Float, val depthM: Float)

    /** A wet line's stretch along one wall: edge -1 when it sits on none. */
    class PlacedWet(
        val line: WetLine, val number: Int,
        val edge: Int, val fromM: Float, val toM: Float,
        val heightM: Float
    ) { val lengthM: Float get() = toM - fromM }

    class Point(val x: Float, val y: Float, val z: Float)

    private class WallCrossing(val u: Float, val v: Float, val edge: Int)

    // Even-odd ray cast against the ring's edges.
    private fun insideRing(xy: FloatArray, x: Float, y: Float): Boolean {
        val n = xy.size / 2
        var inside = false
        var j = n - 1
        for (i in 0 until n) {
            val xi = xy[2 * i]; val yi = xy[2 * i + 1]
            val xj = xy[2 * j]; val yj = xy[2 * j + 1]
            // The half-open test counts a vertex on the ray once. It also skips horizontal edges,
            // so yj - yi is never zero here.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
                inside = !inside
            j = i
        }
        return inside
    }

    /** Openings on a wall whose anchor side is at least 0.6 m long. */
    fun anchorCandidates(): List<PlacedOpening> {
        val outline = outlineAsRead() ?: return emptyList()
        if (outline.vertexCount < 3) return emptyList()
        return openingsOnEdges(outline).filter { opening ->
            opening.edge >= 0 &&
                (anchorSide(opening.opening.first.id)?.edgeLengthM ?: 0f) >= 0.6f
        }
    }

    /** Planar polygon area in m². Zero before the room is closed. */
    fun areaM2(): Float {
        val o = outlineAsRead() ?: return 0f
        return kotlin.math.abs(area2Of(o.xy)) / 2f
    }

    // A jamb read off every wall is moved along the camera's line of sight
    // to where that line crosses a wall.
    private fun moveOntoItsWall(jamb: Tap, first: Tap?, what: String): Boolean {
        if (!guardSmoothedJambs || !frames.isAligned(jamb.epoch)) return false
        val outline = outlineAsRead() ?: return false
        if (outline.vertexCount < 3) return false
        val edge = nearestEdge(outline, jamb.point, jamb.point)
        // A jamb already within 0.5 m of a wall is left as read.
        if (edge != null && edge.distM <= 0.5f) return false
        val camera = jamb.camera ?: return false
        val point = jamb.point
        val cu = outline.toU(camera.x, camera.y)
        val cv = outline.toV(camera.x, camera.y)
        val du = outline.toU(point.x, point.y) - cu
        val dv = outline.toV(point.x, point.y) - cv
        val reach = sqrt(du * du + dv * dv)
        // Under 0.2 m from the camera the sight direction is unreliable, and reach is a divisor
        // just below.
        if (reach < 0.2f) return false
        val dirU = du / reach
        val dirV = dv / reach
        val firstEdge = first
            ?.let { nearestEdge(outline, it.point, it.point) }
            ?.takeIf { it.distM <= 0.5f }
            ?.edge
        val skip = openSpans().toSet()
        var crossing: WallCrossing? = null
        // The wall the first jamb sits on is tried first, so both jambs land on one wall. Only if
        // that fails is every wall tried, except open spans.
        if (firstEdge != null) {
            crossing = crossing(outline, cu, cv, dirU, dirV, reach, firstEdge, skip)
        }
        if (crossing == null) {
            crossing = crossing(outline, cu, cv, dirU, dirV, reach, null, skip) ?: return false
        }
        val moved = Point(
            outline.toPlanX(crossing.u, crossing.v),
            outline.toPlanY(crossing.u, crossing.v), point.z
        )
        // The moved point is in plan coordinates. The raw tap is stored in its own epoch's frame,
        // hence the inverse.
        jamb.setRaw(frames.frameOf(jamb.epoch).inverse().apply(moved))
        lastJambMove = what + " read " + metres(edge?.distM ?: Float.MAX_VALUE) +
            " off every wall - put on edge " + crossing.edge + " where the ring's line crosses it, " +
            metres(planDistance(point, jamb.point)) + " from the read"
        return true
    }

    // Nearest wall the ray from (cu, cv) along (du, dv) crosses, meeting it
    // at no less than 25 degrees; only picks one edge, else skips the given ones.
    private fun crossing(
        o: Outline, cu: Float, cv: Float, du: Float, dv: Float, reach: Float,
        only: Int?, skip: Set<Int>
    ): WallCrossing? {
        val n = o.vertexCount
        val minSin = sin(Math.toRadians(25.0)).toFloat()
        var best: WallCrossing? = null
        var bestT = Float.MAX_VALUE
        for (i in 0 until n) {
            if (only != null && i != only) continue
            if (only == null && i in skip) continue
            val a = i * 2
            val ax = o.uv[a]
            val ay = o.uv[a + 1]
            val b = (i + 1) % n * 2
            val bx = o.uv[b]
            val by = o.uv[b + 1]
            val ex = bx - ax
            val ey = by - ay
            val len = sqrt(ex * ex + ey * ey)
            if (len < 0.0001f) continue
            val tx = ex / len
            val ty = ey / len
            // Both directions are unit vectors, so denom is the sine of the angle between ray and
            // wall. Below sin 25° (about 0.42) the hit is rejected, and near-parallel edges never
            // divide by a tiny number.
            val denom = du * ty - dv * tx
            if (abs(denom) < minSin) continue
            val wx = ax - cu
            val wy = ay - cv
            val t = (ty * wx - tx * wy) / denom
            val s = (wx * dv - wy * du) / denom
            // t is the distance along the unit ray and s the distance along the edge. A crossing
            // counts from 0.2 m out to 1.2 m past the read point, and up to 0.15 m beyond either
            // corner. With reach 3 m, t may run from 0.2 to 4.2 m.
            if (t < 0.2f || t > reach + 1.2f || s < -0.15f || s > len + 0.15f) continue
            if (t < bestT) {
                best = WallCrossing(du * t + cu, dv * t + cv, i)
                bestT = t
            }
        }
        return best
    }

    fun closeLap(): String {
        if (closed) return "This room is closed already \u2013 go on with the openings, or Add room."
        if (hasPending) return "Finish what is half tapped first \u2013 or Undo it."
        // This is set before outline() and cleared again when no outline results, so a failed
        // close leaves it false.
        closedWhereItStands = true
        val outline = outline()
        if (outline == null) {
            closedWhereItStands = false
            var why = outlineError()!!
            // An empty reason would make why[0] throw.
            if (why.isNotEmpty()) {
                why = why[0].lowercase(Locale.US) + why.substring(1)
            }
            return "Not a room yet \u2013 $why"
        }
        closed = true
        val dims = dims()
        // Size is left out of the message while anyHeld is set.
        val size = if (dims != null && !outline.anyHeld) {
            " " + feetInches(dims.widthM) + " x " + feetInches(dims.depthM) + "."
        } else {
            ""
        }
        if (outline.builtOff) {
            return "Room closed along the walls already tapped, with " + outline.vertexCount + " corners." + size +
                " Now the openings, or Export."
        }
        return "Room closed where you stand, with " + outline.vertexCount + " corners." + size +
            " Now the openings, or Export."
    }

    private fun islandReachM(cab: Cabinet): Float {
        val outline = outline() ?: return 0f
        if (outline.vertexCount < 3) return 0f
        return nearestEdge(outline, cab.p1, cab.p2, cab.tier.depthM + 0.5f)?.distM ?: 0f
    }

    // Index of a run of the same kind already lying along this one and
    // overlapping it by more than half, or -1.
    private fun runAlreadyThere(run: Cabinet): Int {
        val dx = run.p2.x - run.p1.x
        val dy = run.p2.y - run.p1.y
        val len = sqrt(dx * dx + dy * dy)
        // A run shorter than 0.3 m has no usable direction, and len is a divisor below.
        if (len < 0.3f) return -1
        val ux = dx / len
        val uy = dy / len

        // Fixtures match only their own tier. Every other non-wall tier counts as base.
        fun kind(tier: Tier): Any = when {
            tier == Tier.WALL -> Tier.WALL
            tier.isFixture() -> tier
            else -> Tier.BASE
        }

        val runKind = kind(run.tier)
        for ((i, cabinet) in cabinets.withIndex()) {
            if (kind(cabinet.tier) != runKind) continue
            val cx = cabinet.p2.x - cabinet.p1.x
            val cy = cabinet.p2.y - cabinet.p1.y
            val cabLen = sqrt(cx * cx + cy * cy)
            if (cabLen < 0.3f) continue
            // 0.819 is about cos 35°, so only runs within roughly 35° of parallel are compared.
            if (abs(cx * ux + cy * uy) / cabLen < 0.819f) continue
            // This is the perpendicular distance of the cabinet's midpoint from the run's line.
            val offset = abs(
                ((cabinet.p1.x + cabinet.p2.x) / 2f - run.p1.x) * uy -
                    ((cabinet.p1.y + cabinet.p2.y) / 2f - run.p1.y) * ux
            )
            if (offset > 0.4f) continue
            val a = (cabinet.p1.x - run.p1.x) * ux + (cabinet.p1.y - run.p1.y) * uy
            val b = (cabinet.p2.x - run.p1.x) * ux + (cabinet.p2.y - run.p1.y) * uy
            // This is the overlap of the cabinet's projection with [0, len], and it must exceed
            // half the shorter run. With len 2 and a cabinet of length 1.8 projecting to 1.2..3.0,
            // the overlap is 0.8, which is not over 0.9, so there is no match.
            if (min(max(a, b), len) - max(min(a, b), 0f) > min(len, cabLen) * 0.5f) return i
        }
        return -1
    }

    fun isIsland(cab: Cabinet): Boolean {
        val outline = outline() ?: return false
        if (outline.vertexCount < 3) return false
        // An island has no wall within its depth plus 0.5 m.
        val reach = cab.tier.depthM + 0.5f
        val edge = nearestEdge(outline, cab.p1, cab.p2, reach)
        return edge == null || edge.distM > reach
    }

    val wetLines: List<WetLine> get() = entries.filterIsInstance<WetLine>()

    val hasMoisture: Boolean
        get() = wetLines.isNotEmpty() || floorCells.isNotEmpty() ||
            ceilingCells.isNotEmpty() || insetsOver18 > 0

    private fun tapWet(
        raw: Point, epoch: Int, distanceM: Float, estimated: Boolean, tS: Float, floorZ: Float,
        ceilingM: Float, est: String
    ): String {
        // The line is only added on its second tap, so both taps report the same number.
        val number = wetLines.size + 1
        if (outline() == null) return "Close the room first \u2013 a wet line goes on its walls."
        val pending = this.pending
        if (pending != null && pending.label.isWet()) {
            val tap = newTap(Label.WET, false, raw, epoch, distanceM, estimated, tS, floorZ, ceilingM)
            // The pending end is kept, so the next tap can still complete the line.
            if (planDistance(pending.point, tap.point) < 0.15f) {
                lastTapId = -1
                return "That is " + metres(planDistance(pending.point, tap.point)) +
                    " from the first end \u2013 tap the OTHER end of the wet line."
            }
            val line = WetLine(pending, tap)
            entries.add(line)
            this.pending = null
            val placed = wetOnEdges().filter { it.line === line }
            // Success is reported only when every piece of this line sits on a wall.
            if (placed.isNotEmpty() && placed.all { it.edge >= 0 }) {
                val heightReadM = line.heightReadM
                val height = if (heightReadM.isNaN()) "height not read" else "wet to " + feetInches(heightReadM)
                val walls = placed.joinToString(" and ") { "wall " + (it.edge + 1) }
                val lengthM = placed.sumOf { it.lengthM.toDouble() }
                return "Wet line " + number + ": " + metres(lengthM.toFloat()) + " on " + walls + ", " + height + " \u2713"
            }
            return "Wet line " + number + ": off every wall \u2013 Undo it and tap the wet line where it meets the wall."
        }
        this.pending = newTap(Label.WET, true, raw, epoch, distanceM, estimated, tS, floorZ, ceilingM)
        return "Wet line " + number + " \u2013 one end set (" + metres(distanceM) + est +
            "). Now the top of the wet line at its other end."
    }

    // Places each wet line on one wall, or split across a corner when its
    // ends sit on two neighbouring walls.
    fun wetOnEdges(o: Outline? = outline()): List<PlacedWet> {
        if (o == null || o.vertexCount < 3) return emptyList()
        val n = o.vertexCount
        val list = ArrayList<PlacedWet>()
        var number = 0
        for (line in wetLines) {
            number++
            val heightM = line.heightM
            val edge = nearestEdge(o, line.p1, line.p2)
            if (edge != null && edge.distM <= 0.5f && wetEndsOn(o, line, edge.edge)) {
                // The stretch is clipped to the edge's length. An empty result adds nothing.
                val from = max(0f, edge.fromM)
                val to = min(edge.edgeLenM, edge.fromM + edge.widthM)
                if (to > from) {
                    list.add(PlacedWet(line, number, edge.edge, from, to, heightM))
                }
            } else {
                val a = nearestEdge(o, line.p1, line.p1, strict = false)
                val b = nearestEdge(o, line.p2, line.p2, strict = false)
                if (a != null && b != null && !(a.distM > 0.5f) && !(b.distM > 0.5f)) {
                    // Edge i ends at the vertex where edge i+1 starts. Ordering the pair this way
                    // makes the first piece run to the end of its edge and the second start at 0.
                    // Ends on non-adjacent walls get edge -1.
                    val (before, after) = when {
                        (a.edge + 1) % n == b.edge -> a to b
                        (b.edge + 1) % n == a.edge -> b to a
                        else -> {
                            list.add(PlacedWet(line, number, -1, 0f, 0f, heightM))
                            continue
                        }
                    }
                    val tail = before.t1.coerceIn(0f, before.edgeLenM)
                    val head = after.t1.coerceIn(0f, after.edgeLenM)
                    // Slivers of 1 mm or less at the corner are dropped.
                    if (before.edgeLenM - tail > 0.001f) {
                        list.add(PlacedWet(line, number, before.edge, tail, before.edgeLenM, heightM))
                    }
                    if (head > 0.001f) {
                        list.add(PlacedWet(line, number, after.edge, 0f, head, heightM))
                    }
                } else {
                    list.add(PlacedWet(line, number, -1, 0f, 0f, heightM))
                }
            }
        }
        return list
    }

    // Both ends lie on this edge, or no other edge is clearly nearer.
    private fun wetEndsOn(o: Outline, w: WetLine, edge: Int): Boolean {
        for (point in listOf(w.p1, w.p2)) {
            val near = nearestEdge(o, point, point) ?: return false
            // Another edge must be more than 5 cm nearer before this end counts as off the edge.
            if (near.edge != edge && near.distM < nearestEdgeDistance(o, point, edge) - 0.05f) return false
        }
        return true
    }
}
