package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sin
import kotlin.math.sqrt

class TapSketch(
    private val frames: FrameSet,
    private var squareUp: Boolean,
    private val wallFixes: LinkedHashMap<String, Float>,
    private val scaleWalls: LinkedHashMap<String, Float>,
) {
    class Point(val x: Float, val y: Float, val z: Float)

    private class Resolved(
        val vertices: List<Vertex>,
        val error: String?,
        val errorAt: Int,
        val wrapError: String?,
        val closedByWrap: Boolean,
    )

    private fun capOf(chain: List<Vertex>, prev: Vertex, p: Point): Point {
        // Moves p 11.5 cm sideways off the run prev -> p. The side follows the
        // chain's turn direction (its signed area, else its last bend), and is
        // -1 when neither decides.
        val turn = when {
            3 <= chain.size -> {
                // This is the shoelace sum (twice the signed area) over the closed chain, where
                // the last corner links back to the first. A positive sum means the corners run
                // counter-clockwise.
                val area = (0 until chain.size).fold(0f) { sum, i ->
                    val a = chain[i]; val b = chain[(i + 1) % chain.size]
                    sum + (a.x * b.y - b.x * a.y)
                }
                // The tolerance makes a collinear or zero-area chain count as undecided, so the
                // last bend decides instead.
                if (1e-6f < area) 1 else if (area < -1e-6f) -1 else 0
            }
            else -> 0
        }
        val bend = when {
            turn != 0 -> turn
            3 <= chain.size -> {
                // The last bend is judged from the final three corners only.
                val before = chain[chain.size - 3]; val corner = chain[chain.size - 2]
                val cross = (corner.x - before.x) * (chain.last().y - corner.y) -
                    (corner.y - before.y) * (chain.last().x - corner.x)
                if (1e-6f < cross) 1 else if (cross < -1e-6f) -1 else 0
            }
            else -> 0
        }
        val side = if (bend != 0) bend else -1
        val na = sqrt((p.x - prev.x) * (p.x - prev.x) +
            (p.y - prev.y) * (p.y - prev.y))
        /**
         * On a zero-length run there is no direction, so p stays put. Its z is still set to 0.
         */
        return if (na < 1e-6f) Point(p.x, p.y, 0f) else {
            val off = 0.115f
            // The offset is the run's unit direction turned a quarter clockwise, times side and
            // 0.115. For example, prev (0,0) and p (2,0) with side 1 give (2, -0.115).
            Point(p.x + side * ((p.y - prev.y) / na) * off, p.y - side * ((p.x - prev.x) / na) * off, 0f)
        }
    }

    /** Where two elements' lines meet, for corner welding.
     *  Near-parallel lines or an implausibly distant crossing are refused
     *  with a reason. */
    private fun crossing(a: Item, b: Item): Crossing {
        val ax = a.p1.x; val ay = a.p1.y; val adx = a.p2.x - ax; val ady = a.p2.y - ay
        val bx = b.p1.x; val by = b.p1.y; val bdx = b.p2.x - bx; val bdy = b.p2.y - by
        val na = sqrt(adx * adx + ady * ady)
        val nb = sqrt(bdx * bdx + bdy * bdy)
        val cross = adx * bdy - ady * bdx
        // Degenerate segments, or lines within 10 degrees of parallel.
        if (na < 1e-4f || nb < 1e-4f || abs(cross) < na * nb * SIN_PARALLEL) {
            // The NaN overshoots mark that no crossing was computed.
            return Crossing(null, "run the same way", Float.NaN, Float.NaN, na, nb)
        }
        // t is where the crossing lies along a, measured in lengths of a, with 0 at a.p1 and 1 at
        // a.p2.
        val t = ((bx - ax) * bdy - (by - ay) * bdx) / cross
        val cx = ax + adx * t; val cy = ay + ady * t
        // u projects the crossing onto b, measured in lengths of b.
        val u = ((cx - bx) * bdx + (cy - by) * bdy) / (nb * nb)
        // How far beyond each segment's ends the crossing lands.
        val capA = beyond(t, na)
        val capB = beyond(u, nb)
        if (6f < capA || 6f < capB) {
            return Crossing(null, "would only meet far outside the room", capA, capB, na, nb)
        }
        return Crossing(
            Vertex(cx, cy, false,
                key = "w" + b.first.id,
                taps = listOf(a.first, a.second, b.first, b.second)),
            null, capA, capB, na, nb)
    }

    private fun distance(a: Vertex, b: Vertex) =
        sqrt((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y))

    private fun edgeLengths(xy: FloatArray): FloatArray =
        FloatArray(xy.size / 2) { e ->
            val b = (e + 1) % (xy.size / 2)
            val dx = xy[2 * b] - xy[2 * e]
            val dy = xy[2 * b + 1] - xy[2 * e + 1]
            sqrt(dx * dx + dy * dy)
        }

    /** The outline, or null and the reason nothing can be drawn yet. */
    private fun build(
        square: Boolean = squareUp,
        correct: Boolean = true,
        theta: Float = Float.NaN,
        scaled: Boolean = true,
    ): Pair<Outline?, String?> {
        val resolved = resolve(polygonElements, true)
        if (null != resolved.error) return null to resolved.error
        val shape = inLapOrder(resolved.vertices)
        // A lone wall can still be drawn when it builds off the rooms before.
        if (2 == shape.size && leansOnRoomsBefore(shape.size, resolved.closedByWrap)) {
            val seedTapped = booleanArrayOf(shape[0].tapped, shape[1].tapped)
            val seedKeys = arrayOf(shape[0].key, shape[1].key)
            // The held flag is kept only for the edge between the two seed corners. The closing
            // edge is never held.
            val held = booleanArrayOf(heldBetween(shape[0], shape[1]), false)
            val seedXY = floatArrayOf(shape[0].x, shape[0].y, shape[1].x, shape[1].y)
            val pulled = builtOffRoomsBefore(seedXY, seedTapped, seedKeys,
                held, BooleanArray(2), edgeLengths(seedXY))
            if (null != pulled) return finish(pulled.xy, pulled.tapped, pulled.keys, pulled.held,
                pulled.corrected, pulled.phone,
                pulled.shared, false, Float.NaN, 1f, 0f, 0f, 0f, 0f, theta) to null
        }
        // The lone-wall case is tried first, and only if it fails is the corner count reported.
        if (3 > shape.size) return null to
            "Tap at least 3 corners – ${shape.size} so far"
        // A wrap error is reported only once there are enough corners.
        if (null != resolved.wrapError) return null to resolved.wrapError

        var xy = FloatArray(2 * shape.size)
        var tapped = BooleanArray(shape.size)
        var keys = Array(shape.size) { i -> shape[i].key }
        for (i in shape.indices) {
            xy[2 * i] = shape[i].x; xy[2 * i + 1] = shape[i].y
            tapped[i] = shape[i].tapped
        }
        // Corners read inside the room stand at their alternative point.
        for ((i, tap) in insideReads(shape)) {
            val p = tap.altPoint!!; xy[2 * i] = p.x; xy[2 * i + 1] = p.y
        }
        var held = BooleanArray(shape.size)
        // held[i] belongs to the edge from corner i to corner i+1, and the last edge wraps back to
        // corner 0.
        for (i in shape.indices) held[i] = heldBetween(shape[i], shape[(i + 1) % shape.size])
        var phone = Float.NaN
        val squared: Boolean
        if (square) {
            val axis = frames.houseAxisRadians
            phone = if (axis.isNaN()) Float.NaN
                    else Math.toDegrees(axis).toFloat()
            val corners = SquareUp.squareUp(xy, phone)
            phone = corners.axisDeg
            squared = corners.squared
            // The squared corners are adopted only when squaring succeeded. The doorway pull-back
            // below runs either way.
            if (squared) xy = corners.xy
            xy = DoorwayLine.pullBack(xy, openings
                .filter { it.label == Label.DOOR || it.label == Label.OPENING ||
                    it.label == Label.CLOSET_DOOR }
                .map { DoorwayLine.Doorway(it.p1.x, it.p1.y, it.p2.x, it.p2.y) })
        } else {
            squared = false
        }

        // These lengths are measured before scaling, shifting and stretching, and they are what
        // finish receives unless the rooms-before step replaces them.
        var segLengths = edgeLengths(xy)
        var corrected = BooleanArray(shape.size)
        var sx = 0f; var sy = 0f; var scaleFit = 1f
        // Walls with a taped length that are part of this outline.
        val rooms = if (correct && scaled)
            scaleWalls.keys.mapNotNull { key ->
                val i = keys.indexOf(key)
                // Zero-length walls are left out, so the divisor is never zero.
                if (i >= 0 && 1e-4f < segLengths[i]) i else null
            }
        else emptyList()
        if (rooms.isNotEmpty()) {
            // Least-squares scale of the drawn lengths onto the taped ones,
            // applied about the scale centre.
            var taped = 0f
            var drawn = 0f
            for (i in rooms) {
                val len = segLengths[i]
                // The scale is Σ(taped·drawn) / Σ(drawn²). For example, drawn 2 and 4 with taped
                // 2.2 and 4.4 give (4.84+17.6)/(4+16) = 1.122.
                taped += scaleWalls[keys[i]]!! * len
                drawn += len * len
            }
            scaleFit = taped / drawn
            val (cx, cy) = scaleCentre(xy)
            sx = cx; sy = cy
            val fitted = FloatArray(2 * shape.size)
            for (i in fitted.indices)
                // Even slots hold x and odd slots hold y, each scaled about its own centre
                // coordinate.
                fitted[i] = if (0 == i % 2) sx + (xy[i] - sx) * scaleFit
                            else sy + (xy[i] - sy) * scaleFit
            for (i in rooms) corrected[i] = true
            xy = fitted
        }

        var shiftX = 0f
        var shiftY = 0f
        if (correct && scaled) {
            val (dx, dy) = hostShift()
            if (0f != dx || 0f != dy) {
                shiftX = dx; shiftY = dy
                val shifted = FloatArray(2 * shape.size)
                for (i in shifted.indices) shifted[i] = xy[i] + if (0 == i % 2) dx else dy
                xy = shifted
            }
        }
        // Single taped walls not covered by the scale fit are stretched on their own.
        if (correct && wallFixes.isNotEmpty()) for ((key, measured) in wallFixes) {
            val i = keys.indexOf(key)
            // Walls already in the scale fit are skipped, so no wall is corrected twice.
            if (0 <= i && i !in rooms) {
                // Stretches run after the scale and the shift, so each one works on already-fitted
                // corners.
                xy = Corrections.stretch(xy, i, measured).xy
                corrected[i] = true
            }
        }
        var absorbed = BooleanArray(shape.size)
        if (leansOnRoomsBefore(shape.size, resolved.closedByWrap)) {
            val x = builtOffRoomsBefore(xy, tapped, keys, held, corrected, segLengths)
            if (null != x) {
                xy = x.xy; tapped = x.tapped; keys = x.keys; held = x.held
                corrected = x.corrected; segLengths = x.phone; absorbed = x.shared
            }
        }
        return finish(xy, tapped, keys, held, corrected, segLengths, absorbed, squared, phone,
            scaleFit, sx, sy, shiftX, shiftY, theta) to null
    }

    /** Corners tapped in one lap (one tap each, one epoch) whose chain
     *  crosses itself are re-ordered around the camera centre; the new order
     *  is kept only if it draws a simple ring around that centre. */
    private fun inLapOrder(vs: List<Vertex>): List<Vertex> {
        val size = vs.size
        // Three corners cannot cross themselves, so there is nothing to reorder.
        if (size < 4) return vs
        if (!vs.all { it.tapped && !it.cap && it.taps.size == 1 }) return vs
        if (vs.map { it.taps[0].epoch }.distinct().size != 1) return vs
        if (ChainPlacement.isSimple(FloatArray(size) { vs[it].x }, FloatArray(size) { vs[it].y })) return vs
        val cameras = vs.mapNotNull { it.taps[0].camera }
        // The centre is the mean camera position, or the mean corner when no tap recorded a
        // camera.
        val cx = (if (cameras.isNotEmpty()) cameras.map { it.x } else vs.map { it.x }).average().toFloat()
        val cy = (if (cameras.isNotEmpty()) cameras.map { it.y } else vs.map { it.y }).average().toFloat()
        val around = vs.indices.sortedBy { atan2(vs[it].y - cy, vs[it].x - cx) }
        // The angular order is rotated so that the first tapped corner stays first.
        val start = around.indexOf(0)
        var order = List(size) { around[(start + it) % size] }
        // Keep the original direction of travel from the first corner.
        if (order[size - 1] == 1) order = listOf(0) + order.drop(1).reversed()
        val xs = FloatArray(size) { vs[order[it]].x }
        val ys = FloatArray(size) { vs[order[it]].y }
        if (!ChainPlacement.isSimple(xs, ys)) return vs
        val ring = FloatArray(2 * size) { if (it % 2 == 0) xs[it / 2] else ys[it / 2] }
        if (!SpotPlanner.inside(ring, cx, cy)) return vs
        return order.map { vs[it] }
    }

    companion object {
        /**
         * The cross product equals na·nb·sin(angle), so comparing against na·nb·sin 10° (about
         * 0.174) is a test on the angle alone, whatever the segment lengths.
         */
        private val SIN_PARALLEL = sin(Math.toRadians(10.0)).toFloat()
    }
}
