package com.solnovo.arcapture

import kotlin.math.hypot

class TapSketch {
    private val widthFixes = LinkedHashMap<Int, Float>()
    private val doorStyles = HashMap<Int, DoorStyle>()

    class Point(val x: Float, val y: Float, val z: Float)

    class StairFoot(val edge: Int, val fromM: Float, val widthM: Float)

    /** A note for each stair whose far riser was read at a stretched distance from the near one. */
    fun stairNotes(): List<String> = stairsOnOutline()
        .filter { !it.stretchedFromM.isNaN() }
        .map { s ->
            "Stairs: the far riser read ${feetInches(s.stretchedFromM)} from the near " +
            "one, too steep for ${feetInches(s.riseM)} of rise – run on to the end of " +
            "the stairwell, ${feetInches(s.runM)}"
        }

    /** Where snapped stairs meet an outline edge: the edge, and the start and width along it.
     * A foot with an opening over any part of that span is left out. */
    fun stairFeetOnEdges(): List<StairFoot> {
        val o = outline() ?: return emptyList()
        if (o.vertexCount < 3) return emptyList()
        val openings = openingsOnEdges().filter { it.edge >= 0 }
        return stairsOnOutline().mapNotNull { s ->
            if (!s.snapped) return@mapNotNull null
            // An entry more than half a metre up is not a foot on this floor.
            if (!s.entryUpM.isNaN() && s.entryUpM > 0.5f) return@mapNotNull null
            val e = nearestEdge(o, s.entryRiser.first, s.entryRiser.second, 0.05f, true)
                ?: return@mapNotNull null
            // A tighter reach than the 0.5 m default. Needed because nearestEdge can return an
            // edge beyond reach.
            if (e.distM > 0.05f) return@mapNotNull null
            if (e.edgeLenM.isNaN()) return@mapNotNull null // no ring edge to place it on
            val from = maxOf(0f, e.fromM)
            val to = minOf(e.edgeLenM, e.fromM + e.widthM)
            val span = to - from
            // For example, widthM 1.0 and fromM -0.2 give from 0, to 0.8 and span 0.8, which is at
            // least 0.5, so the foot is kept.
            if (span < maxOf(0.3f, e.widthM * 0.5f)) return@mapNotNull null
            // The spans are half-open, so an opening that only touches the foot's end does not
            // remove it.
            if (openings.any { it.edge == e.edge && it.fromM < to && from < it.fromM + it.widthM })
                null else StairFoot(e.edge, from, span)
        }
    }

    /** The outline edge nearest the chord p1–p2: the closest one within [reachM] that runs
     * roughly parallel to the chord, else the closest one overall. The chord is used as given
     * when [inRoom], otherwise as [Outline.roomRun] maps it. */
    private fun nearestEdge(o: Outline, p1: Point, p2: Point, reachM: Float = 0.5f, inRoom: Boolean = false): OnEdge? {
        val n = o.vertexCount
        val (a, b) = if (inRoom) p1 to p2 else o.roomRun(p1, p2)
        val ax = o.toU(a.x, a.y); val ay = o.toV(a.x, a.y)
        val bx = o.toU(b.x, b.y); val by = o.toV(b.x, b.y)
        val midX = (ax + bx) / 2f; val midY = (ay + by) / 2f // opening midpoint
        val dx = bx - ax; val dy = by - ay
        val chord = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
        var best: OnEdge? = null
        var bestD = Float.MAX_VALUE
        var nearest: OnEdge? = null // closest edge overall
        var nearestD = Float.MAX_VALUE
        for (k in 0 until n) {
            val c1x = o.uv[k * 2]; val c1y = o.uv[k * 2 + 1]
            val c2x = o.uv[((k + 1) % n) * 2]; val c2y = o.uv[((k + 1) % n) * 2 + 1]
            val ex = c2x - c1x; val ey = c2y - c1y
            val len = Math.sqrt((ex * ex + ey * ey).toDouble()).toFloat()
            if (len < 1e-4f) continue
            val ux = ex / len; val uy = ey / len // axis along this edge
            // Clamping t measures the distance to the edge segment rather than to its infinite
            // line.
            val t = ((midX - c1x) * ux + (midY - c1y) * uy).coerceIn(0f, len) // opening midpoint
            val cpx = c1x + ux * t; val cpy = c1y + uy * t // nearest point from that midpoint
            val dist = Math.sqrt(((midX - cpx) * (midX - cpx) + (midY - cpy) * (midY - cpy)).toDouble()).toFloat()
            // The chord ends' positions along this edge.
            val s1 = (ax - c1x) * ux + (ay - c1y) * uy
            val s2 = (bx - c1x) * ux + (by - c1y) * uy
            // s1 and s2 are not clamped, so fromM can be negative or fromM + widthM can pass the
            // edge's length. trimToWall and slideOntoWall deal with that overhang.
            val e = OnEdge(k, minOf(s1, s2), Math.abs(s2 - s1), dist, s1, s2, len)
            if (nearest == null || dist < nearestD) { nearest = e; nearestD = dist }
            // Only a chord of at least 0.3 m, within reach and at most about 35° off the edge, is picked.
            if (!(chord >= 0.3f && dist <= reachM)) continue
            // |dx·ux + dy·uy| / chord is the cosine of the angle between chord and edge, taken
            // either way round, and 0.819 is about cos 35°. The 0.3 m test above skips short
            // chords first, so this never divides by zero.
            if (!(kotlin.math.abs(dx * ux + dy * uy) / chord >= 0.819f)) continue
            if (dist < bestD) { bestD = dist; best = e }
        }
        // This falls back to the closest edge even when it is out of reach or at a steep angle, so
        // callers must check distM themselves. It returns null only when every edge is shorter
        // than 1e-4.
        return best ?: nearest
    }

