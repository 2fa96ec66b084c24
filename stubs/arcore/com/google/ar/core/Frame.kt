// Stand-in for ARCore's Frame, Camera, CameraIntrinsics, ImageMetadata and Coordinates2d (com.google.ar.core), written for this app's build. A frame's depth images (DEPTH16, raw
// with their confidence image, and full) hold, for each pixel, the distance along the camera's -Z axis to StandIn's room
// on that pixel's ray through the texture intrinsics, as DepthSampler reads them back; the camera
// image (YUV_420_888) is plain grey, its metadata the ISO and exposure time StandIn holds.
package com.google.ar.core

import android.graphics.ImageFormat
import android.media.Image
import com.google.ar.core.exceptions.MetadataNotFoundException
import com.google.ar.core.exceptions.NotYetAvailableException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class Frame internal constructor(
    val timestamp: Long,
    val camera: Camera,
    private val room: StandIn.Room,
    private val depthMode: Config.DepthMode,
    private val geometryChanged: Boolean,
    /** While StandIn.depthStalled: the last frame before the stall, whose depth images (and timestamp) this one hands back. */
    internal val stalledAt: Frame? = null,
) {
    fun hasDisplayGeometryChanged(): Boolean = geometryChanged

    val imageMetadata = ImageMetadata(StandIn.iso, StandIn.exposureNs)

    fun acquireCameraImage(): Image {
        val size = camera.config.imageSize
        val (w, h) = size.width to size.height
        val grey = { n: Int -> ByteBuffer.wrap(ByteArray(n) { GREY }) }
        return ArImage(ImageFormat.YUV_420_888, w, h, timestamp, arrayOf(
            ArImage.Plane(grey(w * h), w, 1), ArImage.Plane(grey(w * h / 4), w / 2, 1), ArImage.Plane(grey(w * h / 4), w / 2, 1),
        ))
    }

    fun acquireRawDepthImage16(): Image = depthImage(confidence = false)
    fun acquireRawDepthConfidenceImage(): Image = depthImage(confidence = true)
    fun acquireDepthImage16(): Image = depthImage(confidence = false)

    /** DEPTH16 millimetres (0: no reading) or, with [confidence], one byte each (255 where read). */
    private fun depthImage(confidence: Boolean): Image {
        if (stalledAt != null) return stalledAt.depthImage(confidence)
        check(depthMode != Config.DepthMode.DISABLED) { "depth mode is disabled" }
        if (camera.trackingState != TrackingState.TRACKING) throw NotYetAvailableException()
        val ti = camera.textureIntrinsics
        val (tw, th) = ti.imageDimensions.let { it[0] to it[1] }
        val ax = ti.focalLength[0] * DEPTH_W / tw
        val ay = ti.focalLength[1] * DEPTH_H / th
        val cx = ti.principalPoint[0] * DEPTH_W / tw
        val cy = ti.principalPoint[1] * DEPTH_H / th
        val m = FloatArray(16).also { camera.pose.toMatrix(it, 0) }
        val origin = camera.pose.translation
        val bytes = if (confidence) 1 else 2
        val buf = ByteBuffer.allocateDirect(DEPTH_W * DEPTH_H * bytes).order(ByteOrder.LITTLE_ENDIAN)
        val dir = FloatArray(3)
        for (v in 0 until DEPTH_H) for (u in 0 until DEPTH_W) {
            // The ray in camera coordinates is ((u - cx) / ax, (cy - v) / ay, -1), so t is the depth.
            val x = (u - cx) / ax; val y = (cy - v) / ay
            for (i in 0..2) dir[i] = m[i] * x + m[4 + i] * y - m[8 + i]
            val mm = (room.hit(origin, dir) * 1000f).let { if (it.isNaN() || it > 65535f) 0 else it.roundToInt() }
            if (confidence) buf.put(if (mm == 0) 0 else 255.toByte()) else buf.putShort(mm.toShort())
        }
        buf.rewind()
        val format = if (confidence) ImageFormat.Y8 else ImageFormat.DEPTH16
        return ArImage(format, DEPTH_W, DEPTH_H, timestamp, arrayOf(ArImage.Plane(buf, DEPTH_W * bytes, bytes)))
    }

    /**
     * Maps points between the view, the OpenGL viewport and the camera texture. The image fills the
     * view without cropping, turned by the display rotation (the sensor is mounted at 90 degrees).
     */
    fun transformCoordinates2d(inputType: Coordinates2d, input: FloatArray, outputType: Coordinates2d, output: FloatArray) {
        val r = camera.displayRotation
        for (i in 0 until input.size / 2) {
            var a = input[2 * i]; var b = input[2 * i + 1]
            if (inputType != Coordinates2d.TEXTURE_NORMALIZED) {
                if (inputType == Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES) { a = (a + 1) / 2; b = (1 - b) / 2 }
                val (u, v) = when (r) { 0 -> 1 - b to a; 2 -> b to 1 - a; 3 -> 1 - a to 1 - b; else -> a to b }
                a = u; b = v
            }
            if (outputType != Coordinates2d.TEXTURE_NORMALIZED) {
                val (p, q) = when (r) { 0 -> b to 1 - a; 2 -> 1 - b to a; 3 -> 1 - a to 1 - b; else -> a to b }
                a = p; b = q
                if (outputType == Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES) { a = 2 * a - 1; b = 1 - 2 * b }
            }
            output[2 * i] = a; output[2 * i + 1] = b
        }
    }

    private companion object {
        const val DEPTH_W = 160
        const val DEPTH_H = 120
        const val GREY: Byte = 128.toByte()
    }
}

