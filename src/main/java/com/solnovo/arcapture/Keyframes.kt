package com.solnovo.arcapture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import com.google.ar.core.Camera
import com.google.ar.core.Pose
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The selected keyframe JPEGs for one photo capture, their writing, and their resolution
 * to the world frame at sort time.
 *
 * The offer path copies the camera image's Y and UV planes into a fresh NV21 array and
 * hands it to a single-thread executor that encodes and writes the JPEG.
 *
 * Files are `frame_%03d.jpg`, numbered in offer order. The frame list is changed only
 * under its own monitor, and [clear] deletes the files on the writer thread, after any
 * write already queued.
 */
class Keyframes(private val dir: File) {

    /** Size and intrinsics of the keyframe images. */
    class ImageInfo(val width: Int, val height: Int, val fx: Float, val fy: Float, val cx: Float, val cy: Float)

    /**
     * The rotation applied to each keyframe JPEG and carried on every shot's camera.
     * Read once per offer.
     */
    @Volatile
    var rotationDeg = 90

    /** The keyframe selector. [clear] resets it with the frames. */
    val selector = KeyframeSelector()

    /**
     * One accepted keyframe. The pose is kept relative to the segment's anchor so it can be
     * resolved again at sort time; raw holds the camera pose as it was when offered.
     */
    private class Frame(
        val index: Int,
        val segment: AnchoredCapture.Segment,
        val local: Pose,
        val tNs: Long,
        val epoch: Int,
        val sharpness: Float,
        val file: File,
        val raw: FloatArray,
    )

    private val frames = ArrayList<Frame>()
    /**
     * JPEG writes queued or running. It is raised before a write is queued and lowered in that
     * write's finally, so a failed write still frees its slot.
     */
    private val pending = AtomicInteger()
    /**
     * One thread runs writes and deletions in the order they were queued, so a delete queued by
     * clear runs after every write queued before it.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "keyframe-jpeg") }

    /** Size and intrinsics of the camera image, taken at the first accepted keyframe. */
    private var image: ImageInfo? = null

    init {
        // Removes files already in the directory before any write queued later runs.
        executor.execute { files().forEach { it.delete() } }
    }

    val count: Int get() = frames.size

    /**
     * Copies [img] and enqueues its JPEG write, rotated by [rotationDeg]. Returns whether the
     * frame was accepted: not for an image that is not YUV_420_888, while [MAX_PENDING]
     * writes are queued, or when the image size differs from the first keyframe's.
     */
    fun offer(
        img: Image,
        camera: Camera,
        segment: AnchoredCapture.Segment,
        cameraPose: Pose,
        tNs: Long,
        epoch: Int,
        sharpness: Float,
    ): Boolean {
        if (img.format != ImageFormat.YUV_420_888) {
            CaptureLog.w(TAG, "camera image format ${img.format} is not YUV_420_888; no keyframe")
            return false
        }
        if (pending.get() >= MAX_PENDING) {
            CaptureLog.w(TAG, "keyframe skipped: ${pending.get()} JPEGs still pending")
            return false
        }
        val w = img.width
        val h = img.height
        // The intrinsics are taken once, at the first accepted frame; every later frame must match
        // that frame's size.
        val info = image ?: imageInfo(camera, w, h).also { image = it }
        if (info.width != w || info.height != h) {
            // The intrinsics were taken for the first keyframe's size; skip a frame of another size.
            CaptureLog.w(TAG, "camera image ${w}x$h differs from the first keyframe ${info.width}x${info.height}; skipped")
            return false
        }
        // The planes are copied here, so the queued write reads only this array and not the Image.
        val nv21 = toNv21(img)
        // The index is the list position, so names follow offer order: the fourth accepted frame
        // since the last clear is frame_003.jpg.
        val index = frames.size
        val file = File(dir, "frame_%03d.jpg".format(Locale.US, index))
        // The camera pose relative to the anchor, so a later change in the anchor's pose moves the
        // frame with it.
        val localPose = segment.worldToLocalPose.compose(cameraPose)
        synchronized(frames) {
            frames += Frame(
                index = index,
                segment = segment,
                local = localPose,
                tNs = tNs,
                epoch = epoch,
                sharpness = sharpness,
                file = file,
                // x y z qx qy qz qw of the camera pose.
                raw = floatArrayOf(
                    cameraPose.tx(), cameraPose.ty(), cameraPose.tz(),
                    cameraPose.qx(), cameraPose.qy(), cameraPose.qz(), cameraPose.qw(),
                ),
            )
        }
        // Read once, so the queued write uses one value even if rotationDeg changes before it
        // runs.
        val rotation = rotationDeg
        // Counted before queueing, so the next offer's MAX_PENDING check already sees this write.
        pending.incrementAndGet()
        executor.execute {
            try {
                writeJpeg(nv21, w, h, rotation, file)
            } catch (e: Exception) {
                CaptureLog.e(TAG, "keyframe $index: JPEG failed", e)
                // The write renames from the temp file, so a failed write may have left one behind.
                tempFor(file).delete()
            } finally {
                pending.decrementAndGet()
            }
        }
        CaptureLog.i(
            TAG,
            "keyframe $index at (${"%.2f".format(cameraPose.tx())}, ${"%.2f".format(cameraPose.ty())}, " +
                "${"%.2f".format(cameraPose.tz())}) ${w}x$h epoch $epoch sharpness ${"%.1f".format(sharpness)}",
        )
        return true
    }

