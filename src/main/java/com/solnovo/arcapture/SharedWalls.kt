package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Finds the space that a run of wall closes off against the rooms around it.
 * The rooms and the run are drawn onto an inch grid, the free space beside
 * the run is flooded, and the enclosed region found is traced back into a
 * ring and laid onto the walls it runs along.
 */
object SharedWalls {

    // Lengths are in inches unless noted.

    // How far a point may sit off a chord before straighten() keeps it.
    private const val STRAIGHTEN_IN = 1f
    // A side and a wall count as parallel within 4 degrees.
    private val SNAP_SIN = sin(Math.toRadians(4.0)).toFloat()
    // Metres per inch; the grid cell is one inch.
    private const val CELL_M = 0.0254f

    private const val WALL_IN = 4f
    private const val REACH_IN = 138f
    private const val END_REACH_IN = 14f
    private const val OPEN_IN = 3
    private const val MIN_SPACE_IN2 = 144f
    private const val MITER_LIMIT = 4f
    private const val SNAP_IN = 2f

    /**
     * The space [run] closes off against [rooms], as a ring in metres, or
     * null when it closes none off.
     */
    fun spaceClosedBy(
        run: FloatArray,
        rooms: List<FloatArray>,
    ): FloatArray? {
        // 39.37008 inches per metre is 1 / CELL_M.
        val inches = run.map { it * 39.37008f }
        val roomsIn = rooms.map { ring -> ring.map { it * 39.37008f }.toFloatArray() }
        return closedBy(inches.toFloatArray(), roomsIn)?.map { it * CELL_M }?.toFloatArray()
    }

