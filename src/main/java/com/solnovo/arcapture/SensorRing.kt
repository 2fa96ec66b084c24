package com.solnovo.arcapture

import kotlin.math.abs

/**
 * Recent sensor samples, dropped once older than [keepNs] behind the newest
 * or when more than [maxSize] are held.
 */
class SensorRing(
    private val keepNs: Long = KEEP_NS,
    private val maxSize: Int = MAX_SIZE,
) {
    class Sample(val tNs: Long, val atNs: Long, val m: FloatArray)

    private val samples = ArrayDeque<Sample>()

    @Synchronized
    fun add(tNs: Long, atNs: Long, m: FloatArray) {
        samples.addLast(Sample(tNs, atNs, m))
        /**
         * Age is measured against the sample just added, and only from the front, so eviction
         * assumes samples arrive in tNs order.
         */
        while (samples.size > maxSize || (samples.isNotEmpty() && samples.first().tNs < tNs - keepNs)) {
            samples.removeFirst()
        }
    }

    /** The sample closest in time to [tNs], or null when none is within [withinNs]. */
    @Synchronized
    fun nearest(tNs: Long, withinNs: Long): Sample? {
        var best: Sample? = null
        var bestDiff = Long.MAX_VALUE
        for (s in samples) {
            val diff = abs(s.tNs - tNs)
            // Strict less-than keeps the earlier sample when two are equally close.
            if (diff < bestDiff) {
                best = s
                bestDiff = diff
            }
        }
        // With no samples, best stays null whatever withinNs is.
        return if (bestDiff <= withinNs) best else null
    }

    @Synchronized
    fun latest(): Sample? = samples.lastOrNull()

    @Synchronized
    fun spanNs(): Long {
        // Fewer than two samples span no time, so the result is 0.
        if (samples.size < 2) return 0
        return samples.last().tNs - samples.first().tNs
    }

    val size: Int
        @Synchronized get() = samples.size

    @Synchronized
    fun clear() {
        samples.clear()
    }

    companion object {
        const val KEEP_NS = 500_000_000L // half a second
        const val MAX_SIZE = 512
    }
}
