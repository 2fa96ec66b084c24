package com.solnovo.arcapture

import kotlin.math.floor

/**
 * Top-down OCCUPANCY map over the session. Each cell counts how often surface points
 * were measured there, across all observed surfaces.
 *
 * The snapshot carries the cell bounds so cells can be mapped back to metres.
 */
class OccupancyMap(val cellMetres: Float = 0.05f, windowMetres: Float = 20f) {
    /**
     * Cells per side, e.g. 20 m / 0.05 m = 400, so each layer holds 400 × 400 = 160000 cells.
     */
    val cells = (windowMetres / cellMetres).toInt()
    /**
     * The window is centred on the session origin: with the defaults, x in [-10, 10) maps to
     * columns 0..399.
     */
    private val half = windowMetres / 2f
    private val counts = ShortArray(cells * cells)
    // Newest capture segment to touch each cell, stored as segment+1. Positive means bright
    // ink, negative means dim ink; bright ink overwrites dim, dim never overwrites bright.
    private val epochs = ByteArray(cells * cells)
    /**
     * The bounds start inverted, and maxCol < 0 is the "nothing solid yet" test used by every
     * query and by Snapshot.isEmpty. Only clear() shrinks them again.
     */
    private var minCol = Int.MAX_VALUE
    private var maxCol = -1
    private var minRow = Int.MAX_VALUE
    private var maxRow = -1
    /**
     * Grows by doubling and always holds whole (x, z) pairs, so pathLen stays even.
     */
    private var path = FloatArray(8192)  // flat x,z:  the floor trajectory
    private var pathLen = 0

    // Count of low-band and high-band points at each cell.
    private val lowCounts = ShortArray(cells * cells)
    private val highCounts = ShortArray(cells * cells)
    private var cameraX = 0f
    private var cameraZ = 0f
    private var headingX = 0f       // unit heading vector (camera forward flattened to floor)
    private var headingZ = -1f

    /** Empties every layer, the bounds and the trajectory. */
    @Synchronized
    fun clear() {
        counts.fill(0)
        epochs.fill(0)
        lowCounts.fill(0)
        highCounts.fill(0)
        minCol = Int.MAX_VALUE
        maxCol = -1
        minRow = Int.MAX_VALUE
        maxRow = -1
        pathLen = 0
    }

    /** All surface points (any band). Increments occupancy; marks the cell as touched in [epoch]. */
    @Synchronized
    fun addPoints(src: AnchoredCapture.LocalPoints, m: FloatArray, epoch: Int, dim: Boolean) {
        val p = src.data
        // The epoch is clamped to 126 so that segment+1 fits in a signed byte (at most 127), and 0
        // stays free for untouched cells. Segments 126 and later share tag 127.
        val tag = (minOf(epoch, 126) + 1).let { if (dim) -it else it }.toByte()
        var i = 0
        while (i < src.count) {
            val lx = p[3 * i]; val ly = p[3 * i + 1]; val lz = p[3 * i + 2]
            i++
            val wx = m[0] * lx + m[4] * ly + m[8] * lz + m[12]
            val wz = m[2] * lx + m[6] * ly + m[10] * lz + m[14]
            val col = floor((wx + half) / cellMetres).toInt()
            val row = floor((wz + half) / cellMetres).toInt()
            if (col !in 0 until cells || row !in 0 until cells) continue
            val idx = row * cells + col
            val previous = counts[idx].toInt()
            val value = previous + 1
            // Testing for equality rather than >= means each cell widens the bounds once, on its
            // fourth point. Cells with fewer points stay outside the bounds scanned by the
            // queries.
            if (value == SOLID_HITS) {
                // A cell widens the occupied bounds exactly when it reaches SOLID_HITS.
                if (col < minCol) minCol = col
                if (col > maxCol) maxCol = col
                if (row < minRow) minRow = row
                if (row > maxRow) maxRow = row
            }
            // Saturates at 32767 instead of wrapping to a negative count.
            if (previous < Short.MAX_VALUE) counts[idx] = value.toShort()
            if (!dim || epochs[idx] <= 0) epochs[idx] = tag    // bright beats dim
        }
    }

