package com.solnovo.arcapture

/** Orders pairs by their second value, ascending. */
class BySecondComparator<T> : Comparator<Pair<T, Float>> {
    /**
     * Equal values compare as 0, so a stable sort keeps such pairs in their input order.
     */
    override fun compare(left: Pair<T, Float>, right: Pair<T, Float>): Int =
        compareValues(left.second, right.second)
}