class Camera internal constructor(
    val pose: Pose,
    val trackingState: TrackingState,
    val trackingFailureReason: TrackingFailureReason,
    internal val config: CameraConfig,
    internal val displayRotation: Int,
) {

    /** The sensor-oriented pose turned about its Z axis to the display's rotation. */
    val displayOrientedPose: Pose
        get() {
            val half = Math.toRadians(45.0 * (displayRotation - 1)).toFloat()
            return pose.compose(Pose(floatArrayOf(0f, 0f, 0f), floatArrayOf(0f, 0f, sin(half), cos(half))))
        }

    val imageIntrinsics: CameraIntrinsics get() = CameraIntrinsics(config.imageSize.width, config.imageSize.height)
    val textureIntrinsics: CameraIntrinsics get() = CameraIntrinsics(config.textureSize.width, config.textureSize.height)

    /** A symmetric perspective in the display's orientation. */
    fun getProjectionMatrix(dest: FloatArray, offset: Int, near: Float, far: Float) {
        val ti = textureIntrinsics
        val (w, h) = ti.imageDimensions.let { if (displayRotation % 2 == 0) it[1] to it[0] else it[0] to it[1] }
        dest.fill(0f, offset, offset + 16)
        dest[offset] = 2 * ti.focalLength[0] / w
        dest[offset + 5] = 2 * ti.focalLength[1] / h
        dest[offset + 10] = -(far + near) / (far - near)
        dest[offset + 11] = -1f
        dest[offset + 14] = -2 * far * near / (far - near)
    }
}

/** A pinhole camera for a [width] x [height] image: focal length 0.78 of the width, centred. */
class CameraIntrinsics internal constructor(private val width: Int, private val height: Int) {
    val focalLength: FloatArray get() = floatArrayOf(0.78f * width, 0.78f * width)
    val principalPoint: FloatArray get() = floatArrayOf(width / 2f, height / 2f)
    val imageDimensions: IntArray get() = intArrayOf(width, height)
}

/** The camera image's capture result: its sensor sensitivity (ISO) and exposure time (ns). */
class ImageMetadata internal constructor(private val iso: Int, private val exposureNs: Long) {
    fun getInt(key: Int): Int = if (key == SENSOR_SENSITIVITY) iso else throw MetadataNotFoundException()
    fun getLong(key: Int): Long = if (key == SENSOR_EXPOSURE_TIME) exposureNs else throw MetadataNotFoundException()

    companion object {
        const val SENSOR_EXPOSURE_TIME = 1
        const val SENSOR_SENSITIVITY = 2
    }
}

enum class Coordinates2d { TEXTURE_NORMALIZED, VIEW_NORMALIZED, OPENGL_NORMALIZED_DEVICE_COORDINATES }

/** android.media.Image has no public constructor: the frames' images are this. */
internal class ArImage(
    private val format: Int,
    private val width: Int,
    private val height: Int,
    private val timestamp: Long,
    private val planes: Array<Image.Plane>,
) : Image() {
    private var closed = false

    override fun getFormat() = format
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = timestamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Image.Plane> = planes.also { check(!closed) { "Image is already closed" } }
    override fun close() { closed = true }

    class Plane(private val buffer: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) : Image.Plane() {
        override fun getBuffer() = buffer
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
    }
}