    /** The same, in inches. */
    private fun closedBy(run: FloatArray, rooms: List<FloatArray>): FloatArray? {
        val n = run.size / 2
        // A leg needs two points. A trailing odd value is ignored.
        if (n < 2) return null

        var minX = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (i in 0 until n) {
            minX = minOf(minX, run[i * 2]); maxX = maxOf(maxX, run[i * 2])
            minY = minOf(minY, run[i * 2 + 1]); maxY = maxOf(maxY, run[i * 2 + 1])
        }
        val reach = REACH_IN
        val gx0 = floor(minX - reach).toInt()
        val gy0 = floor(minY - reach).toInt()
        val gx1 = ceil(maxX + reach).toInt()
        val gy1 = ceil(maxY + reach).toInt()
        // A run spanning 100 by 50 inches gives about 376 by 326 cells. Rooms beyond the margin
        // are clipped off the grid.
        val w = gx1 - gx0
        val h = gy1 - gy0
        val cells = BooleanArray(w * h)
        // Every wall line known so far: the rooms' walls, any bridges from
        // the run's ends, and the run itself.
        val ringFloors = ArrayList<WallLine>()

        // Fill every room, and the wall strip between each side and the
        // room's mitred ring.
        for (ring in rooms) {
            val m = ring.size / 2
            if (m < 3) continue
            fillRing(cells, w, h, gx0, gy0, ring)
            val floorRing = mitred(ring, WALL_IN)
            // Non-negative area2 is treated as counter-clockwise, which puts the outward normal on
            // each side's right.
            val ccw = area2(ring) >= 0f
            for (i in 0 until m) {
                val j = (i + 1) % m
                val ax = ring[i * 2]; val ay = ring[i * 2 + 1]
                val bx = ring[j * 2]; val by = ring[j * 2 + 1]
                val vx = bx - ax; val vy = by - ay
                val len = hypot(vx, vy)
                if (len <= 0f) continue
                // The strip runs from the side to the mitred corners at its ends, so neighbouring
                // strips share the edge out to each mitre corner.
                fillRing(
                    cells, w, h, gx0, gy0,
                    floatArrayOf(
                        ax, ay, bx, by,
                        floorRing[j * 2], floorRing[j * 2 + 1],
                        floorRing[i * 2], floorRing[i * 2 + 1],
                    ),
                )
                val ux = vx / len; val uy = vy / len
                // The side's outward normal.
                val nx = if (ccw) uy else -uy
                val ny = if (ccw) -ux else ux
                // The wall's outer face, WALL_IN out, reaching WALL_IN past
                // the side's start and end.
                ringFloors.add(
                    WallLine(
                        ax + nx * WALL_IN, ay + ny * WALL_IN, ux, uy, -WALL_IN, len + WALL_IN,
                    ),
                )
            }
        }

        // A free end of the run is carried on to the first taken cell within
        // END_REACH_IN along its own direction, or else to the nearest room
        // wall within that distance.
        val roomWalls = ringFloors.size
        val last = n - 1
        for (end in intArrayOf(0, last)) {
            val px = run[end * 2]; val py = run[end * 2 + 1]
            // An end already on a taken cell needs no bridge.
            if (takenAt(cells, w, h, gx0, gy0, px, py)) continue
            // The run's own end segment gives the outward direction off
            // this end.
            val neighbour = if (end == 0) 1 else last - 1
            val dx = px - run[neighbour * 2]
            val dy = py - run[neighbour * 2 + 1]
            val dl = hypot(dx, dy)
            if (dl <= 0f) continue
            val ux = dx / dl; val uy = dy / dl
            var hit = -1f
            var d = 0.5f
            while (d <= END_REACH_IN) {
                if (takenAt(cells, w, h, gx0, gy0, px + ux * d, py + uy * d)) { hit = d; break }
                d += 0.5f
            }
            if (hit > 0f) {
                // The bridge goes half an inch past the hit so the band runs into that cell. No
                // wall line is recorded for this bridge, so laidOnWalls cannot lay a side onto it.
                band(cells, w, h, gx0, gy0, px, py, ux, uy, hit + 0.5f, 0.75f)
                continue
            }
            // The nearest point of any room wall.
            var tx = px; var ty = py; var td = END_REACH_IN
            // Only room walls are searched, not a bridge laid from the other end.
            for (k in 0 until roomWalls) {
                val wl = ringFloors[k]
                val ps = ((px - wl.ax) * wl.dx + (py - wl.ay) * wl.dy).coerceIn(wl.from, wl.to)
                val cx = wl.ax + wl.dx * ps; val cy = wl.ay + wl.dy * ps
                val cd = hypot(cx - px, cy - py)
                if (cd < td) { td = cd; tx = cx; ty = cy }
            }
            // Zero means the end lies on a wall line and gives no direction to divide by.
            if (td >= END_REACH_IN || td <= 0f) continue
            val bx = (tx - px) / td; val by = (ty - py) / td
            band(cells, w, h, gx0, gy0, px, py, bx, by, td + 0.5f, 0.75f)
            ringFloors.add(WallLine(px, py, bx, by, 0f, td))
        }

        // The run itself, as wall.
        for (i in 0 until last) {
            val ax = run[i * 2]; val ay = run[i * 2 + 1]
            val vx = run[i * 2 + 2] - ax; val vy = run[i * 2 + 3] - ay
            val len = hypot(vx, vy)
            if (len <= 0f) continue
            val ux = vx / len; val uy = vy / len
            band(cells, w, h, gx0, gy0, ax, ay, ux, uy, len, 0.75f)
            ringFloors.add(WallLine(ax, ay, ux, uy, 0f, len))
        }

        // The longest leg of the run; the flood starts beside its middle.
        var longest = 0
        // This starts at 1 because longest begins at leg 0. A two-point run has only leg 0.
        for (i in 1 until last) {
            val l = hypot(run[i * 2 + 2] - run[i * 2], run[i * 2 + 3] - run[i * 2 + 1])
            val b = hypot(run[longest * 2 + 2] - run[longest * 2], run[longest * 2 + 3] - run[longest * 2 + 1])
            if (l > b) longest = i
        }
        val lax = run[longest * 2]; val lay = run[longest * 2 + 1]
        val lbx = run[longest * 2 + 2]; val lby = run[longest * 2 + 3]
        val lvx = lbx - lax; val lvy = lby - lay
        val llen = hypot(lvx, lvy)
        // This is zero only when every leg has zero length.
        if (llen <= 0f) return null
        val mx = (lax + lbx) / 2f; val my = (lay + lby) / 2f
        // The leg's normal.
        val px = -lvy / llen; val py = lvx / llen

        // On each side, flood from the first free cell 2, 3 or 4 inches off
        // the leg. The smallest enclosed region of at least MIN_SPACE_IN2 is
        // the space closed off.
        val seen = BooleanArray(cells.size)
        var removed: BooleanArray? = null
        var removedArea = Int.MAX_VALUE
        // break leaves only the inner loop, so each side floods at most once, from its first free
        // cell not already claimed. A seed 2 inches out lands in a cell whose centre is at least
        // 1.29 inches off the leg, clear of the run's own 0.75-inch band.
        for (side in intArrayOf(1, -1)) for (d in intArrayOf(2, 3, 4)) {
            val cx = floor(mx + px * d * side).toInt() - gx0
            val cy = floor(my + py * d * side).toInt() - gy0
            if (cx < 0 || cy < 0 || cx >= w || cy >= h) continue
            val k = cy * w + cx
            // If the run does not split the space, the other side's seeds fall in cells already
            // claimed, and nothing new is flooded.
            if (cells[k] || seen[k]) continue
            val region = floodFrom(cells, seen, w, h, cx, cy)
            // Regions that reach the grid edge come back null, so only regions closed within the
            // grid count. Of those, the smallest of at least MIN_SPACE_IN2 (one square foot) wins.
            if (region != null && region.second >= MIN_SPACE_IN2 && region.second < removedArea) {
                removed = region.first; removedArea = region.second
            }
            break
        }
        val cut = removed ?: return null

        // Opening with a 7-cell square (r = 3) drops every part of the region narrower than 7
        // inches. It is null when no 7 by 7 block fits anywhere.
        val cutOpen = opened(cut, w, h, OPEN_IN) ?: return null
        val outline = traceOutline(cutOpen, w, h) ?: return null

        // The outline is in grid cells; the walls are in inches.
        val closed = FloatArray(outline.size) { i ->
            outline[i] + if (i % 2 == 0) gx0 else gy0
        }
        // Cell corners sit on whole inches, so the traced sides are stair-steps. straighten
        // replaces them with chords.
        val straight = straighten(closed)

        val on = laidOnWalls(straight, ringFloors)
        if (on.size < 6) return null
        // Snapping moves sides, so the area is checked again on the final ring.
        if (abs(area2(on)) / 2f < MIN_SPACE_IN2) return null
        // The result always has non-negative area2.
        return if (area2(on) >= 0f) on else reversedRing(on)
    }