    /** Low-band points across ALL windows. */
    @Synchronized
    fun addLowPoints(src: AnchoredCapture.LocalPoints, m: FloatArray) {
        val p = src.data
        var i = 0
        while (i < src.count) {
            val lx = p[3 * i]; val ly = p[3 * i + 1]; val lz = p[3 * i + 2]; i++
            val wx = m[0] * lx + m[4] * ly + m[8] * lz + m[12]
            val wz = m[2] * lx + m[6] * ly + m[10] * lz + m[14]
            val col = floor((wx + half) / cellMetres).toInt()
            val row = floor((wz + half) / cellMetres).toInt()
            if (col !in 0 until cells || row !in 0 until cells) continue
            val idx = row * cells + col
            if (lowCounts[idx] < Short.MAX_VALUE) lowCounts[idx] = (lowCounts[idx] + 1).toShort()
        }
    }

    /** High-band points across ALL windows. */
    @Synchronized
    fun addHighPoints(src: AnchoredCapture.LocalPoints, m: FloatArray) {
        val p = src.data
        var i = 0
        while (i < src.count) {
            val lx = p[3 * i]; val ly = p[3 * i + 1]; val lz = p[3 * i + 2]; i++
            val wx = m[0] * lx + m[4] * ly + m[8] * lz + m[12]
            val wz = m[2] * lx + m[6] * ly + m[10] * lz + m[14]
            val col = floor((wx + half) / cellMetres).toInt()
            val row = floor((wz + half) / cellMetres).toInt()
            if (col !in 0 until cells || row !in 0 until cells) continue
            val idx = row * cells + col
            if (highCounts[idx] < Short.MAX_VALUE) highCounts[idx] = (highCounts[idx] + 1).toShort()
        }
    }

    /**
     * xz holds 2·n floats and weight holds n. Both are this map's scratch buffers, so the next
     * query of the same kind overwrites them. Use n, not the array size, as the length.
     */
    class Cells(val xz: FloatArray, val weight: FloatArray, val n: Int)
    private var highScratch = FloatArray(8192)
    private var lowScratch = FloatArray(8192)
    private var cellScratch = FloatArray(8192)
    /**
     * Half the size of cellScratch because each cell has one weight but two coordinates.
     * occupiedCells doubles both together to keep that ratio.
     */
    private var weightScratch = FloatArray(4096)

    /** Cells with at least [minCount] low-band points, as packed (x, z) metres. */
    @Synchronized
    fun occupiedLowCells(minCount: Int): Cells {
        if (maxCol < 0) return Cells(lowScratch, weightScratch, 0)
        var n = 0
        /**
         * Only the range widened by addPoints is scanned. A low-band count in a cell outside those
         * bounds is never returned.
         */
        for (row in minRow..maxRow) {
            val base = row * cells
            for (col in minCol..maxCol) {
                if (lowCounts[base + col] < minCount) continue
                // Doubles when the next (x, z) pair would not fit.
                if ((n + 1) * 2 > lowScratch.size) lowScratch = lowScratch.copyOf(lowScratch.size * 2)
                // Cell centre in metres, e.g. col 0 gives 0.025 - 10 = -9.975.
                lowScratch[n * 2] = (col + 0.5f) * cellMetres - half
                lowScratch[n * 2 + 1] = (row + 0.5f) * cellMetres - half
                n++
            }
        }
        return Cells(lowScratch, weightScratch, n)
    }

    /** Cells with at least [minCount] high-band points, as packed (x, z) metres. */
    @Synchronized
    fun occupiedHighCells(minCount: Int): Cells {
        if (maxCol < 0) return Cells(highScratch, weightScratch, 0)
        var n = 0
        for (row in minRow..maxRow) {
            val base = row * cells
            for (col in minCol..maxCol) {
                if (highCounts[base + col] < minCount) continue
                if ((n + 1) * 2 > highScratch.size) {
                    highScratch = highScratch.copyOf(highScratch.size * 2)
                }
                highScratch[n * 2] = (col + 0.5f) * cellMetres - half
                highScratch[n * 2 + 1] = (row + 0.5f) * cellMetres - half
                n++
            }
        }
        return Cells(highScratch, weightScratch, n)
    }

    /** Append floor-trajectory points (segment-local coords, transformed to the session frame). */
    @Synchronized
    fun addPath(src: AnchoredCapture.LocalPoints, m: FloatArray) {
        val p = src.data
        var i = 0
        while (i < src.count) {
            val lx = p[3 * i]; val ly = p[3 * i + 1]; val lz = p[3 * i + 2]; i++
            if (pathLen + 2 > path.size) path = path.copyOf(path.size * 2)
            path[pathLen++] = m[0] * lx + m[4] * ly + m[8] * lz + m[12]
            path[pathLen++] = m[2] * lx + m[6] * ly + m[10] * lz + m[14]
        }
    }