    /** Openings as placed along the room outline; an unplaced one has edge -1. */
    fun openingsOnEdges(): List<PlacedOpening> =
        openingsOnEdges(outline())

    private fun openingsOnEdges(outline: Outline?): List<PlacedOpening> {
        val o = outline ?: return emptyList()
        if (o.vertexCount < 3) return emptyList()
        val count = HashMap<OpeningLabel, Int>()
        val raw = openings.map { op ->
            // Openings are numbered per label, in order.
            val n = (count[op.label] ?: 0) + 1
            count[op.label] = n
            val part = nearestEdge(o, op.p1, op.p2)
            // Whether the first jamb lies at the start of the span along the edge.
            val firstAtFrom = part == null || part.t2 >= part.t1
            val fix = widthFixes[op.first.id]
            // Sill and head heights above the lower of the two jambs' floors.
            val fz = op.first.floorZ; val fzb = op.second.floorZ
            // Uses whichever jamb floor is known. When both are NaN, the sill and head heights are
            // NaN.
            val floor = when {
                fz.isNaN() -> fzb; fzb.isNaN() -> fz; else -> minOf(fz, fzb)
            }
            val sill = if (floor.isNaN()) Float.NaN else op.first.point.z - floor
            val sillB = if (floor.isNaN()) Float.NaN else op.second.point.z - floor
            // The sill is the lower jamb height and the head the higher. Both are NaN if either
            // jamb height is unknown.
            val sillM = if (sill.isNaN() || sillB.isNaN()) Float.NaN else minOf(sill, sillB)
            val head = if (sill.isNaN() || sillB.isNaN()) Float.NaN else maxOf(sill, sillB)
            when {
                // More than half a metre off every edge: left unplaced.
                part == null || part.distM > 0.5f -> PlacedOpening(
                    op, n, -1, part?.fromM ?: 0f, fix ?: (part?.widthM ?: 0f), sillM, head,
                    "${op.label.display} $n sits ${metres(part?.distM ?: Float.MAX_VALUE)} off every wall – unplaced",
                    widthCorrected = fix != null, widthAsTappedM = part?.widthM ?: 0f,
                    firstAtFrom = firstAtFrom
                )
                // Split across tracking epochs, or with a fixed width: laid from the first
                // jamb at that width, and trimmed to the wall unless the width is fixed.
                op.splitAcrossEpochs || fix != null -> {
                    val w = if (op.splitAcrossEpochs) op.asTappedWidthM else part.widthM
                    val width = fix ?: w
                    // When the first jamb is at the far end, the span runs back from it. For
                    // example, t1 = 2.0, t2 = 1.2 and a fixed width of 0.9 give from = 1.1.
                    val from = if (part.t2 >= part.t1) part.t1 else part.t1 - width
                    var note = if (op.splitAcrossEpochs)
                        "${op.label.display} $n: tracking dropped between its jambs – width as tapped (${metres(w)})"
                        else null
                    val pos = if (fix == null) trimToWall(from, width, part.edgeLenM) else null
                    if (pos != null) {
                        // When the span is trimmed, the overhang note replaces the tracking note.
                        note = overhangNote(op, n, width, pos.second)
                    }
                    PlacedOpening(
                        op, n, part.edge, pos?.first ?: from, pos?.second ?: width, sillM, head,
                        null, note, fix != null, w, firstAtFrom
                    )
                }
                // Otherwise trimmed to the wall, or slid onto it whole when both ends of the
                // wall were tapped in another epoch than the jambs.
                else -> {
                    val trim = trimToWall(part.fromM, part.widthM, part.edgeLenM)
                    // A slide is only tried where a trim would apply. If the width does not fit on
                    // the edge, slideOntoWall returns null and the trim is used.
                    val slide = if (trim != null && acrossADropFromItsWall(op, o, part.edge))
                        slideOntoWall(part.fromM, part.widthM, part.edgeLenM) else null
                    if (trim == null) {
                        PlacedOpening(
                            op, n, part.edge, part.fromM, part.widthM,
                            sillM, head, null, firstAtFrom = firstAtFrom
                        )
                    } else if (slide != null) {
                        val movedM = Math.abs(slide - part.fromM)
                        PlacedOpening(
                            op, n, part.edge, slide, part.widthM, sillM, head,
                            null, slidNote(op, n, movedM),
                            widthAsTappedM = part.widthM, firstAtFrom = firstAtFrom
                        )
                    } else {
                        PlacedOpening(op, n, part.edge, trim.first, trim.second, sillM, head,
                            null, overhangNote(op, n, part.widthM, trim.second),
                            widthAsTappedM = part.widthM, firstAtFrom = firstAtFrom)
                    }
                }
            }
        }
        // A door style set for the opening wins over the default one.
        return raw.map { item ->
            val explicit = doorStyles[item.opening.first.id]
            // defaultDoorStyle may give null, and then the item is left unstyled.
            val style = explicit ?: defaultDoorStyle(item.opening.label, item.widthM, item.firstAtFrom)
            if (style != null) item.styled(style, explicit != null)
            else item
        }
    }