    /** Twice the signed area; the sign is the ring's winding. */
    private fun area2(ring: FloatArray): Float {
        val m = ring.size / 2
        var sum = 0f
        for (i in 0 until m) {
            val a = i * 2; val b = ((i + 1) % m) * 2
            sum += ring[a] * ring[b + 1] - ring[b] * ring[a + 1]
        }
        return sum
    }

    private fun reversedRing(ring: FloatArray): FloatArray {
        val m = ring.size / 2
        return FloatArray(ring.size) { i -> ring[((m - 1 - i / 2) * 2) + i % 2] }
    }

    /**
     * Each corner of [ring] moved [by] outward, to where the offset lines of
     * its two sides meet. A corner that would land more than MITER_LIMIT
     * times [by] away is bevelled instead.
     */
    private fun mitred(ring: FloatArray, by: Float): FloatArray {
        val n = ring.size / 2
        val ccw = area2(ring) >= 0f
        // Each side's offset start, direction and outward normal.
        val ox = FloatArray(n); val oy = FloatArray(n)
        val dx = FloatArray(n); val dy = FloatArray(n)
        val nx = FloatArray(n); val ny = FloatArray(n)
        for (i in 0 until n) {
            val j = (i + 1) % n
            val vx = ring[j * 2] - ring[i * 2]; val vy = ring[j * 2 + 1] - ring[i * 2 + 1]
            // A zero-length side gets direction (0, 0), and its offset start is the corner itself.
            val len = hypot(vx, vy).let { if (it > 0f) it else 1f }
            val ux = vx / len; val uy = vy / len
            val lnx = if (ccw) uy else -uy; val lny = if (ccw) -ux else ux
            ox[i] = ring[i * 2] + lnx * by; oy[i] = ring[i * 2 + 1] + lny * by
            dx[i] = ux; dy[i] = uy; nx[i] = lnx; ny[i] = lny
        }
        val out = FloatArray(ring.size)
        for (i in 0 until n) {
            val prev = (i - 1 + n) % n
            // Sides in line have no meeting point, so the corner moves along its own side's
            // normal.
            val cross = dx[prev] * dy[i] - dy[prev] * dx[i]
            val fx = ring[i * 2]; val fy = ring[i * 2 + 1]
            var cx = fx + nx[i] * by
            var cy = fy + ny[i] * by
            if (abs(cross) >= 1e-9f) {
                // t runs along the previous offset line: t = ((o_i - o_prev) x d_i) / (d_prev x
                // d_i).
                val t = ((ox[i] - ox[prev]) * dy[i] - (oy[i] - oy[prev]) * dx[i]) / cross
                cx = ox[prev] + dx[prev] * t; cy = oy[prev] + dy[prev] * t
                // The mitre point lies by / cos(half the turn) from the corner. At a right angle
                // that is about 5.7 inches for WALL_IN. Past MITER_LIMIT times by (16 inches)
                // means a turn of over about 151 degrees.
                if (hypot(cx - fx, cy - fy) > MITER_LIMIT * by) {
                    val sx = nx[prev] + nx[i]; val sy = ny[prev] + ny[i]
                    // Opposite normals sum to zero, and the corner then stays where it is.
                    val l = hypot(sx, sy).let { if (it > 0f) it else 1f }
                    cx = fx + sx / l * by
                    cy = fy + sy / l * by
                }
            }
            out[i * 2] = cx; out[i * 2 + 1] = cy
        }
        return out
    }