    /** Drops every frame and deletes the files in the directory. */
    fun clear() {
        synchronized(frames) { frames.clear() }
        image = null
        selector.reset()
        // Queued behind any pending writes, so files those writes produce are deleted too.
        executor.execute { files().forEach { it.delete() } }
    }

    /**
     * Resolves every frame's pose into the sort-time world frame — the anchor's pose composed
     * with the frame's anchor-local pose — and flags the frames whose segment is not tracked;
     * frames whose segment is no longer usable are counted as dropped. Null when there is no
     * image info or no frame.
     */
    fun resolveWorld(captureStartNs: Long): Resolved? {
        val img = image ?: return null
        val frames = synchronized(frames) { ArrayList(frames) }
        if (frames.isEmpty()) return null
        var dropped = 0
        val out = ArrayList<WorldFrame>(frames.size)
        for (f in frames) {
            // Frames of an unusable segment are left out but counted in dropped.
            if (!f.segment.isUsable) { dropped++; continue }
            val pose = f.segment.anchor.pose.compose(f.local)
            // tS is seconds from capture start; e.g. a frame 2,500,000,000 ns after start gives
            // 2.5.
            out += WorldFrame(
                index = f.index,
                file = f.file,
                tS = (f.tNs - captureStartNs) / 1e9f,
                epoch = f.epoch,
                paused = !f.segment.isTracked,
                x = pose.tx(), y = pose.ty(), z = pose.tz(),
                qx = pose.qx(), qy = pose.qy(), qz = pose.qz(), qw = pose.qw(),
                sharpness = f.sharpness,
            )
        }
        return Resolved(img, rotationDeg, out, dropped)
    }

    class Resolved(
        val image: ImageInfo,
        /** The rotation baked into the files. */
        val rotationDeg: Int,
        val frames: List<WorldFrame>,
        val dropped: Int,
    )

    class WorldFrame(
        val index: Int,
        val file: File,
        val tS: Float,
        val epoch: Int,
        val paused: Boolean,
        val x: Float, val y: Float, val z: Float,
        val qx: Float, val qy: Float, val qz: Float, val qw: Float,
        val sharpness: Float,
    )

    /**
     * The frames as line-up shots, each carrying a copy of its raw camera pose and the
     * upright camera, when the image info is known. No pose is resolved here.
     */
    fun shots(captureStartNs: Long): List<WalkPlan.Shot> = synchronized(frames) {
        val info = image
        /**
         * No camera when no keyframe has been accepted since construction or the last clear.
         */
        val camera = info?.let {
            WalkPlan.Camera.upright(
                w = it.width,
                h = it.height,
                fx = it.fx,
                fy = it.fy,
                cx = it.cx,
                cy = it.cy,
                rotationDeg = rotationDeg,
            )
        }
        frames.map { f ->
            WalkPlan.Shot(
                n = f.index,
                tS = (f.tNs - captureStartNs) / 1e9f,
                epoch = f.epoch,
                raw = f.raw.copyOf(),
                file = f.file,
                camera = camera,
            )
        }
    }

    /**
     * Waits up to 30 s for every JPEG write queued so far. False when the wait times out or
     * fails.
     */
    fun awaitPending(): Boolean = try {
        // An empty task queued behind every earlier write; with one thread, its completion means
        // those writes have finished.
        executor.submit {}.get(30, TimeUnit.SECONDS)
        true
    } catch (e: Exception) {
        CaptureLog.w(TAG, "keyframe JPEGs still pending after 30 s", e)
        false
    }

    /**
     * A null listing, such as for a missing directory, counts as no files.
     */
    private fun files(): List<File> = dir.listFiles().orEmpty().toList()

