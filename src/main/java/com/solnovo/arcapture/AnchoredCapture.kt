package com.solnovo.arcapture

import com.google.ar.core.Anchor
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import kotlin.math.sqrt

/**
 * Capture accumulation in anchor-local space. Every world point is converted
 * to a point local to its segment's anchor and stored, so each anchor's points
 * move rigidly with it when ARCore refines its pose. Display/export transforms
 * them with the anchor's live matrix.
 */
class AnchoredCapture(
    private val maxFullPoints: Int = 5_000_000,
    // Cap on total RAW points: addWorld stores only as many new points as remain under it.
    private val maxRawPoints: Int = 3_000_000,
) {
    /** Growable, allocation-light packed float[x,y,z] local points. */
    class LocalPoints(initialPoints: Int) {
        var data = FloatArray(initialPoints * 3)
        var count = 0

        fun add(x: Float, y: Float, z: Float) {
            val o = count * 3
            // Doubling keeps appends amortised constant-time.
            if (o + 3 > data.size) data = data.copyOf(data.size * 2)
            data[o] = x; data[o + 1] = y; data[o + 2] = z
            count += 1
        }
    }

    class Segment(
        val anchor: Anchor,
        // The session epoch this segment was written under; export tags every point with it.
        val epoch: Int,
        val createdNs: Long,
    ) {
        /**
         * Inverse of the creation pose, fixed for the segment's life: local points stay relative
         * to where the anchor was first placed, and world positions come from multiplying by the
         * anchor's live pose later.
         */
        val worldToLocalPose: Pose = anchor.pose.inverse()
        val worldToLocal: FloatArray = FloatArray(16).also { worldToLocalPose.toMatrix(it, 0) }
        /** The anchor pose's x,z at creation — the leash origin for new-segment minting. */
        val originX: Float = anchor.pose.tx()
        /**
         * Only x and z are kept, so the leash in segmentFor measures horizontal distance and
         * ignores height changes.
         */
        val originZ: Float = anchor.pose.tz()
        val full = LocalPoints(8192)
        val raw = LocalPoints(4096)
        val band = LocalPoints(2048)
        val low = LocalPoints(1024)
        val high = LocalPoints(1024)
        /** Camera positions in this segment's local frame. */
        val path = LocalPoints(256)

        val isTracked: Boolean get() = anchor.trackingState == TrackingState.TRACKING
        /** Paused anchors still count as usable; only STOPPED ones don't. */
        val isUsable: Boolean get() = anchor.trackingState != TrackingState.STOPPED
    }

    private val segments = ArrayList<Segment>()
    private var current: Segment? = null
    @Volatile var fullPoints = 0
        private set
    @Volatile var rawPoints = 0
        private set
    @Volatile var segmentCount = 0
        private set

    val fullIsFull: Boolean get() = fullPoints >= maxFullPoints
    val rawIsFull: Boolean get() = rawPoints >= maxRawPoints

    fun clear() {
        // Detaching makes ARCore stop tracking these anchors; the segments are unusable
        // afterwards.
        segments.forEach { it.anchor.detach() }
        segments.clear()
        current = null
        fullPoints = 0
        rawPoints = 0
        segmentCount = 0
    }

    /** Current segment for this frame: reused within range + same epoch + under
     *  the age cap; else a fresh anchor at the camera's current position. */
    fun segmentFor(session: Session, cameraPose: Pose, epoch: Int, nowNs: Long): Segment {
        current?.let { c ->
            val dx = cameraPose.tx() - c.originX
            val dz = cameraPose.tz() - c.originZ
            // All three must hold to reuse: same epoch, younger than 15 s, and within 2 m
            // horizontally. For example, moving 1.5 m in x and 1.5 m in z gives about 2.12 m, so a
            // new anchor is created.
            if (c.epoch == epoch && nowNs - c.createdNs < NEW_SEGMENT_NS &&
                sqrt(dx * dx + dz * dz) < NEW_SEGMENT_METRES
            ) return c
        }
        // Translation only: the anchor keeps world orientation.
        val anchor = session.createAnchor(Pose.makeTranslation(cameraPose.tx(), cameraPose.ty(), cameraPose.tz()))
        val segment = Segment(anchor, epoch, nowNs)
        segments.add(segment)
        segmentCount = segments.size
        current = segment
        return segment
    }

    /**
     * Convert world points to segment-local and append. [raw]=true also feeds
     * the band/low/high clouds, selected by world height.
     */
    fun addWorld(
        seg: Segment,
        xyz: FloatArray,
        n: Int,
        raw: Boolean,
        bandLo: Float = 0f,
        bandHi: Float = 0f,
        lowLo: Float = 0f,
        lowHi: Float = 0f,
        highLo: Float = 0f,
        highHi: Float = 0f,
    ): Int {
        val target = if (raw) seg.raw else seg.full
        // The budget is shared across all segments. It is zero or negative once the cap is
        // reached. For example, with rawPoints at 2_999_000 and n = 5000, only the first 1000
        // points are stored and the rest are dropped.
        val budget = (if (raw) maxRawPoints else maxFullPoints) -
            (if (raw) rawPoints else fullPoints)
        val take = minOf(n, budget)
        if (take <= 0) return 0
        val p = seg.worldToLocal
        for (i in 0 until take) {
            val wx = xyz[i * 3]
            val wy = xyz[i * 3 + 1]
            val wz = xyz[i * 3 + 2]
            // Column-major matrix with translation in elements 12..14; only the affine part is
            // applied.
            val lx = p[0] * wx + p[4] * wy + p[8] * wz + p[12]
            val ly = p[1] * wx + p[5] * wy + p[9] * wz + p[13]
            val lz = p[2] * wx + p[6] * wy + p[10] * wz + p[14]
            target.add(lx, ly, lz)
            if (raw) {
                // Bands test world height wy, not local y, and the ranges are inclusive. One point
                // can land in several bands. With the 0f defaults, only wy exactly 0 matches.
                if (wy in bandLo..bandHi) seg.band.add(lx, ly, lz)
                if (wy in lowLo..lowHi) seg.low.add(lx, ly, lz)
                if (wy in highLo..highHi) seg.high.add(lx, ly, lz)
            }
        }
        // Band, low and high copies are not counted against either cap.
        if (raw) rawPoints += take else fullPoints += take
        return take
    }

    /** Camera position into the segment's path. */
    fun addCameraPosition(seg: Segment, cameraPose: Pose) {
        val p = seg.worldToLocal
        val wx = cameraPose.tx(); val wy = cameraPose.ty(); val wz = cameraPose.tz()
        seg.path.add(
            p[0] * wx + p[4] * wy + p[8] * wz + p[12],
            p[1] * wx + p[5] * wy + p[9] * wz + p[13],
            p[2] * wx + p[6] * wy + p[10] * wz + p[14],
        )
    }

    /** Segments that are PAUSED (usable but untracked). */
    fun pausedSegments(): Int =
        segments.count { it.isUsable && !it.isTracked }

    /** STOPPED (permanently dead) segments — their points are excluded from export. */
    fun stoppedSegments(): Int = segments.count { !it.isUsable }

    /**
     * Iterate every usable segment with a fresh world-from-local matrix from the
     * anchor's live pose. [block] receives (segment, worldFromLocal, tracked);
     * the matrix array is reused between calls.
     */
    fun forEachUsable(block: (Segment, FloatArray, Boolean) -> Unit) {
        for (s in segments) {
            if (!s.isUsable) continue
            // The pose is re-read on every call so that ARCore refinements move each segment's
            // points. The block must not keep the array, because the next segment overwrites it.
            s.anchor.pose.toMatrix(scratchLocal, 0)
            block(s, scratchLocal, s.isTracked)
        }
    }
    private val scratchLocal = FloatArray(16)

    /** Every usable point in world coordinates, tagged with its segment's epoch and paused state. */
    fun exportWorld(): Export {
        var fullTotal = 0
        var rawTotal = 0
        var droppedSegments = 0
        var droppedRawPoints = 0
        for (s in segments) {
            if (s.isUsable) {
                fullTotal += s.full.count
                rawTotal += s.raw.count
            } else {
                droppedSegments++
                droppedRawPoints += s.raw.count
            }
        }
        // Sizes come from the usable segments counted above; the fills and transforms below write
        // one slice per usable segment.
        val full = FloatArray(fullTotal * 3)
        val raw = FloatArray(rawTotal * 3)
        val fullEpoch = ByteArray(fullTotal)
        val fullPaused = ByteArray(fullTotal)
        val rawEpoch = ByteArray(rawTotal)
        val rawPaused = ByteArray(rawTotal)
        // Float offsets into full/raw; point index is offset / 3.
        var fullOffset = 0
        var rawOffset = 0
        forEachUsable { s, m, tracked ->
            val epochByte = minOf(s.epoch, 255).toByte()
            val pausedByte: Byte = if (!tracked) 1 else 0
            // Offsets count floats, so dividing by 3 gives the point index where this segment's
            // slice starts.
            fullEpoch.fill(epochByte, fullOffset / 3, fullOffset / 3 + s.full.count)
            fullPaused.fill(pausedByte, fullOffset / 3, fullOffset / 3 + s.full.count)
            rawEpoch.fill(epochByte, rawOffset / 3, rawOffset / 3 + s.raw.count)
            rawPaused.fill(pausedByte, rawOffset / 3, rawOffset / 3 + s.raw.count)
            // The offsets advance only after the tag fills above have used the old values.
            fullOffset = transformInto(s.full, m, full, fullOffset)
            rawOffset = transformInto(s.raw, m, raw, rawOffset)
        }
        return Export(
            full, raw, fullEpoch, fullPaused, rawEpoch, rawPaused,
            segments.size, pausedSegments(), droppedSegments, droppedRawPoints,
        )
    }

    /** Export: every usable point in world coordinates. */
    class Export(
        val full: FloatArray,
        val raw: FloatArray,
        val fullEpoch: ByteArray, val fullPaused: ByteArray,
        val rawEpoch: ByteArray, val rawPaused: ByteArray,
        val anchors: Int, val pausedSegments: Int,
        /** Stopped-segment points EXCLUDED from the export. */
        val droppedSegments: Int, val droppedRawPoints: Int,
    )

    companion object {
        private const val NEW_SEGMENT_METRES = 2.0f
        private const val NEW_SEGMENT_NS = 15_000_000_000L

        /** Writes [src]'s points transformed by column-major [m] into [dst] from [offset]; returns the next offset. */
        fun transformInto(src: LocalPoints, m: FloatArray, dst: FloatArray, offset: Int): Int {
            val data = src.data
            var o = offset
            for (i in 0 until src.count) {
                val x = data[i * 3]
                val y = data[i * 3 + 1]
                val z = data[i * 3 + 2]
                dst[o] = m[0] * x + m[4] * y + m[8] * z + m[12]
                dst[o + 1] = m[1] * x + m[5] * y + m[9] * z + m[13]
                dst[o + 2] = m[2] * x + m[6] * y + m[10] * z + m[14]
                o += 3
            }
            return o
        }
    }
}