    // -- Grid operations. The grid covers the spread of the run plus a reach
    //    of margin on every side.

    /**
     * One axis of an erosion ([erode]) or dilation by a line of 2r+1 cells,
     * along x when [alongAxis], else along y.
     */
    private fun openedPass(
        w: Int,
        h: Int,
        r: Int,
        cells: BooleanArray,
        alongAxis: Boolean,
        erode: Boolean,
    ): BooleanArray {
        val out = BooleanArray(cells.size)
        for (y in 0 until h) for (x in 0 until w) {
            var result = erode
            var d = -r
            while (d <= r) {
                val sx = if (alongAxis) x + d else x
                val sy = if (alongAxis) y else y + d
                val on = sx in 0 until w && sy in 0 until h && cells[sy * w + sx]
                if (erode && !on) { result = false; break }
                if (!erode && on) { result = true; break }
                if (d == r) break
                d++
            }
            out[y * w + x] = result
        }
        return out
    }

    /**
     * Morphological opening by a square of 2r+1 cells, kept within [cells];
     * null when nothing survives the erosion.
     */
    private fun opened(cells: BooleanArray, w: Int, h: Int, r: Int): BooleanArray? {
        // Eroding along x and then along y equals eroding by the square. Off-grid cells count as
        // clear, so erosion also eats in from the grid edge.
        val eroded = openedPass(
            w, h, r,
            cells = openedPass(w, h, r, cells, alongAxis = true, erode = true),
            alongAxis = false, erode = true,
        )
        val anyEroded = eroded.any { it }
        if (!anyEroded) return null
        val dilated = openedPass(w, h, r, cells = eroded, alongAxis = true, erode = false)
        val dilated2 = openedPass(w, h, r, cells = dilated, alongAxis = false, erode = false)
        for (i in dilated2.indices) dilated2[i] = dilated2[i] && cells[i]
        return dilated2
    }