    /** Centroid of the COLLECTED trajectory (session frame); the camera position while the
     * trajectory is still empty. */
    @Synchronized
    fun pathCentroid(): FloatArray {
        if (pathLen < 2) return floatArrayOf(cameraX, cameraZ)
        // Sums are kept in doubles so a long trajectory doesn't lose precision before dividing.
        var sx = 0.0; var sz = 0.0
        var i = 0
        while (i + 1 < pathLen) { sx += path[i]; sz += path[i + 1]; i += 2 }
        val n = pathLen / 2
        return floatArrayOf((sx / n).toFloat(), (sz / n).toFloat())
    }

    @Synchronized fun setCamera(x: Float, z: Float, headingX: Float, headingZ: Float) {
        cameraX = x; cameraZ = z; this.headingX = headingX; this.headingZ = headingZ
    }

    /** Occupied cells at or above [minCount], as packed (x, z) centre coords in metres, with
     * per-cell weights. When [epoch] is given, only cells last touched by THAT capture segment
     * are returned. */
    @Synchronized
    fun occupiedCells(minCount: Int, epoch: Int = -1): Cells {
        if (maxCol < 0) return Cells(cellScratch, weightScratch, 0)
        // Stored per-cell tags are segment+1 for bright ink and -(segment+1) for dim ink;
        // both signs match the requested segment.
        val tag = if (epoch < 0) 0 else minOf(epoch, 126) + 1     // 0 = no epoch filter
        var n = 0
        for (row in minRow..maxRow) for (col in minCol..maxCol) {
            val i = row * cells + col
            val c = counts[i].toInt()
            val e = epochs[i].toInt()
            if (c < minCount) continue
            // A bright tag equals tag, and a dim tag equals -tag.
            if (tag != 0 && e != tag && e != -tag) continue   // restrict to this capture's cells
            if ((n + 1) * 2 > cellScratch.size) {
                cellScratch = cellScratch.copyOf(cellScratch.size * 2)
                weightScratch = weightScratch.copyOf(weightScratch.size * 2)
            }
            cellScratch[n * 2] = (col + 0.5f) * cellMetres - half
            cellScratch[n * 2 + 1] = (row + 0.5f) * cellMetres - half
            // WEIGHT: the cell's point count, capped at WEIGHT_CAP.
            weightScratch[n] = minOf(c, WEIGHT_CAP).toFloat()
            n++
        }
        return Cells(cellScratch, weightScratch, n)
    }

    companion object {
        private const val WEIGHT_CAP = 5000
        /** Points a cell needs before it widens the occupied bounds. */
        private const val SOLID_HITS = 4
    }

    /**
     * counts and epochs are copied and the path is trimmed to pathLen, so later writes don't reach
     * the snapshot. The low and high layers are not included.
     */
    @Synchronized fun snapshot(
        trackingLosses: Int,
        pausedSegments: Int,
        model: RoomFitter.RoomModel?,
        heights: HeightHistogram.Heights?,
        smoothed: DimensionSmoother.Smoothed? = null,
    ) = Snapshot(
        cellMetres, cells, counts.copyOf(), epochs.copyOf(),
        minCol, maxCol, minRow, maxRow, path.copyOf(pathLen), cameraX, cameraZ, headingX, headingZ,
        trackingLosses, pausedSegments, model, heights, smoothed,
    )

    class Snapshot(
        val cellMetres: Float,
        val cells: Int,
        val counts: ShortArray,
        val epochs: ByteArray,   // per-cell newest capture segment+1; sign marks dim ink
        val minCol: Int, val maxCol: Int, val minRow: Int, val maxRow: Int,
        val path: FloatArray,    // x,z trajectory, session frame
        val camX: Float, val camZ: Float,   // live camera position, session frame
        val headX: Float, val headZ: Float, // heading unit vector, session frame
        val trackingLosses: Int,
        val pausedSegments: Int,
        val model: RoomFitter.RoomModel?,
        val heights: HeightHistogram.Heights?,
        val smoothed: DimensionSmoother.Smoothed?,
    ) {
        // Stays empty until some cell reaches SOLID_HITS, even if a path or points were recorded.
        val isEmpty get() = maxCol < 0
        // With the defaults, c = 0 gives 0.025 - 400·0.05/2 = -9.975.
        fun colToX(c: Int) = (c + 0.5f) * cellMetres - cells * cellMetres / 2f
        fun rowToZ(r: Int) = (r + 0.5f) * cellMetres - cells * cellMetres / 2f
    }
}
