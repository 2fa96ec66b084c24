package com.solnovo.arcapture

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class TapSketch {
    /**
     * Width overrides, keyed by the id of a cabinet's first tap. Where one is
     * set it replaces the measured width.
     */
    private val widthFixes = LinkedHashMap<Int, Float>()

    /** Painted cells of the floor and of the ceiling. */
    private val floorCells = HashSet<Long>()
    private val ceilingCells = HashSet<Long>()

    class Point(val x: Float, val y: Float, val z: Float)

    /**
     * What [resolve] produced: the vertices, the first error and the vertex
     * index it happened at, the error from closing the loop, and whether the
     * loop was closed by a corner between the last and the first wall.
     */
    private class Resolved(
        val vertices: List<Vertex>,
        val error: String?,
        val errorAt: Int,
        val wrapError: String?,
        val closedByWrap: Boolean,
    )

    /** The end of a wall at a tap; [p] is the tap's point. */
    class WallEnd(val tap: Tap) {
        val p get() = tap.point
    }

    /** Distance in outline units from the room-run point of [p] to edge [edge]. */
    private fun nearestEdgeDistance(o: Outline, p: Point, edge: Int): Float {
        val n = o.vertexCount
        // Passing p as both ends collapses the run to one point; only its first end is used.
        val (ra) = o.roomRun(p, p)
        val pu = o.toU(ra.x, ra.y)
        val pv = o.toV(ra.x, ra.y)
        val au = o.uv[edge * 2];
        val av = o.uv[edge * 2 + 1]
        val bu = o.uv[((edge + 1) % n) * 2];
        val bv = o.uv[((edge + 1) % n) * 2 + 1]
        val du = bu - au;
        val dv = bv - av
        val len2 = du * du + dv * dv
        // Projects onto the edge, clamped to its ends. An edge shorter than about 1e-4 is treated
        // as its start vertex.
        val t = if (len2 < 1e-8f) 0f else (((pu - au) * du + (pv - av) * dv) / len2).coerceIn(0f, 1f)
        val cu = au + du * t;
        val cv = av + dv * t
        return kotlin.math.sqrt((cu - pu) * (cu - pu) + (cv - pv) * (cv - pv))
    }

    /**
     * How far [p] sits from the nearest wall, or MAX_VALUE when there is no
     * outline of at least three corners or no edge near it.
     */
    fun wallDistanceM(p: Point): Float {
        val o = outline() ?: return Float.MAX_VALUE
        if (o.vertexCount < 3) return Float.MAX_VALUE
        return nearestEdge(o, p, p)?.distM ?: Float.MAX_VALUE
    }

    /**
     * Adds [cells] to (when [wet]) or removes them from the ceiling or floor
     * set, and returns how many actually changed.
     */
    fun paint(cells: Collection<Long>, ceiling: Boolean, wet: Boolean): Int {
        val target = if (ceiling) ceilingCells else floorCells
        var n = 0
        // add and remove return true only on a change, so repeated or absent cells are not
        // counted.
        for (c in cells) if (if (wet) target.add(c) else target.remove(c)) n++
        return n
    }

    /**
     * Free-standing cabinets as islands: squared to the room and centred half
     * their depth from their run, on the side their back lies.
     */
    fun islands(): List<Island> {
        val o = outline() ?: return emptyList()
        val out = ArrayList<Island>()
        cabinets.forEachIndexed { i, cab ->
            if (cab.tier == Tier.WALL || !isIsland(cab)) return@forEachIndexed
            val (ra, rb) = o.roomRun(cab.p1, cab.p2)
            val au = o.toU(ra.x, ra.y);
            val av = o.toV(ra.x, ra.y)
            val bu = o.toU(rb.x, rb.y);
            val bv = o.toV(rb.x, rb.y)
            val theta = Math.toDegrees(
                atan2((bv - av).toDouble(), (bu - au).toDouble())
            ).toFloat()
            val quad = squaredToTheRoom(o, theta)
            val depth = islandDepthM(o, cab, quad)
            // Unit normal of the squared run.
            val fu = -sin(Math.toRadians(quad.toDouble())).toFloat()
            val fv = cos(Math.toRadians(quad.toDouble())).toFloat()
            var cu = (au + bu) / 2f
            var cv = (av + bv) / 2f
            // Where the back lies: the back tap, else the first end mirrored
            // away from the camera that took it.
            val back = cab.backTap?.point ?: cab.first.camera?.let {
                // Mirrors the camera through p1, giving 2·p1 − camera. A camera at (0, 3) with p1
                // = (1, 1) gives (2, -1).
                Point(cab.p1.x * 2 - it.x, 2 * cab.p1.y - it.y, 0f)
            }
            if (back != null) {
                // This is the back's signed offset from p1 along the squared normal. Its sign
                // picks the side the centre moves to.
                val reach = (o.toU(back.x, back.y) - o.toU(cab.p1.x, cab.p1.y)) * fu +
                        (o.toV(back.x, back.y) - o.toV(cab.p1.x, cab.p1.y)) * fv
                // A back on the run line leaves the centre on the run.
                if (Math.abs(reach) > 0.0001f) {
                    val shift = if (reach > 0f) depth / 2f else -depth / 2f
                    cu += fu * shift
                    cv += fv * shift
                }
            }
            out += Island(
                i + 1,
                cu,
                cv,
                widthFixes[cab.first.id] ?: cab.extentM, depth, quad, cab.tier,
                !cab.measuredDepthM.isNaN(),
                cab.shape,
                theta
            )
        }
        return out
    }

    /**
     * An island's depth. Without a back tap, or when it comes out under 0.2,
     * it is the tier's depth. When both ends were measured alike it is the
     * measured depth; otherwise it is the back tap's distance from the
     * measured end across the run squared to [squaredDeg].
     */
    internal fun islandDepthM(o: Outline, cab: Cabinet, squaredDeg: Float): Float {
        val back = cab.backTap ?: return cab.tier.depthM
        // Equal estimated flags mean no end is better than the other. When they differ, the end
        // that was not estimated is measured from.
        if (cab.first.estimated == cab.second.estimated) {
            // A NaN or shallow measured depth falls back to the tier's depth.
            return if (cab.measuredDepthM.isNaN() || cab.measuredDepthM < 0.2f)
                cab.tier.depthM else cab.measuredDepthM
        } else {
            val far = if (cab.first.estimated) cab.p2 else cab.p1
            val fu = -sin(Math.toRadians(squaredDeg.toDouble())).toFloat()
            val fv = cos(Math.toRadians(squaredDeg.toDouble())).toFloat()
            val depth = Math.abs(
                (o.toU(back.point.x, back.point.y) - o.toU(far.x, far.y)) * fu +
                        (o.toV(back.point.x, back.point.y) - o.toV(far.x, far.y)) * fv
            )
            return if (depth < 0.2f) cab.tier.depthM else depth
        }
    }

    /** Island depth at the room-squared angle of the cabinet's current run. */
    private fun islandDepthNow(cab: Cabinet): Float {
        // Without an outline this is measuredDepthM, which may be NaN.
        val o = outline() ?: return cab.measuredDepthM
        val (ra, rb) = o.roomRun(cab.p1, cab.p2)
        val angle = Math.toDegrees(
            atan2(
                (o.toV(rb.x, rb.y) - o.toV(ra.x, ra.y)).toDouble(),
                (o.toU(rb.x, rb.y) - o.toU(ra.x, ra.y)).toDouble(),
            )
        ).toFloat()
        return islandDepthM(o, cab, squaredToTheRoom(o, angle))
    }

    /**
     * Squares [angleDeg] to the room: every edge votes with its length for its
     * offset from the angle, and the heaviest offset of at most 12 degrees is
     * taken off. Without one the angle is returned as it is.
     */
    private fun squaredToTheRoom(o: Outline, angleDeg: Float): Float {
        // Offsets are folded into (-45, 45]; ones within 1 degree share a bucket.
        val n = o.vertexCount
        var buckets = mutableListOf<Float>();
        var weights = mutableListOf<Float>()
        for (i in 0 until n) {
            val u = o.uv[i * 2]
            val v = o.uv[i * 2 + 1]
            val du = o.uv[((i + 1) % n) * 2] - u
            val dv = o.uv[((i + 1) % n) * 2 + 1] - v
            val len = kotlin.math.sqrt(du * du + dv * dv)
            // Edges under 1 outline unit get no vote.
            if (len < 1f) continue
            var rel = (angleDeg - Math.toDegrees(
                Math.atan2(dv.toDouble(), du.toDouble())
            ).toFloat()) % 90f
            if (rel > 45f) rel -= 90f
            if (rel <= -45f) rel += 90f
            // A bucket keeps the first offset that opened it and is never averaged, so which
            // offsets join depends on edge order.
            val hit = buckets.indexOfFirst { kotlin.math.abs(it - rel) <= 1f }
            if (hit >= 0) weights[hit] += len else {
                buckets += rel;
                weights += len
            }
        }
        var index = -1
        for (i in buckets.indices) {
            if (kotlin.math.abs(buckets[i]) > 12f) continue
            // The strict > keeps the earlier bucket on a tie.
            if (index < 0 || weights[i] > weights[index]) index = i
        }
        // For example, an angle of 93 whose heaviest bucket is 3 squares to 90.
        return if (index >= 0) angleDeg - buckets[index] else angleDeg
    }

    /** A placement fitted onto its wall, with how far it moved and how much was trimmed. */
    private class OnWall(val on: OnEdge, val movedM: Float, val trimmedM: Float)

    /**
     * Slides a run that hangs past an end of its wall back onto it and trims
     * one longer than the wall to it. A run that is less than half on its wall
     * is left as it is.
     */
    private fun onTheWall(on: OnEdge): OnWall {
        val n = on.edgeLenM
        val span = kotlin.math.abs(on.t2 - on.t1)
        if (n.isNaN() || n <= 0f || span <= 0f) return OnWall(on, 0f, 0f)
        val a = minOf(on.t1, on.t2);
        val b = maxOf(on.t1, on.t2)
        /**
         * This is the overlap of [a, b] with [0, n]. With n = 3, t1 = -1 and t2 = 1, the overlap
         * is 1, which is not under half the span of 2, so the run is shifted by 1 to 0..2.
         */
        if (minOf(b, n) - maxOf(a, 0f) < span / 2f) return OnWall(on, 0f, 0f)
        val shift = when {
            // A run longer than its wall is not slid; both ends are clamped instead. With n = 2,
            // t1 = -0.5 and t2 = 2.5, it becomes 0..2 with 1 trimmed.
            span > n -> 0f
            a < 0f -> -a
            b > n -> n - b
            else -> 0f
        }
        /**
         * c1 and c2 keep the t1-to-t2 direction, so width may be negative; the abs below gives the
         * size.
         */
        val c1 = (on.t1 + shift).coerceIn(0f, n);
        val c2 = (on.t2 + shift).coerceIn(0f, n)
        val width = c2 - c1
        return OnWall(
            OnEdge(
                on.edge,
                minOf(c1, c2),
                kotlin.math.abs(width),
                on.distM,
                c1,
                c2,
                n,
            ),
            kotlin.math.abs(shift),
            maxOf(0f, span - kotlin.math.abs(width)),
        )
    }

    /**
     * Every cabinet pinned to the wall edge nearest it, with the span it
     * occupies. One further than its depth plus 0.5 from every edge is listed
     * with edge -1 and a description of it as an island.
     */
    fun cabinetsOnEdges(): List<PlacedCabinet> {
        val o = outline() ?: return emptyList()
        val n = o.vertexCount
        if (n < 3) return emptyList()
        val result = ArrayList<PlacedCabinet>()
        cabinets.forEachIndexed { i, cab ->
            val on = nearestEdge(o, cab.p1, cab.p2, cab.depthM + 0.5f)
            val fixedWidth = widthFixes[cab.first.id]
            // Both "no edge within reach" and "edge too far" make the cabinet an island, listed
            // with edge -1.
            if (on == null || on.distM > cab.depthM + 0.5f) {
                val depthNote = if (cab.measuredDepthM.isNaN()) {
                    "${cab.tier.display} deep, not measured"
                } else {
                    "measured"
                }
                val (ra, rb) = o.roomRun(cab.p1, cab.p2)
                val right = if (on != null) on.fromM else 0f
                val width = fixedWidth ?: (on?.widthM ?: 0f)
                result += PlacedCabinet(
                    cab, i + 1, -1,
                    right, width,
                    "${islandWord(cab.tier)} ${i + 1}: ${metres(fixedWidth ?: cab.extentM)} x ${metres(if (cab.backTap != null) islandDepthNow(cab) else cab.depthM)} ($depthNote)",
                    ra,
                    rb,
                    0f,
                    0f,
                    fixedWidth != null,
                    on?.widthM ?: 0f,
                )
                return@forEachIndexed
            }
            val wall = onTheWall(on)
            val detached = wall.on
            val note = when {
                wall.trimmedM > 0.15f -> "${cab.tier.word} ${i + 1} is ${metres(wall.trimmedM)} longer than its wall – trimmed to it."
                wall.movedM > 0.15f -> "${cab.tier.word} ${i + 1} hung ${metres(wall.movedM)} past the end of its wall – moved onto it."
                else -> null
            }
            val e = detached.edge
            val pu = o.uv[e * 2]
            val pv = o.uv[e * 2 + 1]
            val ru = o.uv[((e + 1) % n) * 2]
            val rv = o.uv[((e + 1) % n) * 2 + 1]
            val ru2 = ru - pu;
            val ru3 = rv - pv
            val len = kotlin.math.sqrt(ru2 * ru2 + ru3 * ru3)
            val eu = ru2 / len;
            val ev = ru3 / len
            // A fixed width keeps the start and moves the far end.
            val width = fixedWidth ?: detached.widthM
            val end = if (fixedWidth != null) {
                // The fixed width runs from t1 in the run's own direction.
                if (detached.t2 >= detached.t1) detached.t1 + width else detached.t1 - width
            } else {
                detached.t2
            }
            // right is the lower end along the edge, whichever way the run points.
            val right = minOf(detached.t1, end)
            val roomA =
                Point(o.toPlanX(pu + eu * detached.t1, pv + ev * detached.t1), o.toPlanY(pu + eu * detached.t1, pv + ev * detached.t1), 0f)
            val roomB =
                Point(o.toPlanX(pu + eu * end, pv + ev * end), o.toPlanY(pu + eu * end, pv + ev * end), 0f)
            result += PlacedCabinet(
                cab,
                i + 1,
                e,
                right,
                width,
                note,
                roomA,
                roomB,
                o.toPlanX(-ev, eu),
                o.toPlanY(-ev, eu),
                fixedWidth != null,
                detached.widthM,
            )
        }
        return result
    }

    /**
     * Turns walls, taps and wall ends into outline vertices: a corner where two
     * walls in a row meet, a vertex per tap, and a vertex plus a cap per wall
     * end. With [cyclic] the last wall is also joined to the first.
     */
    private fun resolve(elements: List<Any>, cyclic: Boolean): Resolved {
        val n = elements.size
        val pts = ArrayList<Vertex>(n + 2)
        // The first failure wins.
        var error: String? = null
        var errorAt = -1
        var wrapError: String? = null
        var closedByWrap = false
        for (i in 0 until n) {
            val e = elements[i]
            if (e is Item && i > 0) {
                val prev = elements[i - 1]
                if (prev is Item) {
                    val (c, why) = crossing(prev, e)
                    when {
                        c != null -> pts += c
                        error == null -> {
                            error = "Walls ${wallNumber(prev)} and ${wallNumber(e)} $why – they need a corner between them"
                            // This is the index where the missing corner would have gone.
                            errorAt = pts.size
                        }
                    }
                }
            }
            if (e is Tap) {
                pts += Vertex(e.point.x, e.point.y, true, false, e.id.toString(), listOf(e))
            }
            if (e is WallEnd) {
                val q = e.p
                // This is taken before the end vertex is added, so the cap joins the vertex before
                // it to this end. A wall end that opens the list gets no cap.
                val previousVertex = pts.lastOrNull()
                pts += Vertex(q.x, q.y, true, false, e.tap.id.toString(), listOf(e.tap))
                previousVertex?.let {
                    val cap = capOf(pts, it, q)
                    pts += Vertex(
                        cap.x,
                        cap.y,
                        false,
                        true,
                        "${e.tap.id}q",
                        listOf(e.tap),
                    )
                }
            }
        }
        if (cyclic && n >= 2) {
            val first = elements[0];
            val last = elements[n - 1]
            when {
                // Closing by a corner needs at least three elements and three vertices.
                first is Item && last is Item && n >= 3 && pts.size >= 3 -> {
                    val (c, why) = crossing(last, first)
                    when {
                        c != null -> {
                            // Inserting at 0 shifts every index, so errorAt moves with it.
                            pts.add(0, c);
                            if (errorAt >= 0) errorAt++
                            closedByWrap = true
                        }
                        else -> {
                            wrapError = "Not closed yet – walls ${wallNumber(last)} and ${wallNumber(first)} $why"
                        }
                    }
                }
                first is Item && (last is Tap || last is WallEnd) && pts.size >= 2 -> {
                    // Move the trailing vertex to the front so the walk starts there.
                    pts.add(0, pts.removeAt(pts.size - 1))
                    if (errorAt >= 0) errorAt++
                }
            }
        }
        return Resolved(pts, error, errorAt, wrapError, closedByWrap)
    }

}
