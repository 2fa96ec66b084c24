package com.solnovo.arcapture

import java.io.BufferedOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A thread-safe, capped buffer of points stored as flat XYZ floats. Points are only
 * appended; the backing array doubles as needed up to [maxPoints].
 */
class PointCloudAccumulator(private val maxPoints: Int = 3_000_000) {

    private var data = FloatArray(64 * 1024 * 3)
    private var count = 0          // points, not floats

    /** Current number of points. */
    val size: Int get() = synchronized(this) { count }

    fun isFull(): Boolean = synchronized(this) { count >= maxPoints }

    /** Drops all points; the allocated capacity is kept. */
    fun clear() {
        // Old floats stay in the array but lie past count, so snapshot never returns them.
        synchronized(this) { count = 0 }
    }

    /** Appends up to the cap; returns how many were taken. */
    fun addAll(points: FloatArray, n: Int): Int = synchronized(this) {
        // Never more than the remaining room; a zero or negative n takes nothing. [points] must
        // hold at least take * 3 floats.
        val take = minOf(n, maxPoints - count)
        if (take <= 0) return@synchronized 0
        val need = (count + take) * 3
        if (need > data.size) {
            var cap = data.size
            while (cap < need) cap *= 2
            // Doubling from the current size, clamped to the cap; the clamp still covers need,
            // since take never exceeds the room left.
            data = data.copyOf(minOf(cap, maxPoints * 3))
        }
        System.arraycopy(points, 0, data, count * 3, take * 3)
        count += take
        take
    }

    /** A flat XYZ copy of all points so far. */
    fun snapshot(): FloatArray = synchronized(this) { data.copyOf(count * 3) }

    companion object {
        /**
         * Writes a binary little-endian PLY: one ASCII header, then the vertices in bulk
         * chunks of 16384. When both [epoch] and [paused] are given, each vertex also
         * carries those two bytes.
         */
        fun writePly(out: OutputStream, points: FloatArray,
                     comments: List<String>, epoch: ByteArray? = null,
                     paused: ByteArray? = null) {
            // Trailing floats that do not make a whole point are not written.
            val n = points.size / 3
            // A single flag array without the other is ignored.
            val flagged = epoch != null && paused != null
            val header = buildString {
                append("ply\n").append("format binary_little_endian 1.0\n")
                // A newline inside a comment would end the header line early.
                for (c in comments) append("comment ").append(c.replace('\n', ' ')).append('\n')
                append("element vertex ").append(n).append('\n')
                append("property float x\n").append("property float y\n").append("property float z\n")
                if (flagged) append("property uchar epoch\n").append("property uchar paused\n")
                append("end_header\n")
            }.toByteArray(Charsets.US_ASCII)

            val stream = out.buffered(64 * 1024)
            stream.write(header)
            // Three 4-byte floats, plus the two flag bytes per vertex.
            val per = if (flagged) 14 else 12
            val buf = ByteBuffer.allocate(per * 16384).order(ByteOrder.LITTLE_ENDIAN)
            var i = 0
            while (i < n) {
                buf.clear()
                val end = minOf(n, i + 16384)
                for (j in i until end) {
                    buf.putFloat(points[j * 3]); buf.putFloat(points[j * 3 + 1]); buf.putFloat(points[j * 3 + 2])
                    // Both flag arrays must hold at least n entries.
                    if (flagged) { buf.put(epoch!![j]); buf.put(paused!![j]) }
                }
                stream.write(buf.array(), 0, buf.position())
                i = end
            }
            // Flushed but not closed; closing [out] is left to the caller.
            stream.flush()
        }
    }

}
