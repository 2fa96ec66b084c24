package com.solnovo.arcapture

import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The side-photo capturer for House and Shed: high-res stills kept with
 * their pose and camera, numbered per side and written as JPEGs on a
 * background thread. The directory is emptied when the capturer starts and
 * on [clear].
 */
class SideStills(private val dir: File) {

    /**
     * side is zero-based; file names and logs show side + 1. number counts from 1 per side, and n
     * is the frame slot.
     */
    class Still(
        val side: Int,
        val number: Int,
        val n: Int,
        val tNs: Long,
        val tS: Float,
        val epoch: Int,
        val raw: FloatArray,
        val file: File,
        val camera: WalkPlan.Camera
    ) {
        /**
         * raw is copied, so the shot can't alter the kept pose.
         */
        fun shot(): WalkPlan.Shot = WalkPlan.Shot(n, tS, epoch, raw.copyOf(), file, camera)
    }

    companion object {
        private const val TAG = "SideStills"

        /** Frame numbers given to side stills: [FIRST_N, LAST_N), one per
         *  still, so at most LAST_N − FIRST_N are kept until [clear]. */
        const val FIRST_N = 900
        const val LAST_N = 1000
    }

    private val stills = ArrayList<Still>()
    private var taken = 0
    /**
     * A single thread runs wipes, writes and deletes in submission order. The startup wipe
     * therefore runs before any JPEG is written.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "side-jpeg") }
    private val pending = AtomicInteger()

    init {
        executor.execute {
            val left = dir.listFiles()
            left?.forEach { it.delete() }
        }
    }

    fun all(): List<Still> = synchronized(stills) { stills.toList() }
    fun count(side: Int): Int = synchronized(stills) { stills.count { it.side == side } }

    fun offer(side: Int, pixels: ByteBuffer, w: Int, h: Int, axes: FloatArray, rotationDeg: Int,
              lens: FloatArray, pose: FloatArray, tNs: Long, tS: Float, epoch: Int,
              release: (ByteBuffer) -> Unit): Still? {
        val kept = synchronized(stills) {
            // Slots come from taken, not the list size, so dropSide frees none until clear.
            val slot = FIRST_N + taken
            if (slot >= LAST_N) return@synchronized null
            taken++
            val orientation = Spots.orientation(axes)
            // When the orientation swaps axes, width and height are swapped, and so is each pair
            // of lens values; a flip mirrors the centre across the side it flips.
            val camera = if (orientation.swap) {
                WalkPlan.Camera.upright(h, w, lens[1], lens[0], if (orientation.flipX) h - lens[3] else lens[3],
                    if (orientation.flipY) w - lens[2] else lens[2], rotationDeg)
            } else {
                WalkPlan.Camera.upright(w, h, lens[0], lens[1], if (orientation.flipX) w - lens[2] else lens[2],
                    if (orientation.flipY) h - lens[3] else lens[3], rotationDeg)
            }
            // A re-entrant lock. After dropSide, numbering restarts at 1, and the queued deletes
            // run before any new writes to the same names.
            val number = count(side) + 1
            val still = Still(side, number, slot, tNs, tS, epoch, pose.copyOf(),
                File(dir, "side_${side + 1}_photo_$number.jpg"), camera)
            stills.add(still)
            still
        }
        if (kept == null) {
            // A refused still still hands its buffer back.
            release(pixels)
            return null
        }
        val orientation = Spots.orientation(axes)
        pending.incrementAndGet()
        executor.execute {
            try {
                Spots.writeJpeg(pixels, w, h, orientation, rotationDeg, kept.file, release)
            } catch (e: Exception) {
                CaptureLog.e(TAG, "side ${side + 1} photo ${kept.number}: JPEG failed", e)
                // Removes the partial .part sibling of the target file.
                File(kept.file.path + ".part").delete()
            } finally {
                pending.decrementAndGet()
            }
        }
        return kept
    }

    /** Forgets a side's stills and deletes their files. */
    fun dropSide(side: Int) {
        val dropped: List<Still>
        synchronized(stills) {
            dropped = stills.filter { it.side == side }
            stills.removeAll(dropped.toSet())
        }
        // Runs after any write of these files already queued, so the files are deleted once
        // written.
        executor.execute { dropped.forEach { it.file.delete() } }
    }

    fun clear() {
        synchronized(stills) {
            stills.clear()
            taken = 0
        }
        // Queued behind pending writes, so it wipes their output too.
        executor.execute {
            val left = dir.listFiles()
            left?.forEach { it.delete() }
        }
    }

    fun awaitPending(): Boolean = try {
        // An empty task finishing proves every earlier task has run. A timeout, interruption or
        // failure returns false.
        executor.submit(Runnable {}).get(30, TimeUnit.SECONDS)
        true
    } catch (e: Exception) {
        CaptureLog.w(TAG, "side photo JPEGs still pending after 30 s", e)
        false
    }
}
