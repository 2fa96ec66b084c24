package com.solnovo.arcapture

import android.graphics.Bitmap
import android.graphics.Matrix
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Spot collector: holds up to [STRIDE] frames per spot, numbered from [FIRST_N] and below
 * [LAST_N], writes their JPEGs on its own single thread, and hands out the session's shots.
 *
 * [offer] takes raw pixels, bakes the orientation and rotation in and compresses them;
 * [offerJpeg] takes a ready JPEG and writes it unchanged. Both keep a copy of the pose.
 * [offer] hands the pixel buffer back through its [release] callback once the pixels are
 * copied, or immediately when the frame is refused.
 *
 * [frames] and [spotCount] are guarded by the frames monitor; file writes and deletes run on
 * the writer thread.
 */
class Spots(private val dir: File) {

    class Frame(
        val spot: Int,
        val n: Int,
        val tNs: Long,
        val epoch: Int,
        val raw: FloatArray,
        val file: File,
        val camera: WalkPlan.Camera,
        val iso: Int = 0,
        val exposureNs: Long = 0L,
    )

    private val frames = ArrayList<Frame>()
    /**
     * Read without the lock; writes happen only under the frames monitor.
     */
    @Volatile var spotCount = 0
        private set
    private val pending = AtomicInteger()
    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, JPEG_WRITER) }

    init {
        // Clear out whatever a previous capture left on disk, on the writer thread so
        // construction never blocks.
        executor.execute { dir.listFiles()?.forEach { it.delete() } }
    }

    /** Open a new spot and return its id (1, 2, …). */
    fun begin(): Int = synchronized(frames) {
        spotCount++
        spotCount
    }

    /** Frames currently held for [spot]. */
    fun count(spot: Int): Int = synchronized(frames) { frames.count { it.spot == spot } }

    /**
     * Offer one frame of raw ARGB pixels for [spot]; true when it got a slot. The orientation
     * is derived from [axes]; on a swap the camera dims and [lens] values are transposed. The
     * JPEG is written on the writer thread, which releases [pixels] through [release] once
     * they are copied.
     */
    fun offer(
        spot: Int,
        pixels: ByteBuffer,
        w: Int,
        h: Int,
        axes: FloatArray,
        rotationDeg: Int,
        lens: FloatArray,
        pose: FloatArray,
        tNs: Long,
        epoch: Int,
        release: (ByteBuffer) -> Unit,
    ): Boolean {
        val k = count(spot)
        // E.g. spot 3, frame 5 is 2·32 + 500 + 5 = 569. Spot 13 starts at 884, so it holds only 16
        // frames, and spot 14 starts at 916 and is always refused.
        val slot = (spot - 1) * STRIDE + FIRST_N + k
        if (k >= STRIDE || slot >= LAST_N) {
            // A refused frame still returns its buffer, so the caller never loses it.
            release(pixels)
            return false
        }
        val orientation = orientation(axes)
        // On a swap, width/height and each lens pair (0↔1, 2↔3) trade places to match the
        // transposed image; a flip mirrors the centre across the side it flips.
        val rest = if (orientation.swap) WalkPlan.Camera.upright(
            h, w, lens[1], lens[0], if (orientation.flipX) h - lens[3] else lens[3],
            if (orientation.flipY) w - lens[2] else lens[2], rotationDeg)
        else WalkPlan.Camera.upright(w, h, lens[0], lens[1], if (orientation.flipX) w - lens[2] else lens[2],
            if (orientation.flipY) h - lens[3] else lens[3], rotationDeg)
        // The name uses the per-spot index k, not the global number.
        val file = File(dir, "spot_${spot}_${k}.jpg")
        // Own the pose copy, the camera model and the file name; the file write runs on
        // the JPEG thread.
        synchronized(frames) {
            // The pose is copied so the caller may reuse its array.
            frames.add(Frame(spot, slot, tNs, epoch, pose.copyOf(), file, rest))
        }
        pending.incrementAndGet()
        executor.execute {
            try {
                writeJpeg(pixels, w, h, orientation, rotationDeg, file, release)
            } catch (e: Exception) {
                CaptureLog.e("Spots", "spot $spot frame $k: JPEG failed", e)
                // Remove any half-written temp file so only complete JPEGs stay in the directory.
                File("${file.path}.part").delete()
            } finally {
                pending.decrementAndGet()
            }
        }
        return true
    }

    /**
     * [offer] for frames that arrive as a ready JPEG, written unchanged. [iso]/[exposureNs]
     * are stored with the frame, 0 when not given.
     */
    fun offerJpeg(
        spot: Int,
        jpeg: ByteArray,
        camera: WalkPlan.Camera,
        pose: FloatArray,
        tNs: Long,
        epoch: Int,
        iso: Int = 0,
        exposureNs: Long = 0L,
    ): Boolean {
        val k = count(spot)
        val slot = (spot - 1) * STRIDE + FIRST_N + k
        if (k >= STRIDE || slot >= LAST_N) return false
        val file = File(dir, "spot_${spot}_${k}.jpg")
        synchronized(frames) {
            frames.add(Frame(spot, slot, tNs, epoch, pose.copyOf(), file, camera, iso, exposureNs))
        }
        pending.incrementAndGet()
        executor.execute {
            try {
                file.parentFile?.mkdirs()
                val part = File("${file.path}.part")
                // Writing to .part and renaming means a file under the final name is always
                // complete.
                part.outputStream().use { it.write(jpeg) }
                check(part.renameTo(file)) { "could not rename ${part.name}" }
            } catch (e: Exception) {
                CaptureLog.e("Spots", "spot $spot frame $k: writing the still failed", e)
                File("${file.path}.part").delete()
            } finally {
                pending.decrementAndGet()
            }
        }
        return true
    }

    /**
     * Delete [spot]'s files and forget its frames. The frames come off the list eagerly; the
     * file delete queues behind pending writes, so the writer never sees a name vanish
     * mid-rename.
     */
    fun drop(spot: Int) {
        // Filtering and removal happen under one lock, so no frame is added between them.
        val doomed = synchronized(frames) { frames.filter { it.spot == spot }.also { frames -= it } }
        // Queued on the writer thread, the delete runs after every write already queued for this
        // spot.
        executor.execute { doomed.forEach { it.file.delete() } }
    }

    /**
     * Snapshot of all frames as shots. Pose arrays are copied and timestamps are given in
     * seconds since [captureStartNs].
     */
    fun shots(captureStartNs: Long): List<WalkPlan.Shot> = synchronized(frames) {
        // E.g. a frame 2.5e9 ns after captureStartNs gets t = 2.5 s.
        frames.map { frame ->
            WalkPlan.Shot(frame.n, (frame.tNs - captureStartNs) / 1e9f, frame.epoch,
                frame.raw.copyOf(), frame.file, frame.camera, frame.spot, frame.iso, frame.exposureNs)
        }
    }

    fun clear() {
        // Resetting the count makes the next begin() return 1 again.
        synchronized(frames) { frames.clear(); spotCount = 0 }
        executor.execute { dir.listFiles()?.forEach { it.delete() } }
    }

    /**
     * Block until every queued writer task has finished (the barrier task runs after them
     * on the single writer thread), for at most 30 s. Returns false on timeout.
     */
    fun awaitPending(): Boolean = try {
        // The single thread runs tasks in order, so this empty task finishes only after all
        // earlier ones. Timeout and interruption both give false.
        executor.submit {}.get(30, TimeUnit.SECONDS)
        true
    } catch (e: Exception) {
        CaptureLog.w("Spots", "spot JPEGs still pending after 30 s", e)
        false
    }

    class Orientation(val swap: Boolean, val flipX: Boolean, val flipY: Boolean)

    companion object {
        private const val TAG = "Spots"
        private const val JPEG_WRITER = "spot-jpeg"
        // Frame k of spot s is numbered (s − 1) × STRIDE + FIRST_N + k; a spot takes at most
        // STRIDE frames and numbers stay below LAST_N.
        const val FIRST_N = 500; const val LAST_N = SideStills.FIRST_N; const val STRIDE = 32
        private const val JPEG_QUALITY = 85

        /**
         * Transpose and flips from three image points in [axes]: (x0, y0), (x1, y1), (x2, y2).
         * A swap is chosen when the first axis runs mostly vertically; flips follow the
         * deltas' signs.
         */
        fun orientation(axes: FloatArray): Orientation {
            // E.g. points (0,0), (0,10), (5,0): dy = 10 beats dx = 0, so a swap with neither flip.
            val dx = axes[2] - axes[0]
            val dy = axes[3] - axes[1]
            val dxy = axes[4] - axes[0]
            val dyx = axes[5] - axes[1]
            return if (dy.let { Math.abs(it) > Math.abs(dx) })
                Orientation(true, dxy < 0f, dy < 0f)
            else Orientation(false, dx < 0f, dyx < 0f)
        }

        fun writeJpeg(
            pixels: ByteBuffer,
            w: Int,
            h: Int,
            turn: Orientation,
            rotationDeg: Int,
            file: File,
            release: (ByteBuffer) -> Unit,
        ) {
            file.parentFile?.mkdirs()
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            try {
                // Rewind so the copy starts at byte 0 even if the buffer was read before.
                pixels.rewind()
                bitmap.copyPixelsFromBuffer(pixels)
            } finally {
                // The pixels are copied; hand the buffer back to its owner.
                release(pixels)
            }
            // Bake the orientation + rotation into the bytes: FLIP before ROTATE.
            val upright = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrixFor(turn, rotationDeg), true)
            val part = File("${file.path}.part")
            try {
                part.outputStream().use {
                    upright.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
                }
            } finally {
                // Guards against recycling twice should the same instance come back.
                if (upright !== bitmap) upright.recycle()
                bitmap.recycle()
            }
            check(part.renameTo(file)) { "could not rename ${part.name}" }
        }

        /**
         * The writer matrix for [turn]: transpose, then flips, then the rotation by
         * [rotationDeg], all about the origin.
         */
        fun matrixFor(turn: Orientation, rotationDeg: Int): Matrix {
            val m = Matrix()
            // swap = transpose: (x, y) -> (y, x) as a mat3 over row-major homogeneous coords.
            if (turn.swap) {
                // setValues replaces the whole matrix, so it must come before the post- calls. The
                // rows are [a b tx; c d ty; 0 0 1].
                m.setValues(floatArrayOf(0f, 1f, 0f, 1f, 0f, 0f, 0f, 0f, 1f))
            }
            if (turn.flipX || turn.flipY) {
                // Post-applied, so the flips act on the already transposed axes.
                m.postScale(if (turn.flipX) -1f else 1f,
                            if (turn.flipY) -1f else 1f)
            }
            // Multiples of 360, including 0 and −360, add no rotation.
            if (rotationDeg % 360 != 0) m.postRotate(rotationDeg.toFloat())
            return m
        }
    }
}