    /** Whether the grid cell holding the point (x, y) is set; false off the grid. */
    private fun takenAt(grid: BooleanArray, w: Int, h: Int, x0: Int, y0: Int, x: Float, y: Float): Boolean {
        val cx = floor(x).toInt() - x0
        val cy = floor(y).toInt() - y0
        return cx in 0 until w && cy in 0 until h && grid[cy * w + cx]
    }

    /**
     * Sets the cells whose centres lie inside [ring], by the even-odd rule:
     * each row's crossings with the ring are taken in pairs and the cells
     * between them filled.
     */
    private fun fillRing(grid: BooleanArray, w: Int, h: Int, x0: Int, y0: Int, ring: FloatArray) {
        val n = ring.size / 2
        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (i in 0 until n) {
            minY = min(minY, ring[i * 2 + 1])
            maxY = max(maxY, ring[i * 2 + 1])
        }
        val y0f = y0.toFloat()
        val x0f = x0.toFloat()
        val yFirst = max(0, floor(minY - y0f).toInt())
        val yLast = min(h - 1, ceil(maxY - y0f).toInt())
        val crossings = ArrayList<Float>()
        for (row in yFirst..yLast) {
            val line = y0 + row + 0.5f
            crossings.clear()
            var j = n - 1
            for (i in 0 until n) {
                val ax = ring[i * 2]; val ay = ring[i * 2 + 1]
                val bx = ring[j * 2]; val by = ring[j * 2 + 1]
                // The half-open test counts a vertex on the scanline once and skips horizontal
                // sides.
                if ((ay > line) != (by > line)) {
                    crossings.add(ax + (line - ay) * (bx - ax) / (by - ay))
                }
                j = i
            }
            crossings.sort()
            var k = 0
            while (k + 1 < crossings.size) {
                // This fills cells whose centres lie between the crossings. Crossings at 10.2 and
                // 13.7 with x0 = 0 fill columns 10 to 13, centres 10.5 to 13.5.
                val from = max(0, ceil(crossings[k] - x0f - 0.5f).toInt())
                val to = min(w - 1, floor(crossings[k + 1] - x0f - 0.5f).toInt())
                for (col in from..to) grid[row * w + col] = true
                k += 2
            }
        }
    }

    /**
     * Sets the cells whose centres lie less than [distance] across the
     * segment from (ax, ay) along (dx, dy) for [length], and no more than
     * [distance] past either end.
     */
    private fun band(
        grid: BooleanArray, w: Int, h: Int, x0: Int, y0: Int,
        ax: Float, ay: Float, dx: Float, dy: Float,
        length: Float, distance: Float,
    ) {
        val bx0 = ax; val by0 = ay; val bx1 = ax + dx * length; val by1 = ay + dy * length
        val lx0 = max(0, floor(min(bx0, bx1) - distance - 1f - x0).toInt())
        val lx1 = min(w - 1, ceil(max(bx0, bx1) + distance + 1f - x0).toInt())
        val ly0 = max(0, floor(min(by0, by1) - distance - 1f - y0).toInt())
        val ly1 = min(h - 1, ceil(max(by0, by1) + distance + 1f - y0).toInt())
        for (cy in ly0..ly1) for (cx in lx0..lx1) {
            val px = x0 + cx + 0.5f - bx0; val py = y0 + cy + 0.5f - by0
            val t = px * dx + py * dy
            // The ends are squared off, distance past each end, not rounded.
            if (t < -distance || t > length + distance) continue
            // A half-width of 0.75 makes the band 1.5 inches across, so a line along the grid
            // marks one or two cells across, depending on where it falls.
            if (abs(px * dy - py * dx) < distance) grid[cy * w + cx] = true
        }
    }

