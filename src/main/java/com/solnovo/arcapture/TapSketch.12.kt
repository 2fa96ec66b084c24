package com.solnovo.arcapture

import kotlin.math.*

class TapSketch(private val frames: FrameSet) {

    private var closed = false
    private var level = 0

    // Last few space lookups: key = chain followed by each ring behind a -1e30 marker.
    private val sharedKeys = ArrayDeque<Pair<FloatArray, FloatArray?>>()

    private class Resolved(
        val vertices: List<Vertex>,
        val error: String?,
        val errorAt: Int,
        val wrapError: String?,
        val closedByWrap: Boolean,
    )

    private fun finish(
        xy: FloatArray, tapped: BooleanArray, keys: Array<String>, held: BooleanArray,
        corrected: BooleanArray, phoneLengths: FloatArray, shared: BooleanArray, squared: Boolean,
        axisDeg: Float, scale: Float, scaleX: Float, scaleY: Float, shiftX: Float, shiftY: Float,
        yaw: Float = Float.NaN,
    ): Outline {
        val n = xy.size / 2
        val lengths = edgeLengths(xy)
        // Unless a yaw is given, the first wall (corner 0 to corner 1) sets the angle, so xy needs
        // at least two vertices.
        val theta = if (!yaw.isNaN()) yaw else atan2((xy[3] - xy[1]).toDouble(), (xy[2] - xy[0]).toDouble()).toFloat()
        val ca = cos(-theta); val sa = sin(-theta)
        val rot = FloatArray(n * 2)
        for (i in 0 until n) {
            val px = xy[i * 2]; val py = xy[i * 2 + 1]
            rot[i * 2] = ca * px - sa * py
            // Negating y after the rotation mirrors the outline, which reverses its winding. The
            // check below evens this out.
            rot[i * 2 + 1] = -(px * sa + py * ca)
        }
        var cross = 0.0f
        for (i in 0 until n) {
            val j = (i + 1) % n
            cross += rot[i * 2] * rot[j * 2 + 1] - rot[j * 2] * rot[i * 2 + 1]
        }
        // A negative signed area means the outline runs the other way. Reversing the order makes
        // it positive, and old vertex n - 1 becomes vertex 0. A zero area (collinear points) is
        // left unflipped.
        val flipped = cross < 0
        if (flipped) {
            val mirrored = FloatArray(n * 2)
            for (i in 0 until n) {
                mirrored[i * 2] = rot[(n - 1 - i) * 2]
                mirrored[i * 2 + 1] = rot[(n - 1 - i) * 2 + 1]
            }
            System.arraycopy(mirrored, 0, rot, 0, n * 2)
        }
        return Outline(rot, xy, lengths, flipped, tapped, theta, squared, corrected, phoneLengths, keys, axisDeg, held, scale, scaleX, scaleY, shiftX, shiftY, shared)
    }

