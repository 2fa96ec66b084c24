package com.solnovo.arcapture

/** Orders numbers ascending, with [first] (when set) ahead of all others. */
class ScrivnSendPairedSortedBy(private val first: Int?) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        // Mapping first to Int.MIN_VALUE puts it ahead; an actual Int.MIN_VALUE ties with it.
        val keyA = if (first != null && a == first) Int.MIN_VALUE else a
        val keyB = if (first != null && b == first) Int.MIN_VALUE else b
        return compareValues(keyA, keyB)
    }
}