    /**
     * Floods the free region holding cell (x, y), marking it in [claimed].
     * Its cells and size, or null when it reaches the edge of the grid.
     */
    private fun floodFrom(taken: BooleanArray, claimed: BooleanArray, w: Int, h: Int, x: Int, y: Int): Pair<BooleanArray, Int>? {
        val region = BooleanArray(taken.size)
        val stack = IntArray(taken.size)
        stack[0] = y * w + x; var top = 1
        // Cells are marked when pushed, so each is pushed once and the stack cannot overflow.
        // claimed is marked even when the region is then rejected for touching the edge.
        region[y * w + x] = true; claimed[y * w + x] = true
        var size = 0
        var touchesEdge = false
        while (top > 0) {
            val c = stack[--top]
            // Each cell is one square inch, so size is the area in square inches.
            size++
            val cx = c % w; val cy = c / w
            if (cx == 0 || cy == 0 || cx == w - 1 || cy == h - 1) touchesEdge = true
            for (n in intArrayOf(
                if (cx > 0) c - 1 else -1,
                if (cx < w - 1) c + 1 else -1,
                if (cy > 0) c - w else -1,
                if (cy < h - 1) c + w else -1,
            )) {
                if (n < 0 || taken[n] || region[n]) continue
                region[n] = true; claimed[n] = true; stack[top++] = n
            }
        }
        if (touchesEdge) return null
        return region to size
    }

    private fun cellInside(w: Int, h: Int, cells: BooleanArray, x: Int, y: Int): Boolean =
        x in 0 until w && y in 0 until h && cells[y * w + x]

    /**
     * The boundary of the set cells, as rings of cell corners. Boundary
     * edges are collected first and then joined into loops; the loop with
     * the largest positive area is returned.
     */
    private fun traceOutline(cells: BooleanArray, w: Int, h: Int): FloatArray? {
        // Boundary edges as x, y, dx, dy, keyed by their starting corner.
        val edges = HashMap<Int, ArrayList<IntArray>>()
        fun addEdge(x: Int, y: Int, dx: Int, dy: Int) {
            edges.getOrPut(y * (w + 1) + x) { ArrayList() }.add(intArrayOf(x, y, dx, dy))
        }
        // Each edge has its set cell on the same hand. A single cell at (0,0) gives corners (0,0),
        // (1,0), (1,1), (0,1) and area2 = 2, so outer boundaries come out positive and holes
        // negative.
        for (y in 0 until h) for (x in 0 until w) {
            if (!cells[y * w + x]) continue
            if (!cellInside(w, h, cells, x, y - 1)) addEdge(x, y, 1, 0)
            if (!cellInside(w, h, cells, x + 1, y)) addEdge(x + 1, y, 0, 1)
            if (!cellInside(w, h, cells, x, y + 1)) addEdge(x + 1, y + 1, -1, 0)
            if (!cellInside(w, h, cells, x - 1, y)) addEdge(x, y + 1, 0, -1)
        }

        var best: FloatArray? = null
        var bestArea = 0f
        for (remaining in edges.values) {
            while (remaining.isNotEmpty()) {
                // Start this loop along an edge.
                val loop = ArrayList<Float>()
                val start = remaining.removeAt(remaining.size - 1)
                var edge = start
                // A loop cannot have more than four edges per cell, so this bounds the walk.
                var limit = w * h * 4
                while (limit-- > 0) {
                    loop.add(edge[0].toFloat()); loop.add(edge[1].toFloat())
                    val cx = edge[0] + edge[2]; val cy = edge[1] + edge[3]
                    if (cx == start[0] && cy == start[1]) break
                    val here = edges[cy * (w + 1) + cx]
                    // A walk that dead-ends keeps the corners found so far as its ring.
                    if (here == null || here.isEmpty()) break
                    // The first of the three turns, in this order, that an
                    // edge from here takes; otherwise any edge from here.
                    val pick = listOf(
                        intArrayOf(-edge[3], edge[2]),
                        intArrayOf(edge[2], edge[3]),
                        intArrayOf(edge[3], -edge[2]),
                    ).firstNotNullOfOrNull { p -> here.indexOfFirst { it[2] == p[0] && it[3] == p[1] }.takeIf { it >= 0 } }
                        ?: 0
                    // (-dy, dx) turns toward the set side. Where two cells touch only at a corner,
                    // the loop stays on the cell it is on, so the pinch splits into separate
                    // loops.
                    edge = here.removeAt(pick)
                }
                val ring = withoutStraights(loop.toFloatArray())
                val area = area2(ring)
                // Only positive loops compete, so a hole is never returned.
                if (area > bestArea) { bestArea = area; best = ring }
            }
        }
        return best
    }