    // Built-off room: when this room's chain starts and ends on walls of rooms placed before it on the
    // same level, the space the chain closes against those rooms gives the room's full outline, with
    // the walls past the chain's last corner as the free ones. null when no such frame exists.
    private fun builtOffRoomsBefore(
        xy: FloatArray, tapped: BooleanArray, keys: Array<String>, held: BooleanArray,
        corrected: BooleanArray, phone: FloatArray,
    ): BuiltOff? {
        // Only rooms ahead of this one in roomList, on the same level, that have an outline count.
        val placed = frames.roomList.takeWhile { it !== this }.filter { it.level == level }.mapNotNull { it.outline()?.xy }
        if (placed.isEmpty()) return null
        val n = xy.size / 2
        // Both ends of the chain must stand on a placed room's wall.
        if (!standsAt(xy[0], xy[1], placed) || !standsAt(xy[(n - 1) * 2], xy[(n - 1) * 2 + 1], placed)) return null
        // A space no bigger than the chain's own polygon adds no wall.
        var space = spaceAgainst(xy, placed) ?: return null
        val sn = space.size / 2
        if (n >= 3) {
            val spaceArea = abs(area2Of(space)) / 2f
            // The tolerance is the larger of 0.093 and 10% of the space's area. With a space of 20
            // and a chain polygon of 18.5, the difference of 1.5 is within 2.0, so there is no
            // claim.
            if (abs(spaceArea - abs(area2Of(xy)) / 2f) <= maxOf(0.093f, spaceArea * 0.10f)) return null
        }
        // Map the chain's corners onto the space's vertices (same coords, tiny numeric noise); the two
        // chain ends may instead match the nearest free vertex within 0.35 m.
        var match = IntArray(sn) { -1 }
        // Each space vertex takes the first chain corner within 0.02.
        for (sv in 0 until sn) for (c in 0 until n) if (hypot(space[sv * 2] - xy[c * 2], space[sv * 2 + 1] - xy[c * 2 + 1]) < 0.02f) { match[sv] = c; break }
        for (endCorner in intArrayOf(0, n - 1)) {
            if (endCorner in match) continue
            var best = 0.35f; var bestV = -1
            for (sv in 0 until sn) {
                if (match[sv] >= 0) continue
                val d = hypot(space[sv * 2] - xy[endCorner * 2], space[sv * 2 + 1] - xy[endCorner * 2 + 1])
                if (d < best) { best = d; bestV = sv }
            }
            if (bestV < 0) return null
            match[bestV] = endCorner
        }
        if ((0 until n).any { it !in match }) return null           // a mis-located chain corner → no claim
        // Corner 1 must come right after corner 0 in the space's order. With sn = 6, corner 0 at
        // index 2 and corner 1 at index 3 gives (6 + 1) % 6 = 1. Corner 1 at index 1 gives 5, so
        // the space is walked in reverse.
        if ((sn + (match.indexOf(1) - match.indexOf(0))) % sn != 1) {
            // Mirrored match (corner 1 sits just before corner 0): walk the space the other way so it
            // runs in this room's own order.
            val reversedSpace = space
            val reversedMatch = match
            space = FloatArray(reversedSpace.size) { reversedSpace[(sn - 1 - it / 2) * 2 + it % 2] }
            match = IntArray(sn) { reversedMatch[sn - 1 - it] }
        }
        val f = match.indexOf(0)
        val rotatedSpace = space
        val rotatedMatch = match
        // This rotates the space so corner 0 is vertex 0. With f = 2 and sn = 6, vertex 0 here is
        // space vertex 2.
        val goodRoom = FloatArray(rotatedSpace.size) { rotatedSpace[(it / 2 + f) % sn * 2 + it % 2] }
        val mapped = IntArray(sn) { rotatedMatch[(it + f) % sn] }
        if ((0 until n).any { mapped[it] != it }) return null        // alignment slip
        // These are the walls that close the room beyond the chain. With n = 4 and sn = 6, walls
        // 3, 4 and 5 are built off, and wall 5 returns to corner 0.
        val builtOff = BooleanArray(sn) { it >= n - 1 }              // walls past the chain's last corner
        val goodWalls = edgeLengths(goodRoom)
        // Only corners that matched within 0.02 count. An end corner matched by the 0.35 m
        // fallback is false here, so its walls take the space's measured length instead of the
        // phone's.
        val goodOn = BooleanArray(n) { c -> hypot(goodRoom[c * 2] - xy[c * 2], goodRoom[c * 2 + 1] - xy[c * 2 + 1]) < 0.02f }
        val goodTapped = BooleanArray(sn) { k -> if (k < n) tapped[k] else false }
        val goodKeys = Array(sn) { k -> if (k < n) keys[k] else "s$k" }
        val goodHeld = BooleanArray(sn) { it < n - 1 && held[it] }
        val goodDiag = BooleanArray(sn) { it < n - 1 && corrected[it] && goodOn[it] && goodOn[it + 1] }
        val goodPhone = FloatArray(sn) { if (it < n - 1 && goodOn[it] && goodOn[it + 1]) phone[it] else goodWalls[it] }
        return BuiltOff(goodRoom, goodTapped, goodKeys, goodHeld, goodDiag, goodPhone, builtOff)
    }

    // Whether (x, y) lies within 0.35 m of any edge of the given closed rings.
    private fun standsAt(x: Float, y: Float, rings: List<FloatArray>): Boolean {
        for (ring in rings) {
            val n = ring.size / 2
            for (c in 0 until n) {
                val c2 = (c + 1) % n
                val ax = ring[c * 2]; val ay = ring[c * 2 + 1]
                val bx = ring[c2 * 2]; val by = ring[c2 * 2 + 1]
                val edx = bx - ax; val edy = by - ay
                val len2 = edx * edx + edy * edy
                // The projection is clamped to the segment. A zero-length edge measures from its
                // first end.
                val u = if (len2 > 0f) (((x - ax) * edx + (y - ay) * edy) / len2).coerceIn(0f, 1f) else 0f
                if (hypot(ax + u * edx - x, ay + u * edy - y) <= 0.35f) return true
            }
        }
        return false
    }

    private fun area2Of(ring: FloatArray): Float {
        val n = ring.size / 2
        var s = 0f
        for (i in 0 until n) {
            val j = (i + 1) % n
            s += ring[i * 2] * ring[j * 2 + 1] - ring[j * 2] * ring[i * 2 + 1]
        }
        return s
    }

    // The space the chain closes against the placed rooms' rings, cached for the last four inputs.
    private fun spaceAgainst(chain: FloatArray, rings: List<FloatArray>): FloatArray? {
        var count = 0
        for (r in rings) count += r.size + 1
        val small = FloatArray(chain.size + count)
        System.arraycopy(chain, 0, small, 0, chain.size)
        var o = chain.size
        // The marker keeps ring boundaries in the key, so the same coordinates split differently
        // between rings give different keys. A null result is cached too, so a failed lookup is
        // not recomputed.
        for (r in rings) { small[o++] = -1e30f; System.arraycopy(r, 0, small, o, r.size); o += r.size }
        val cached = sharedKeys.firstOrNull { it.first.contentEquals(small) }
        if (cached != null) return cached.second
        val space = SharedWalls.spaceClosedBy(chain, rings)
        sharedKeys.addFirst(small to space)
        // New entries go to the front and the oldest is dropped past four. A cache hit does not
        // move its entry.
        while (sharedKeys.size > 4) sharedKeys.removeLast()
        return space
    }

