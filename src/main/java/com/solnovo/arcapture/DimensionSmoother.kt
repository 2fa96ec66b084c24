package com.solnovo.arcapture

/**
 * Rolling median over the last [window] frames of room dimensions and
 * ceiling height.
 */
class DimensionSmoother(private val window: Int = 5) {

    private val dimUValues = ArrayList<Float>()
    private val dimVValues = ArrayList<Float>()
    private val ceilingValues = ArrayList<Float>()

    fun clear() {
        dimUValues.clear()
        dimVValues.clear()
        ceilingValues.clear()
    }

    /** Record one frame's numbers. NaN entries are ignored. */
    fun add(model: RoomFitter.RoomModel?, heights: HeightHistogram.Heights?) {
        // A null model becomes NaN, which push skips. The three lists therefore fill independently
        // and can differ in length.
        push(dimUValues, model?.dimU ?: Float.NaN)
        push(dimVValues, model?.dimV ?: Float.NaN)
        push(ceilingValues, if (heights != null && heights.hasCeiling) heights.ceilingHeight else Float.NaN)
    }

    private fun push(list: ArrayList<Float>, value: Float) {
        if (value.isNaN()) return
        list.add(value)
        // The oldest value is dropped first, so with window 5 only the latest five reads count.
        while (list.size > window) list.removeAt(0)
    }

    class Smoothed(val dimU: Float, val dimV: Float, val ceiling: Float, val settled: Boolean)

    /** The median of the window, and whether the spread is small enough to commit. */
    fun smoothed(anchorsOk: Boolean = true): Smoothed {
        val dU = median(dimUValues)
        val dV = median(dimVValues)
        /**
         * Each median is NaN while its list is empty.
         */
        val ceil = median(ceilingValues)
        // Settled: at least three reads of each dimension, and the last three
        // of each agree within SETTLED_M.
        val settled = anchorsOk && dimUValues.size >= 3 && dimVValues.size >= 3 &&
            spread(dimUValues) <= SETTLED_M && spread(dimVValues) <= SETTLED_M
        return Smoothed(dU, dV, ceil, settled)
    }

    private fun median(list: List<Float>): Float {
        if (list.isEmpty()) return Float.NaN
        val s = list.sorted()
        // For an even count this takes the upper middle value, not an average. For example, [1, 2,
        // 3, 4] gives 3.
        return s[s.size / 2]
    }

    private fun spread(list: List<Float>): Float {
        val tail = list.takeLast(3)
        return tail.max() - tail.min()
    }

    companion object {
        /** Largest spread, in metres, across the last three reads that counts as settled. */
        private const val SETTLED_M = 0.05f
    }
}