    /** Drops every corner that lies on a straight line between its neighbours. */
    private fun withoutStraights(ring: FloatArray): FloatArray {
        val n = ring.size / 2
        val keep = ArrayList<Float>()
        for (i in 0 until n) {
            val p = ((i - 1 + n) % n)
            val q = (i + 1) % n
            val ax = ring[i * 2] - ring[p * 2]; val ay = ring[i * 2 + 1] - ring[p * 2 + 1]
            val bx = ring[q * 2] - ring[i * 2]; val by = ring[q * 2 + 1] - ring[i * 2 + 1]
            // A reversal also has zero cross and is dropped.
            if (abs(ax * by - ay * bx) > 1e-9f) {
                keep.add(ring[i * 2]); keep.add(ring[i * 2 + 1])
            }
        }
        return keep.toFloatArray()
    }

    /**
     * Simplifies the ring by Douglas-Peucker with a tolerance of
     * STRAIGHTEN_IN, split at the first corner and the corner farthest
     * from it. Rings of four corners or fewer are left as they are.
     */
    private fun straighten(ring: FloatArray): FloatArray {
        val n = ring.size / 2
        if (n <= 4) return ring
        var far = 0
        for (i in 1 until n) {
            val d = hypot(ring[i * 2] - ring[0], ring[i * 2 + 1] - ring[1])
            if (d > hypot(ring[far * 2] - ring[0], ring[far * 2 + 1] - ring[1])) far = i
        }
        val keep = BooleanArray(n)
        keep[0] = true
        keep[far] = true
        straightenPass(n, ring, keep, 0, far)
        // Passing n as the end makes the second half wrap back to corner 0.
        straightenPass(n, ring, keep, far, n)
        val out = ArrayList<Float>()
        for (i in 0 until n) {
            if (keep[i]) { out.add(ring[i * 2]); out.add(ring[i * 2 + 1]) }
        }
        return out.toFloatArray()
    }

    /** Keeps the corner between [from] and [to] farthest off their chord, if far enough, and recurses. */
    private fun straightenPass(n: Int, ring: FloatArray, keep: BooleanArray, from: Int, to: Int) {
        val a = (from % n) * 2
        val b = (to % n) * 2
        val ax = ring[a]; val ay = ring[a + 1]
        val vx = ring[b] - ax; val vy = ring[b + 1] - ay
        val len = hypot(vx, vy)
        var worst = -1f
        var worstAt = -1
        for (k in from + 1 until to) {
            val c = (k % n) * 2
            // A zero-length chord measures distance to its start instead.
            val d = if (len > 0f) abs((ring[c + 1] - ay) * vx - (ring[c] - ax) * vy) / len else hypot(ring[c] - ax, ring[c + 1] - ay)
            if (d > worst) { worst = d; worstAt = k }
        }
        // A corner exactly STRAIGHTEN_IN off the chord is dropped.
        if (worst > STRAIGHTEN_IN) {
            keep[worstAt % n] = true
            straightenPass(n, ring, keep, from, worstAt)
            straightenPass(n, ring, keep, worstAt, to)
        }
    }