    // How far the host's placed outline moves the midpoint of the host's anchor side; zero when there
    // is no applied anchor, no anchor side, or the host is not placed.
    internal fun hostShift(): Pair<Float, Float> {
        val a = frames.anchorOf(this)
        if (a == null) return 0f to 0f
        if (!a.applied) return 0f to 0f
        val s = a.host.anchorSide(a.hostTapId) ?: return 0f to 0f
        val ho = a.host.outline() ?: return 0f to 0f
        if (!ho.placed) return 0f to 0f
        val t = s.midpoint()
        val now = ho.room(t)
        return now.x - t.x to now.y - t.y
    }

    // Tapped corners read from outside that have an alternative point, where the completed lap turns
    // by at least 20° (signed by the lap's winding): candidates for the alternative read.
    private fun insideReads(vs: List<Vertex>): List<Pair<Int, Tap>> {
        val size = vs.size
        if (size < 3 || !lapComplete) return emptyList()
        var area = 0f
        for (i in 0 until size) {
            val j = (i + 1) % size
            area += vs[i].x * vs[j].y - vs[j].x * vs[i].y
        }
        if (abs(area) < 0.0001f) return emptyList()
        // With near-zero area there is no winding to sign the turns, so nothing is offered.
        val sign = if (area > 0f) 1f else -1f
        val reads = ArrayList<Pair<Int, Tap>>()
        for (i in 0 until size) {
            val v = vs[i]
            val tap = v.taps.singleOrNull()
            if (tap != null && v.tapped && !v.cap && tap.label == Label.CORNER && tap.readOutside && tap.altPoint != null) {
                val prev = vs[(i - 1 + size) % size]
                val next = vs[(i + 1) % size]
                val inX = v.x - prev.x; val inY = v.y - prev.y
                val outX = next.x - v.x; val outY = next.y - v.y
                val inLen = sqrt(inX * inX + inY * inY)
                val outLen = sqrt(outX * outX + outY * outY)
                // The cross product over both lengths is the sine of the turn. A 90° turn gives 1,
                // which passes the threshold of sin 20°.
                if (!(inLen < 0.0001f) && !(outLen < 0.0001f) &&
                    !((inX * outY - inY * outX) * sign / (inLen * outLen) < SIN_INSIDE_READ_MIN_TURN)
                ) {
                    reads.add(i to tap)
                }
            }
        }
        return reads
    }

    internal fun insideReadTapIds(): Set<Int> {
        val r = resolve(polygonElements, true)
        return if (r.error != null || r.wrapError != null) emptySet()
        else insideReads(inLapOrder(r.vertices)).map { it.second.id }.toSet()
    }

    // Scale centre: the midpoint of this room's anchor side when it is anchored, else the vertex centroid.
    private fun scaleCentre(xy: FloatArray): Pair<Float, Float> {
        val a = frames.anchorOf(this)
        // Without an anchor side this falls back to the centroid.
        if (a != null) anchorSide(a.myTapId)?.let { val p = it.midpoint(); return p.x to p.y }
        val n = xy.size / 2
        var cx = 0f; var cy = 0f
        for (i in 0 until n) { cx += xy[i * 2]; cy += xy[i * 2 + 1] }
        return cx / n to cy / n
    }

    // Whether the frames hold the length of the wall between a and b.
    private fun heldBetween(a: Vertex, b: Vertex): Boolean = frames.lengthHeld(a.taps + b.taps)

    // Whether any wall whose taps fall on both sides of the break epoch has its length held.
    fun wallHeldAcross(breakEpoch: Int): Boolean {
        val r = if (closed) resolve(polygonElements, true) else resolve(elements, false)
        // An open chain with an error counts only the vertices before the error.
        val vs = if (!closed && r.errorAt >= 0) r.vertices.subList(0, r.errorAt)
                 else if (closed) inLapOrder(r.vertices) else r.vertices
        val m = vs.size
        if (m < 2) return false
        // A closed lap of three or more vertices includes the closing wall.
        val edges = if (closed && m >= 3) m else m - 1
        for (k in 0 until edges) {
            val ts = vs[k].taps + vs[(k + 1) % m].taps
            // A wall's epoch is its earliest tap. It crosses the break only if some tap is at or
            // after the break.
            val wallEp = ts.minOfOrNull { it.epoch } ?: continue     // a wall with no taps
            if (wallEp < breakEpoch && ts.any { it.epoch >= breakEpoch } && frames.lengthHeld(ts)) return true
        }
        return false
    }

    // Display text for a wall length; a held wall is shown as still being checked.
    private fun wallRead(metres: Float, held: Boolean): String {
        val m = feetInches(metres)
        return if (held) "checking ($m as tapped, across an unlinked tracking break)" else m
    }

    companion object {
        // Minimum signed turn (as a sine) at a corner for an inside read to be offered.
        private val SIN_INSIDE_READ_MIN_TURN = sin(Math.toRadians(20.0)).toFloat()
    }

    class Point(val x: Float, val y: Float, val z: Float)

}