    /** [from]/[width] (metres along the edge) clipped to an edge of length [edgeLenM]: the new
     * start and width. Null when it overhangs by at most 0.1 m at each end, when less than half
     * of it would remain, or when [edgeLenM] is NaN or not positive. */
    private fun trimToWall(from: Float, width: Float, edgeLenM: Float): Pair<Float, Float>? {
        if (edgeLenM.isNaN() || edgeLenM <= 0f) return null
        val start = maxOf(0f, from)
        val reach = from + width
        val end = minOf(edgeLenM, reach)
        // An overhang of up to 0.1 m at both ends is left as tapped. For example, from = -0.05,
        // width = 1.0, edge 3.0 gives null.
        if (start - from <= 0.1f && reach - end <= 0.1f) return null
        val span = end - start
        // For example, from = -0.3, width = 1.0, edge 3.0 gives start 0 and span 0.7, which is at
        // least 0.5, so (0, 0.7) is returned.
        if (span < width * 0.5f) return null
        return start to span
    }

    /** Whether both jambs of [op] share one tracking epoch while both ends of [edge] were
     * tapped in another. */
    private fun acrossADropFromItsWall(op: Item, o: Outline, edge: Int): Boolean {
        val epoch = op.first.epoch
        if (op.second.epoch != epoch) return false
        // The edge runs from vertex edge to vertex edge + 1, wrapping to 0. An unreadable key or
        // an unknown tap gives false, so no slide is made.
        for (v in intArrayOf(edge, (edge + 1) % o.vertexCount)) {
            // Vertex keys carry the tap id, as "w<id>" with an optional "q" suffix.
            val id = o.vertexKeys[o.uvVertexOfXy(v)].removePrefix("w").removeSuffix("q")
                .toIntOrNull() ?: return false
            val tap = taps.firstOrNull { it.id == id } ?: return false
            if (tap.epoch == epoch) return false
        }
        return true
    }