    /**
     * Moves each side of [ring] that runs along one of [rings] onto that
     * line: parallel within SNAP_SIN, its midpoint within SNAP_IN of the
     * line, and overlapping the line's stretch. The corners are then rebuilt
     * where neighbouring sides' lines meet.
     */
    private fun laidOnWalls(ring: FloatArray, rings: List<WallLine>): FloatArray {
        val n = ring.size / 2
        // Each side's course and direction: its own, or the line it lies along.
        val cax = FloatArray(n); val cay = FloatArray(n)
        val cdx = FloatArray(n); val cdy = FloatArray(n)
        for (i in 0 until n) {
            val j = (i + 1) % n
            val ax = ring[i * 2]; val ay = ring[i * 2 + 1]
            val bx = ring[j * 2]; val by = ring[j * 2 + 1]
            val len = hypot(bx - ax, by - ay)
            val dx = if (len > 0f) (bx - ax) / len else 1f
            val dy = if (len > 0f) (by - ay) / len else 0f
            val mx = (ax + bx) / 2f; val my = (ay + by) / 2f
            cax[i] = ax; cay[i] = ay; cdx[i] = dx; cdy[i] = dy
            var bestPerp = SNAP_IN
            for (w in rings) {
                // The cross of two unit directions is the sine of the angle between them. abs lets
                // a side running opposite to a wall snap as well.
                if (abs(w.dy * dx - w.dx * dy) > SNAP_SIN) continue
                val perp = abs((mx - w.ax) * w.dy - (my - w.ay) * w.dx)
                // bestPerp shrinks as lines qualify, so the nearest line wins, and the later one
                // on a tie.
                if (perp > bestPerp) continue
                val a = (ax - w.ax) * w.dx + (ay - w.ay) * w.dy
                val b = (bx - w.ax) * w.dx + (by - w.ay) * w.dy
                // The side has to overlap the line's stretch.
                if (max(a, b) < w.from - SNAP_IN || min(a, b) > w.to + SNAP_IN) continue
                bestPerp = perp
                cax[i] = w.ax; cay[i] = w.ay; cdx[i] = w.dx; cdy[i] = w.dy
            }
        }
        // Each corner where its two sides' lines meet.
        val out = ArrayList<Float>()
        for (i in 0 until n) {
            val p = (i - 1 + n) % n
            val px = ring[i * 2]; val py = ring[i * 2 + 1]
            val cross = cdx[p] * cdy[i] - cdy[p] * cdx[i]
            if (abs(cross) < 1e-6f) {
                // Parallel sides: the corner is dropped when they share a
                // line, and kept where it was when they do not.
                val offset = abs((cax[i] - cax[p]) * cdy[p] - (cay[i] - cay[p]) * cdx[p])
                if (offset < 0.5f) continue
                out.add(px); out.add(py)
                continue
            }
            // This is measured along side p's line from its point, by the same meeting formula as
            // mitred.
            val distance = ((cax[i] - cax[p]) * cdy[i] - (cay[i] - cay[p]) * cdx[i]) / cross
            // A meeting point more than 6" from the corner is not used.
            val cornerX = cax[p] + cdx[p] * distance; val cornerY = cay[p] + cdy[p] * distance
            if (hypot(cornerX - px, cornerY - py) > 6f) { out.add(px); out.add(py); continue }
            out.add(cornerX); out.add(cornerY)
        }
        // Drop a corner that coincides with the next one.
        val m = out.size / 2
        return (0 until m).mapNotNull { i ->
            val j = (i + 1) % m
            // Written as !(d > 0.01), this also drops a corner whose distance is NaN. A single
            // corner is always kept.
            if (m >= 2 && !(hypot(out[i * 2] - out[j * 2], out[i * 2 + 1] - out[j * 2 + 1]) > 0.01f)) null
            else floatArrayOf(out[i * 2], out[i * 2 + 1])
        }.flatMap { it.toList() }.toFloatArray()
    }

    /**
     * A wall line: a point on it, its unit direction, and the stretch
     * [from]..[to] along that direction that the wall covers.
     */
    private class WallLine(val ax: Float, val ay: Float, val dx: Float, val dy: Float, val from: Float, val to: Float)
}
