package com.solnovo.arcapture

import android.media.Image
import com.google.ar.core.CameraIntrinsics
import java.nio.ByteOrder
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Samples an ARCore depth frame as a sparse point cloud.
 *
 * Depth images are DEPTH16: one unsigned 16-bit millimetre value per pixel,
 * little-endian. The optional confidence image holds one byte per pixel.
 *
 * The cloud is kept sparse, at about [TARGET_POINTS_PER_FRAME] points per
 * frame.
 */
object DepthSampler {

    /** Roughly how many points [sample] aims to produce per frame. */
    private const val TARGET_POINTS_PER_FRAME = 4000

    /** Depth readings outside this range, in metres, are ignored. */
    private const val MIN_DEPTH_M = 0.25f
    /**
     * The upper bound is inclusive.
     */
    private const val MAX_DEPTH_M = 6.0f

    /**
     * This is a count of points. A scratch array for sample() holding this many points needs three
     * floats per point, 36000 floats in all.
     */
    const val SCRATCH_CAPACITY_POINTS = 12000

    /**
     * Fills [scratch] (xyz triplets, world coordinates) with hit points and
     * returns the count. [cameraToWorld] is a 16-float column-major matrix;
     * [intrinsics] must describe the same frame.
     */
    fun sample(
        depth: Image,
        confidence: Image?,
        minConfidence: Int,
        intrinsics: CameraIntrinsics,
        cameraToWorld: FloatArray,
        scratch: FloatArray
    ): Int {
        val width = depth.width
        val height = depth.height
        val plane = depth.planes[0]
        // order() switches the shared buffer's byte order. The absolute getShort reads below leave
        // its position unchanged.
        val buf = plane.buffer.order(ByteOrder.LITTLE_ENDIAN)
        val rowStride = plane.rowStride
        val pixStride = plane.pixelStride

        val confPlane = confidence?.planes?.get(0)
        val confBuf = confPlane?.buffer
        val confRowStride = confPlane?.rowStride ?: 0
        // These defaults are read only when there is no confidence buffer, and then they are never
        // used for indexing.
        val confPixStride = confPlane?.pixelStride ?: 1

        // Intrinsics describe the image they were calibrated against.
        val dims = intrinsics.imageDimensions
        val focal = intrinsics.focalLength
        val principal = intrinsics.principalPoint
        // The intrinsics are rescaled from their calibration size to the depth image. For example,
        // 640x480 intrinsics on a 160x120 depth image divide focal length and principal point by
        // 4.
        val ax = focal[0] * width / dims[0]
        val ay = focal[1] * height / dims[1]
        val cxp = principal[0] * width / dims[0]
        val cyp = principal[1] * height / dims[1]

        // For a 160x120 frame: 19200 / 4000 = 4.8, sqrt gives 2.19, ceil gives 3. Sampling every
        // 3rd pixel yields a 53 x 40 grid of at most 2120 points. A frame smaller than the target
        // still gets a stride of 1.
        val stride = max(1, ceil(sqrt(width * height.toFloat() / TARGET_POINTS_PER_FRAME)).toInt())
        val maxPoints = scratch.size / 3
        var n = 0
        // Starting half a stride in places each sample at the middle of its cell rather than on
        // the top-left edge.
        var v = stride / 2
        // When scratch fills, the remaining rows and columns are dropped, so the cloud is biased
        // toward the top of the image.
        while (v < height && n < maxPoints) {
            val rowOff = v * rowStride
            val confRowOff = v * confRowStride
            var u = stride / 2
            while (u < width && n < maxPoints) {
                // The mask makes the value unsigned. Zero means the pixel has no reading.
                val mm = (buf.getShort(rowOff + u * pixStride).toInt() and 0xFFFF)
                if (mm != 0) {
                    val z = mm / 1000f
                    val pass = if (z in MIN_DEPTH_M..MAX_DEPTH_M) {
                        if (confBuf == null) true
                        else {
                            val c = confBuf.get(confRowOff + u * confPixStride).toInt() and 0xFF
                            c >= minConfidence
                        }
                    } else false
                    if (pass) {
                        // Camera coordinates: +x right, +y up, -z forward.
                        val camX = (u - cxp) * z / ax
                        // Image v grows downward, so it is flipped to make +y point up.
                        val camY = (cyp - v) * z / ay
                        val camZ = -z
                        // Rigid transform by the pose matrix (column major):
                        // world = R * cam + t.
                        val base = n * 3
                        // Elements 12, 13 and 14 hold the translation. The bottom row of the
                        // matrix is never read.
                        scratch[base] = cameraToWorld[0] * camX + cameraToWorld[4] * camY +
                            cameraToWorld[8] * camZ + cameraToWorld[12]
                        scratch[base + 1] = cameraToWorld[1] * camX + cameraToWorld[5] * camY +
                            cameraToWorld[9] * camZ + cameraToWorld[13]
                        scratch[base + 2] = cameraToWorld[2] * camX + cameraToWorld[6] * camY +
                            cameraToWorld[10] * camZ + cameraToWorld[14]
                        n++
                    }
                }
                u += stride
            }
            v += stride
        }
        return n
    }

