package com.solnovo.arcapture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ExifInterface
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.TextureView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.atan

/**
 * Spin capture through the back camera with the lowest zoom floor, in AUTO modes.
 *
 * Camera2 directly: a preview stream plus tagged JPEG stills, each still paired with
 * its capture result (including the active physical camera id) and the device
 * rotation at its sensor timestamp.
 *
 * Called from the UI thread; everything camera runs on the Camera2 handler thread.
 */
class WideSpin(
    private val context: Context,
    private val view: TextureView,
    private val listener: Listener,
    private val rotationAt: (Long) -> FloatArray?,
) {
    /**
     * Callbacks arrive on the camera handler thread. Only the "no back camera" error from open()
     * runs on the caller's thread.
     */
    interface Listener {
        /** The session is up: here is the pinhole of the upright stills. */
        fun onSpinReady(lens: Lens)

        /** A still was refused or dropped; its tag gets no frame. */
        fun onSpinMissed(tag: Int)
        fun onSpinLocked()

        /** One captured frame: jpeg is already UPRIGHT. */
        fun onSpinFrame(frame: Frame)
        fun onSpinError(why: String)
    }

    /** One captured still with its tag, size, capture metadata and rotation. */
    class Frame(
        val tag: Int,
        val jpeg: ByteArray,
        val width: Int,
        val height: Int,
        val sensorTimestampNs: Long,
        val physicalId: String?,
        val iso: Int,
        val exposureNs: Long,
        val rotation: FloatArray?,
        val aeWaitMs: Int = 0,
        val aeSettled: Boolean = true,
    )

    /**
     * Sizes are those of the upright still, and the intrinsics are in its pixels.
     */
    class Lens(
        val cameraId: String,
        val zoom: Float,
        val width: Int,
        val height: Int,
        val fx: Float,
        val fy: Float,
        val cx: Float,
        val cy: Float,
        /** The distortion coefficients as Camera2 reports them; null when none are reported. */
        val distortion: FloatArray?,
        /** True when the zoom ratio is below 1x. */
        val wide: Boolean,
    ) {
        /** Vertical field of view, in degrees. */
        val verticalDeg: Float
            get() = Math.toDegrees(2.0 * atan((height / 2.0) / fy)).toFloat()

        /**
         * Example: width 1440 and fx 864 give 2 * atan(720 / 864), about 79.6 degrees.
         */
        val horizontalDeg: Float
            get() = Math.toDegrees(2.0 * atan((width / 2.0) / fx)).toFloat()
    }

    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var preview: CaptureRequest.Builder? = null
    private var reader: ImageReader? = null
    private var previewSurface: Surface? = null
    private var zoom: Float = 1f
    private var lens: Lens? = null
    /**
     * Keyed by sensor timestamp. Pairing works only because a JPEG image's timestamp equals the
     * SENSOR_TIMESTAMP of its capture result.
     */
    private val pending = HashMap<Long, Triple<Int, TotalCaptureResult, FloatArray?>>()

    /** The next still's AE wait goes down with its frame in the hand-off. */
    private val waits = HashMap<Int, Pair<Int, Boolean>>()
    private val images = HashMap<Long, ByteArray>()

    /**
     * Written on the caller's thread and read on the camera thread.
     */
    @Volatile private var closed = false
    @Volatile private var aeState: Int? = null
    private var openedNs = 0L
    /**
     * Only touched on the camera thread.
     */
    private var locked = false

    // Tracks the AE state; once the preview has settled, locks white balance and reports it.
    private val settleWatch = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(s: CameraCaptureSession, r: CaptureRequest, result: TotalCaptureResult) {
            // Results still in flight after close() are ignored.
            if (closed) return
            val state = result.get(CaptureResult.CONTROL_AE_STATE)
            aeState = state
            if (!locked) {
                val held = System.nanoTime() - openedNs
                val converged = state == CameraMetadata.CONTROL_AE_STATE_CONVERGED ||
                    state == CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED
                // Example: converged at 400 ms locks at 600 ms; never converged locks at 2 s.
                if (held >= SETTLE_MIN_NS &&
                    (converged || held >= SETTLE_MAX_NS)
                ) {
                    // This must be set before settings() runs so that the rebuilt request carries
                    // AWB_LOCK = true.
                    locked = true
                    preview?.let {
                        settings(it)
                        try {
                            // The same callback is kept on the new repeating request so that
                            // aeState goes on updating for capture().
                            s.setRepeatingRequest(it.build(), this, handler)
                        } catch (e: Exception) {
                            listener.onSpinError("preview failed: ${e.message}")
                            return
                        }
                        listener.onSpinLocked()
                    }
                }
            }
        }
    }

    fun open() {
        val t = HandlerThread("WideSpin").also { it.start() }
        thread = t
        val h = Handler(t.looper).also { handler = it }

        val chosen = pick()
        if (chosen == null) {
            listener.onSpinError("no back camera")
            return
        }
        val (id, zoomRatio) = chosen
        zoom = zoomRatio
        val chars = manager.getCameraCharacteristics(id)
        // The still size is chosen before the lens, since the pinhole is scaled to it.
        val still = stillSize(chars)
        val previewSz = previewSize(chars)
        val l = lensFor(id, chars, still, zoom)
        lens = l

        // At most 4 JPEGs can be held at once; each image is closed right after its bytes are
        // copied.
        val r = ImageReader.newInstance(still.width, still.height, ImageFormat.JPEG, 4)
        reader = r
        r.setOnImageAvailableListener({ ir ->
            val image = ir.acquireNextImage() ?: return@setOnImageAvailableListener
            try {
                val buf = image.planes[0].buffer
                // The bytes are copied because the buffer belongs to the image and is invalid once
                // the image is closed.
                val bytes = ByteArray(buf.remaining())
                buf.get(bytes)
                // Image and capture result may arrive in either order; deliver()
                // hands the frame on once both are in.
                images[image.timestamp] = bytes
                deliver(image.timestamp)
            } finally {
                image.close()
            }
        }, h)

        // Opening is retried rather than failed outright (see tryOpen).
        h.post { tryOpen(id, previewSz, r, h, 0) }
    }

    private fun tryOpen(id: String, previewSz: Size, r: ImageReader, h: Handler, attempt: Int) {
        if (closed) return
        val retry = { reason: String ->
            if (attempt + 1 < OPEN_TRIES) {
                h.postDelayed({ tryOpen(id, previewSz, r, h, attempt + 1) }, OPEN_RETRY_MS)
            } else {
                listener.onSpinError("camera would not open after $OPEN_TRIES tries: $reason")
            }
        }
        try {
            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(d: CameraDevice) {
                    // If close() ran while the camera was opening, the device is released at once.
                    if (closed) { d.close(); return }
                    device = d
                    startSession(d, previewSz, r)
                }
                override fun onDisconnected(d: CameraDevice) {
                    d.close(); device = null
                    if (!closed) listener.onSpinError("camera disconnected")
                }
                override fun onError(d: CameraDevice, error: Int) {
                    d.close(); device = null
                    if (closed) return
                    // A camera still in use is treated as transient and retried;
                    // any other error is reported.
                    if (error == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE ||
                        error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE) {
                        retry("in use ($error)")
                        return
                    }
                    listener.onSpinError("camera error $error")
                }
            }, h)
        } catch (e: Exception) {
            // A throwing openCamera is retried like an in-use camera.
            retry(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun startSession(d: CameraDevice, previewSz: Size, r: ImageReader) {
        // If the TextureView has no surface yet, the session fails instead of waiting.
        val surfaceTexture = view.surfaceTexture ?: run {
            listener.onSpinError("no preview surface"); return
        }
        // The size must be set before the Surface is created, so that the preview stream matches
        // previewSz.
        surfaceTexture.setDefaultBufferSize(previewSz.width, previewSz.height)
        val pSurface = Surface(surfaceTexture).also { previewSurface = it }

        d.createCaptureSession(listOf(pSurface, r.surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                if (closed) { s.close(); return }
                session = s
                val builder = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                    addTarget(pSurface)
                    settings(this)
                }
                preview = builder
                // The settle timer counts from when the preview starts, not from when the camera
                // opens.
                openedNs = System.nanoTime()
                try {
                    s.setRepeatingRequest(builder.build(), settleWatch, handler)
                } catch (e: Exception) {
                    listener.onSpinError("preview failed: ${e.message}"); return
                }
                lens?.let { listener.onSpinReady(it) }
            }
            override fun onConfigureFailed(s: CameraCaptureSession) {
                listener.onSpinError("camera session refused")
            }
        }, handler)
    }

    private fun settings(b: CaptureRequest.Builder) {
        // Zoom ratio is only settable from API 30. Below that, pick() leaves zoom at 1.
        if (Build.VERSION.SDK_INT >= 30) b.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom)
        b.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
        b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
        b.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
        b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        // Exposure is never locked; white balance locks once the preview has settled.
        b.set(CaptureRequest.CONTROL_AE_LOCK, false)
        b.set(CaptureRequest.CONTROL_AWB_LOCK, locked)
    }

    /** True when the last reported AE state is converged, flash-required or locked. */
    private fun exposureSettled(): Boolean {
        val state = aeState
        return state == CameraMetadata.CONTROL_AE_STATE_CONVERGED ||
            state == CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED ||
            state == CameraMetadata.CONTROL_AE_STATE_LOCKED
    }

    /**
     * Waits for exposure to settle, polling every AE_POLL_MS for at most
     * AE_WAIT_MAX_NS, then shoots. The wait and whether exposure settled are
     * recorded with the tag.
     */
    fun capture(tag: Int) {
        val h = handler ?: return
        // Taken on the caller's thread, so the recorded wait also includes the time spent in the
        // handler queue.
        val queuedNs = System.nanoTime()
        h.post(object : Runnable {
            override fun run() {
                if (closed) return
                val waitedNs = System.nanoTime() - queuedNs
                val settled = exposureSettled()
                // After AE_WAIT_MAX_NS the still is shot anyway, and aeSettled is recorded as
                // false.
                if (settled || waitedNs >= AE_WAIT_MAX_NS) {
                    // Nanoseconds are stored as whole milliseconds; for example, 700_000_000 ns
                    // becomes 700.
                    waits[tag] = Pair((waitedNs / 1_000_000L).toInt(), settled)
                    shoot(tag, h)
                } else {
                    // The same runnable is reposted until exposure settles or the cap is reached,
                    // which is at most about 35 polls at 20 ms.
                    h.postDelayed(this, AE_POLL_MS)
                }
            }
        })
    }

    /**
     * Before the session is up no still is taken, and the tag gets no callback.
     */
    private fun shoot(tag: Int, h: Handler) {
        val d = device ?: return
        val s = session ?: return
        val r = reader ?: return
        try {
            val builder = d.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(r.surface)
                // The preview surface keeps receiving frames during the still.
                previewSurface?.let { addTarget(it) }
                settings(this)
                set(CaptureRequest.JPEG_ORIENTATION, 90)
                set(CaptureRequest.JPEG_QUALITY, JPEG_QUALITY)
            }
            s.capture(builder.build(), object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(cs: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                    // The timestamp is the key that pairs this result with its JPEG.
                    val ts = result.get(CaptureResult.SENSOR_TIMESTAMP) ?: return
                    // Device rotation is sampled at the sensor timestamp, not at delivery time.
                    val rot = rotationAt(ts)
                    pending[ts] = Triple(tag, result, rot)
                    deliver(ts)
                }
                override fun onCaptureFailed(
                    cs: CameraCaptureSession,
                    request: CaptureRequest,
                    failure: CaptureFailure
                ) {
                    listener.onSpinMissed(tag)
                }
            }, h)
        } catch (e: Exception) {
            // A request that cannot be built or sent is reported as an error, not as a miss.
            listener.onSpinError("still failed: ${e.message}")
        }
    }

    private fun deliver(ts: Long) {
        val bytes = images[ts] ?: return
        val (tag, result, rot) = pending[ts] ?: return
        // Both entries are removed before decoding, so each timestamp yields at most one frame.
        images.remove(ts); pending.remove(ts)

        val (upright, w, h) = upright(bytes)
        // This is null when the camera does not report an active physical camera.
        val physical = result.get(CaptureResult.LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID)
        // A tag with no recorded wait is reported as 0 ms and settled.
        val wait = waits.remove(tag) ?: Pair(0, true)
        listener.onSpinFrame(
            Frame(
                tag, upright, w, h, ts, physical,
                result.get(CaptureResult.SENSOR_SENSITIVITY) ?: 0,
                result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: 0L,
                rot,
                aeWaitMs = wait.first,
                aeSettled = wait.second,
            )
        )
    }

    // ---------------- picking the streams ----------------

    private fun pick(): Pair<String, Float>? {
        // Ties keep the first camera listed.
        var best: Pair<String, Float>? = null
        for (id in manager.cameraIdList) {
            val chars = manager.getCameraCharacteristics(id)
            if (chars.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK) continue

            var z = 1f
            if (Build.VERSION.SDK_INT >= 30) {
                // A lower bound below 1 means the logical camera can reach a wider physical lens.
                chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.lower?.let { z = it }
            }
            // The back camera with the lowest zoom floor wins; ties keep the first.
            if (best == null || z < best.second) best = id to z
        }
        return best
    }

    private fun stillSize(chars: CameraCharacteristics): Size {
        val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?: return Size(1920, 1440)
        return map.getOutputSizes(ImageFormat.JPEG).orEmpty()
            // The widest 4:3 size within the cap.
            .filter { abs(it.width * 3 - it.height * 4) <= 4 && it.width <= STILL_MAX }
            .maxByOrNull { it.width }
            ?: Size(1920, 1440)
    }

    private fun previewSize(chars: CameraCharacteristics): Size {
        val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?: return Size(1440, 1080)
        // Preview sizes are those offered for a SurfaceTexture output, filtered the same 4:3 way.
        return map.getOutputSizes(SurfaceTexture::class.java).orEmpty()
            .filter { abs(it.width * 3 - it.height * 4) <= 4 && it.width <= PREVIEW_MAX }
            .maxByOrNull { it.width }
            ?: Size(1440, 1080)
    }

    /**
     * Pinhole of the chosen camera in active-array pixels - from the intrinsic
     * calibration when reported, else estimated - mapped onto the upright still.
     */
    private fun lensFor(id: String, chars: CameraCharacteristics, still: Size, zoom: Float): Lens {
        val active = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        val aw = (active?.width() ?: still.width).toFloat()
        val ah = (active?.height() ?: still.height).toFloat()

        val fx: Float; val fy: Float; val cx: Float; val cy: Float
        val pre = chars.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION)
        // A calibration reported as zeros is treated as missing.
        if (pre != null && pre[0] > 0 && pre[1] > 0) {
            fx = pre[0]; fy = pre[1]; cx = pre[2]; cy = pre[3]
        } else {
            // Not reported, or reported as zeros: estimate from the first focal length
            // (4 mm when unknown) and the physical sensor size, else 75 % of the
            // active width; principal point at the centre.
            val fl = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull() ?: 4f
            val physical = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
            // Focal length in active-array pixels. Example: 4 mm on a 6.4 mm wide sensor with aw =
            // 4000 gives 2500 px.
            fx = if (physical != null) fl / physical.width * aw else aw * 0.75f
            // Without a physical sensor size, square pixels are assumed.
            fy = if (physical != null) fl / physical.height * ah else fx
            cx = aw / 2f
            cy = ah / 2f
        }

        return uprightLens(id, fx, fy, cx, cy, aw, ah, still.width, still.height, zoom, physicalDistortion(chars, zoom))
    }

    /**
     * The camera's own distortion at 1x and above; below 1x, the distortion of the
     * physical camera with the shortest focal length (null when none qualifies).
     */
    private fun physicalDistortion(chars: CameraCharacteristics, zoom: Float): FloatArray? {
        // At 1x and above, the logical camera's own distortion is used.
        if (zoom >= 1f) {
            return chars.get(CameraCharacteristics.LENS_DISTORTION)
        }
        var distortion: FloatArray? = null
        var shortest = Float.MAX_VALUE
        for (pid in chars.physicalCameraIds) {
            val phys = try { manager.getCameraCharacteristics(pid) } catch (e: Exception) { continue }
            // Each physical camera is ranked by its shortest focal length; cameras that fail to
            // load or report none are skipped.
            val fl = phys.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.minOrNull() ?: continue
            if (fl < shortest) {
                distortion = phys.get(CameraCharacteristics.LENS_DISTORTION)
                shortest = fl
            }
        }
        return distortion
    }

    /**
     * Turns the JPEG upright by its EXIF orientation - or by 90 degrees when it has
     * no rotation tag but comes out landscape - and re-encodes it.
     */
    private fun upright(bytes: ByteArray): Triple<ByteArray, Int, Int> {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)

        val orientation = try {
            ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> when {
                // No rotation tag but a landscape still means the pixels were not turned, so they
                // are turned here. A still that is already portrait is left as it is.
                bounds.outWidth > bounds.outHeight -> 90f
                else -> 0f
            }
        }
        // Unrotated stills keep their original bytes with no re-encode.
        if (degrees == 0f) return Triple(bytes, bounds.outWidth, bounds.outHeight)

        // If decoding fails, the unrotated bytes are returned.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: return Triple(bytes, bounds.outWidth, bounds.outHeight)
        val rotated = Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true
        )
        bitmap.recycle()
        val out = ByteArrayOutputStream()
        // JPEG_QUALITY is a Byte because the capture request key takes a Byte; compress takes an
        // Int.
        rotated.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY.toInt(), out)
        val wh = rotated.width to rotated.height
        rotated.recycle()
        return Triple(out.toByteArray(), wh.first, wh.second)
    }

    fun close() {
        if (closed) return
        // Set first so that every pending callback and poll bails out.
        closed = true
        val h = handler
        val done = CountDownLatch(1)
        val work = Runnable {
            try { session?.stopRepeating() } catch (_: Exception) {}
            try { session?.close() } catch (_: Exception) {}
            session = null
            try { device?.close() } catch (_: Exception) {}
            device = null
            try { reader?.close() } catch (_: Exception) {}
            reader = null
            previewSurface?.release(); previewSurface = null
            done.countDown()
        }
        // Teardown runs on the camera thread. If open() never created one, it runs inline.
        if (h != null) h.post(work) else work.run()
        try {
            // This waits at most 2 s; the thread is quit even if teardown has not finished.
            done.await(2, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {}
        // quitSafely lets messages already queued run before the looper stops.
        thread?.quitSafely()
        thread = null
        handler = null
    }

    companion object {
        /** Longest a still waits for exposure to settle. */
        const val AE_WAIT_MAX_NS = 700_000_000L
        /**
         * Interval between AE checks while a still waits.
         */
        const val AE_POLL_MS = 20L
        /** Delay between camera open attempts, and how many attempts are made. */
        const val OPEN_RETRY_MS = 300L
        const val OPEN_TRIES = 5

        // White balance locks no sooner than SETTLE_MIN_NS after the preview starts,
        // once AE has converged, or at SETTLE_MAX_NS regardless.
        const val SETTLE_MIN_NS = 600_000_000L
        const val SETTLE_MAX_NS = 2_000_000_000L

        const val JPEG_QUALITY: Byte = 90
        // Widest still and preview sizes accepted.
        const val STILL_MAX = 1920
        const val PREVIEW_MAX = 1440

        /**
         * The pinhole of the upright (rotated 90 degrees) still: axes swap, focal
         * lengths and principal point scale from the active array to the still,
         * focal lengths scale with the zoom, and the principal point is mirrored
         * across the still's height.
         */
        fun uprightLens(
            id: String, fx: Float, fy: Float, cx: Float, cy: Float,
            activeW: Float, activeH: Float, stillW: Int, stillH: Int,
            zoom: Float, distortion: FloatArray?,
        ): Lens {
            val sx = stillW / activeW
            val sy = stillH / activeH
            // The principal point is zoomed about the centre of the active array.
            val zcx = (cx - activeW / 2f) * zoom + activeW / 2f
            val zcy = (cy - activeH / 2f) * zoom + activeH / 2f
            // Axes swap for the 90 degree turn. Example: active 4000x3000, still 1920x1440 (sx =
            // sy = 0.48), fx = fy = 3000, cx = 2000, cy = 1500, zoom 0.6 give a 1440x1920 lens
            // with fx = fy = 3000 * 0.6 * 0.48 = 864, cx = 1440 - 720 = 720 and cy = 960.
            return Lens(id, zoom, stillH, stillW, fy * zoom * sy, fx * zoom * sx, stillH - zcy * sy, zcx * sx, distortion, zoom < 1f)
        }
    }
}