    /**
     * The camera's image intrinsics, scaled from the dimensions they describe to the
     * image's.
     */
    private fun imageInfo(cam: Camera, w: Int, h: Int): ImageInfo {
        val ii = cam.imageIntrinsics
        val dim = ii.imageDimensions
        // E.g. intrinsics for 1920x1080 and a 640x480 image give sx = 1/3 and sy = 4/9.
        val sx = w.toFloat() / dim[0]
        val sy = h.toFloat() / dim[1]
        if (dim[0] != w || dim[1] != h) {
            CaptureLog.w(TAG, "imageIntrinsics are for ${dim[0]}x${dim[1]}, image is ${w}x$h; scaling")
        }
        val f = ii.focalLength
        val c = ii.principalPoint
        return ImageInfo(w, h, f[0] * sx, f[1] * sy, c[0] * sx, c[1] * sy)
    }

    companion object {
        private const val TAG = "Keyframes"

        private const val JPEG_QUALITY = 85

        /** JPEGs queued for writing before new frames are skipped. */
        private const val MAX_PENDING = 2

        /** The partial file a write targets before it is renamed onto its final name. */
        fun tempFor(file: File): File = File("${file.path}.tmp")

        /**
         * Copies a YUV_420_888 image's Y and UV planes into an NV21 array (the layout
         * YuvImage takes: a full-resolution Y plane followed by interleaved V and U).
         * Row and pixel strides are honoured; the buffers are duplicated so reading does not
         * disturb the image's own position.
         */
        fun toNv21(img: Image): ByteArray {
            val w = img.width
            val h = img.height
            // Chroma is half size in each direction; e.g. 640x480 gives 320x240, so out holds
            // 307200 + 153600 = 460800 bytes.
            val cw = w / 2
            val ch = h / 2
            val out = ByteArray(w * h + 2 * cw * ch)

            val py = img.planes[0]
            val yBuf = py.buffer.duplicate()
            val yRow = py.rowStride
            val yPix = py.pixelStride
            var o = 0
            // With pixel stride 1 each row is one bulk copy; rows may be padded past w, so each
            // row starts at its own position.
            if (yPix == 1) {
                for (y in 0 until h) {
                    yBuf.position(y * yRow)
                    yBuf.get(out, o, w)
                    o += w
                }
            } else {
                for (y in 0 until h) {
                    val base = y * yRow
                    for (x in 0 until w) out[o++] = yBuf.get(base + x * yPix)
                }
            }

            val pu = img.planes[1]
            val pv = img.planes[2]
            val uBuf = pu.buffer.duplicate()
            val vBuf = pv.buffer.duplicate()
            val uRow = pu.rowStride
            val uPix = pu.pixelStride
            val vRow = pv.rowStride
            val vPix = pv.pixelStride
            // NV21 puts V before U in each pair. Each plane's own strides are used, so planar and
            // interleaved chroma copy alike.
            for (y in 0 until ch) {
                val u = y * uRow
                val v = y * vRow
                for (x in 0 until cw) {
                    out[o++] = vBuf.get(v + x * vPix)
                    out[o++] = uBuf.get(u + x * uPix)
                }
            }
            return out
        }

        /**
         * Encode and replace, so a failed encode never overwrites a good frame and a
         * written file always holds a complete JPEG. A non-zero rotation turns the picture
         * before it is written.
         */
        fun writeJpeg(nv21: ByteArray, w: Int, h: Int, rotationDeg: Int, file: File) {
            file.parentFile?.mkdirs()
            val tmp = tempFor(file)
            val yuv = YuvImage(nv21, ImageFormat.NV21, w, h, null)
            // Only a starting size; the stream grows as needed.
            val out = ByteArrayOutputStream(w * h / 4)
            yuv.compressToJpeg(Rect(0, 0, w, h), JPEG_QUALITY, out)
            val jpeg = out.toByteArray()
            // E.g. 0 or 360: the JPEG is written as encoded, without a decode.
            if (rotationDeg % 360 == 0) {
                tmp.outputStream().use { it.write(jpeg) }
                tmp.commit(file)
                return
            }
            // Turning the picture needs a bitmap, so the JPEG is decoded, rotated and encoded
            // again.
            val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
                ?: throw IllegalStateException("JPEG did not decode")
            val rotated = Matrix().run {
                postRotate(rotationDeg.toFloat())
                Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, this, true)
            }
            try {
                tmp.outputStream().use { rotated.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
            } finally {
                // createBitmap may return the source bitmap itself; the identity check keeps it
                // from being recycled twice.
                if (rotated !== decoded) rotated.recycle()
                decoded.recycle()
            }
            tmp.commit(file)
        }

        private fun File.commit(target: File) {
            // renameTo reports failure only by returning false; the throw lets the caller's catch
            // delete the temp file.
            if (!renameTo(target)) throw IllegalStateException("could not rename $name to ${target.name}")
        }
    }
}