    /**
     * The value at [percentile] (0..1, an exact median for 0.5), in metres,
     * of the in-range depth samples passing the confidence filter in the
     * block of [halfW] x [halfH] half-extents at the image centre, or
     * Float.NaN if fewer than [minPixels] of them survive.
     *
     * When [nearBandM] is positive, only samples within that distance of the
     * nearest one are considered.
     */
    fun centreMedian(
        depth: Image,
        confidence: Image?,
        minConfidence: Int,
        halfW: Int,
        halfH: Int,
        minPixels: Int,
        nearBandM: Float = 0f,
        percentile: Float = 0.5f
    ): Float {
        val width = depth.width
        val height = depth.height
        val plane = depth.planes[0]
        val buf = plane.buffer.order(ByteOrder.LITTLE_ENDIAN)
        val confPlane = confidence?.planes?.get(0)
        val confBuf = confPlane?.buffer

        val cx = width / 2
        val cy = height / 2
        // The array is sized for the whole block, but pixels clipped at the frame edge leave its
        // tail unused.
        val values = FloatArray((2 * halfW + 1) * (2 * halfH + 1))
        var n = 0
        for (v in cy - halfH..cy + halfH) {
            if (v !in 0 until height) continue
            for (u in cx - halfW..cx + halfW) {
                if (u !in 0 until width) continue
                val mm = buf.getShort(v * plane.rowStride + u * plane.pixelStride)
                    .toInt() and 0xFFFF
                if (mm == 0) continue
                val z = mm / 1000f
                if (z in MIN_DEPTH_M..MAX_DEPTH_M && (confBuf == null || confPlane == null ||
                        (confBuf.get(v * confPlane.rowStride + u * confPlane.pixelStride)
                            .toInt() and 0xFF) >= minConfidence)) {
                    values[n++] = z
                }
            }
        }
        // minPixels is checked before the near-band cut, so the band can leave fewer samples than
        // minPixels.
        if (n < minPixels) return Float.NaN
        values.sort(0, n)
        if (nearBandM > 0f) {
            // Keep only the samples close to the nearest one.
            val limit = values[0] + nearBandM
            var end = 1
            // end starts at 1, so the nearest sample always survives and n stays at least 1.
            while (end < n && values[end] <= limit) end++
            n = end
        }
        // The index truncates toward the lower rank. For example, n = 10 and p = 0.9 give 8.1,
        // which becomes index 8.
        val index = ((n - 1) * percentile.coerceIn(0f, 1f)).toInt()
        // Only an exact 0.5 with an even count averages the two middle values. For example, n = 4
        // gives (values[1] + values[2]) / 2.
        if (percentile == 0.5f && n % 2 == 0) {
            val mid = n / 2
            return (values[mid - 1] + values[mid]) / 2f
        }
        return values[index]
    }

