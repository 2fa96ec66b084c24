package com.solnovo.arcapture

/** A vertical histogram of measured points. The floor is read as the strongest cluster in it,
 *  and the ceiling as the strongest cluster at least [MIN_CEILING_M] above the floor. */
class HeightHistogram(private val bin: Float = 0.02f, private val range: Float = 6f) {
    /**
     * The span runs from -range to +range, so the defaults give 2 × 6 / 0.02 = 600 bins of 2 cm.
     */
    private val bins: Int = (2 * range / bin).toInt()
    private val counts = IntArray(bins)
    private var total = 0L

    /** The scan session the counts were built in: points from another session are not mixed
     *  into them. */
    private var epoch = -1

    /** Where the camera stood when this session began. A drift past [STOREY_M] is a storey
     *  walked, so a jump in eye level means a new histogram, instead of one that only ever
     *  remembers its first floor. */
    private var startCamY = Float.NaN

    /** Forget everything. */
    @Synchronized fun clear() {
        counts.fill(0)
        total = 0
        epoch = -1
        startCamY = Float.NaN
    }

    /** Add [n] points from a packed x, y, z array; only y is counted. */
    @Synchronized fun addAll(xyz: FloatArray, n: Int) {
        for (i in 0 until n) {
            // With the defaults, y = 0 lands in bin 300 and y = 5.99 in bin 599. Points outside
            // the span are dropped and left out of total. Because toInt truncates toward zero,
            // heights up to one bin below -range still land in bin 0.
            val b = ((xyz[i * 3 + 1] + range) / bin).toInt()
            if (b in 0 until bins) { counts[b]++; total++ }
        }
    }

    /** Add for a given session, clearing first if it is a different one. [camY] is the camera's
     *  height: passed here, it starts the histogram over when the eye level moves a storey —
     *  returns true when that happens, so the caller can say so. */
    @Synchronized fun addAll(xyz: FloatArray, n: Int, epoch: Int, camY: Float = Float.NaN): Boolean {
        var carried = true
        // A new session keeps whatever camY it brings, NaN included. A NaN start is filled by the
        // first real camY that arrives later.
        if (epoch != this.epoch) { clear(); this.epoch = epoch; startCamY = camY }
        else if (!camY.isNaN()) {
            if (startCamY.isNaN()) startCamY = camY
            else if (kotlin.math.abs(camY - startCamY) > STOREY_M) {
                // A second storey is a new measurement, not the same room's distribution with
                // one more cluster in it
                counts.fill(0); total = 0; startCamY = camY; carried = false
            }
        }
        addAll(xyz, n)
        // This is true only for a storey restart. A session change also clears the counts, but it
        // returns false.
        return !carried
    }

    class Heights(val floorY: Float, val ceilingY: Float) {
        val hasCeiling get() = !ceilingY.isNaN()
        /** Floor to ceiling; NaN when no ceiling cluster has shown itself. */
        val ceilingHeight get() = ceilingY - floorY
    }

    /** The estimate, but only for the session the counts were built in. */
    @Synchronized fun estimate(epoch: Int): Heights? = if (epoch == this.epoch) estimate() else null

    @Synchronized fun estimate(): Heights? {
        if (total < MIN_POINTS) return null
        // Smooth over ±2 bins; bins past either end count as empty.
        val sm = FloatArray(bins) { b ->
            var s = 0f
            for (o in -2..2) { val i = b + o; if (i in 0 until bins) s += counts[i] }
            // The sum is always divided by 5, so the two bins at each end read low.
            s / 5f
        }
        // A candidate is a local maximum of at least 5% of the peak that stands at least 3×
        // above the lowest smoothed bin within half a metre either side.
        val peak = sm.max()
        // This is half a metre in bins: 25 at the default 2 cm. It never drops below 1, even for
        // bins wider than half a metre.
        val solid = maxOf(1, (0.50f / bin).toInt())
        val cand = mutableListOf<Pair<Int, Float>>()
        for (b in 1 until bins - 1) {
            // Ties pass, so a flat top can give several neighbouring candidates.
            if (sm[b] < sm[b - 1] || sm[b] < sm[b + 1]) continue
            if (sm[b] < 0.05f * peak) continue
            val lo = maxOf(0, b - solid); val hi = minOf(bins - 1, b + solid)
            var neighbour = Float.MAX_VALUE
            for (j in lo..hi) neighbour = minOf(neighbour, sm[j])
            // The window includes b itself. An empty bin within half a metre lets any bin above 5%
            // of the peak through.
            if (sm[b] >= 3f * neighbour) cand.add(b to sm[b])
        }
        if (cand.isEmpty()) return null
        // The floor is the strongest candidate.
        val floor = cand.maxBy { it.second }.let { -range + (it.first + 0.5f) * bin }
        // Ceiling: the strongest candidate at least MIN_CEILING_M above the floor and at least
        // CEILING_MIN_FRACTION of the peak.
        val above = cand.filter { (-range + (it.first + 0.5f) * bin) - floor >= MIN_CEILING_M && it.second >= CEILING_MIN_FRACTION * peak }
        return Heights(floor,
            if (above.isEmpty()) Float.NaN else above.maxBy { it.second }.let { -range + (it.first + 0.5f) * bin })
    }

    companion object {
        /** Needs this many points before it answers. */
        const val MIN_POINTS = 5000
        /** How far above the floor a cluster has to sit to be read as the ceiling. */
        private const val MIN_CEILING_M = 2.0f
        /** How strong a ceiling cluster has to be, as a fraction of the histogram's peak. */
        private const val CEILING_MIN_FRACTION = 0.2f
        /** A change in eye level larger than this is a storey walked. */
        const val STOREY_M = 1.8f
    }
}