    /** A start that puts the whole [width] on an edge of length [edgeLenM], or null when it
     * does not fit. */
    private fun slideOntoWall(from: Float, width: Float, edgeLenM: Float): Float? {
        if (width > edgeLenM + 1e-4f) return null
        // For example, from = 2.6, width 0.9, edge 3.0 gives 2.1. maxOf keeps the upper bound at
        // least 0 when the width exceeds the edge by under 1e-4.
        return from.coerceIn(0f, maxOf(0f, edgeLenM - width))
    }

    private fun slidNote(op: Item, number: Int, movedM: Float): String =
        "${op.label.display} $number was tapped after tracking dropped and came in " +
        "${feetInches(movedM)} past the end of its wall – moved onto it whole"

    private fun overhangNote(op: Item, number: Int, readM: Float, laidM: Float): String =
        "${op.label.display} $number ran past the end of its wall – laid ${feetInches(laidM)} " +
        "to the wall (its jambs read ${feetInches(readM)})"

    /** The wall side of the placed opening whose first tap is [openingFirstTapId], in plan
     * coordinates, with a point on the room side of it. Null when there is no outline, no
     * such opening, or the opening is unplaced. */
    fun anchorSide(openingFirstTapId: Int): RoomAnchor.Side? {
        // Edge numbers come from this outline, the one passed to openingsOnEdges below.
        val o = outlineAsRead() ?: return null
        if (o.vertexCount < 3) return null
        val op = openingsOnEdges(o).firstOrNull {
            it.opening.first.id == openingFirstTapId
        } ?: return null
        if (op.edge < 0) return null
        val n = o.vertexCount; val m = op.edge; val nX = (m + 1) % n
        val m0x = o.toPlanX(o.uv[m * 2], o.uv[m * 2 + 1])
        val m0y = o.toPlanY(o.uv[m * 2], o.uv[m * 2 + 1])
        val m1x = o.toPlanX(o.uv[nX * 2], o.uv[nX * 2 + 1])
        val m1y = o.toPlanY(o.uv[nX * 2], o.uv[nX * 2 + 1])
        var cx = 0f; var cy = 0f
        // The fallback room point is the plain average of the vertices, not the area centroid.
        for (i in 0 until n) { cx += o.xy[i * 2]; cy += o.xy[i * 2 + 1] }
        cx /= n; cy /= n
        val dx = m1x - m0x
        val dy = m1y - m0y
        val len = hypot(dx, dy)
        // Position of a point along the wall.
        fun along(p: Point): Float {
            if (len <= 1e-6f) return 0f
            return ((p.x - m0x) * (m1x - m0x) + (p.y - m0y) * (m1y - m0y)) / len
        }
        val tA = op.opening.first; val tB = op.opening.second
        // along only orders the jambs. On a zero-length wall both read 0 and the first tap counts
        // as near.
        val aIsFirst = along(tA.point) <= along(tB.point)
        val near = if (aIsFirst) tA else tB
        val far = if (aIsFirst) tB else tA
        // Step 5 cm to either side of the opening's middle; when exactly one side is inside
        // the ring, that point replaces the outline's centroid as the room point.
        if (len > 1e-6f) {
            val mid = op.fromM + op.widthM / 2f
            val px = dx / len * mid + m0x
            val py = m0y + dy / len * mid
            // A 0.05 m step perpendicular to the wall, to the left going from m0 to m1.
            val sx = -dy / len * 0.05f
            val sy = dx / len * 0.05f
            val inside = insideRing(o.xy, px + sx, py + sy)
            // When both probes fall on the same side of the ring, the vertex average is kept as
            // the room point.
            if (inside != insideRing(o.xy, px - sx, py - sy)) {
                cy = if (inside) py + sy else py - sy
                cx = if (inside) px + sx else px - sx
            }
        }
        return RoomAnchor.Side(
            m0x, m0y, m1x, m1y, op.fromM, op.widthM, cx, cy,
            near.estimated, far.estimated
        )
    }
}