    /**
     * The number of pixels in the block of [halfW] x [halfH] half-extents at
     * the image centre that carry an in-range depth passing the confidence
     * filter.
     */
    fun ringCount(
        depth: Image,
        confidence: Image?,
        minConfidence: Int,
        halfW: Int,
        halfH: Int
    ): Int {
        val width = depth.width
        val height = depth.height
        val plane = depth.planes[0]
        val buf = plane.buffer.order(ByteOrder.LITTLE_ENDIAN)
        val confPlane = confidence?.planes?.get(0)
        val confBuf = confPlane?.buffer

        val cx = width / 2
        val cy = height / 2
        var n = 0
        var v = cy - halfH
        while (v <= cy + halfH) {
            if (v in 0 until height) {
                var u = cx - halfW
                while (u <= cx + halfW) {
                    if (u in 0 until width) {
                        val mm = buf.getShort(v * plane.rowStride + u * plane.pixelStride)
                            .toInt() and 0xFFFF
                        if (mm != 0) {
                            val z = mm / 1000f
                            if (z in MIN_DEPTH_M..MAX_DEPTH_M) {
                                val whole = if (confBuf == null || confPlane == null) true else
                                    (confBuf.get(v * confPlane.rowStride +
                                        u * confPlane.pixelStride).toInt() and 0xFF) >= minConfidence
                                // This applies the same depth-range and confidence test as
                                // centreMedian, so the count is at most (2*halfW+1) * (2*halfH+1).
                                if (whole) n++
                            }
                        }
                    }
                    u++
                }
            }
            v++
        }
        return n
    }

    /**
     * A (2R+1) x (2R+1) window of depths, in metres, around the image centre,
     * row-major by image row. Cells that are out of frame, have no depth,
     * fall outside the depth range or fail the confidence filter are NaN.
     */
    fun window(
        depth: Image,
        confidence: Image?,
        minConfidence: Int,
        radius: Int,
        hAxis: CornerFinder.Axis,
        upSign: Int
    ): DepthWindow {
        val width = depth.width
        val height = depth.height
        val plane = depth.planes[0]
        val buf = plane.buffer.order(ByteOrder.LITTLE_ENDIAN)
        val confPlane = confidence?.planes?.get(0)
        val confBuf = confPlane?.buffer

        val cxp = width / 2
        val cyp = height / 2
        val dim = 2 * radius + 1
        val cell = FloatArray(dim * dim) { Float.NaN }
        for (vi in 0 until dim) {
            val y = cyp - radius + vi
            // Rows outside the frame keep their NaN cells.
            if (y !in 0 until height) continue
            for (hi in 0 until dim) {
                val x = cxp - radius + hi
                if (x !in 0 until width) continue
                val mm = (buf.getShort(y * plane.rowStride + x * plane.pixelStride)
                    .toInt() and 0xFFFF)
                if (mm == 0) continue
                val z = mm / 1000f
                if (z !in MIN_DEPTH_M..MAX_DEPTH_M) continue
                if (confBuf != null && confPlane != null) {
                    val c = confBuf.get(y * confPlane.rowStride + x * confPlane.pixelStride)
                        .toInt() and 0xFF
                    if (c < minConfidence) continue
                }
                cell[vi * dim + hi] = z
            }
        }
        // The cells are always laid out by image row. hAxis and upSign only change how
        // DepthWindow.at() reads them.
        return DepthWindow(dim, cell, hAxis, upSign)
    }

    /**
     * Counts the pixels carrying any depth reading and those whose reading
     * passes the confidence filter, with the mean confident depth in metres.
     */
    fun rawStats(depth: Image, confidence: Image, minConfidence: Int): RawStats {
        val plane = depth.planes[0]
        val buf = plane.buffer.order(ByteOrder.LITTLE_ENDIAN)
        val cplane = confidence.planes[0]
        val cbuf = cplane.buffer
        var withDepth = 0
        var confident = 0
        // The sum is a Long because 65535 mm times roughly 33000 pixels already exceeds the Int
        // range.
        var sumMm = 0L
        for (v in 0 until depth.height) {
            for (u in 0 until depth.width) {
                val mm = buf.getShort(v * plane.rowStride + u * plane.pixelStride)
                    .toInt() and 0xFFFF
                // Unlike the other methods, this applies no depth-range limit: any non-zero
                // reading counts.
                if (mm != 0) {
                    withDepth++
                    if ((cbuf.get(v * cplane.rowStride + u * cplane.pixelStride)
                            .toInt() and 0xFF) >= minConfidence) {
                        confident++
                        sumMm += mm
                    }
                }
            }
        }
        // A frame with no confident pixel reports a mean of 0, not NaN.
        val meanM = if (confident == 0) 0f
        else sumMm.toFloat() / confident / 1000f
        return RawStats(depth.width * depth.height, withDepth, confident, meanM)
    }

    class RawStats(
        val pixels: Int,
        val withDepth: Int,
        val confident: Int,
        val meanDepthMetres: Float
    ) {
        val fractionWithDepth: Float get() = if (pixels == 0) 0f else withDepth.toFloat() / pixels
    }
}
