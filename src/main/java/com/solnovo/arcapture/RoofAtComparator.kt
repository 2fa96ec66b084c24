package com.solnovo.arcapture

class RoofAtComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Orders by alongM ascending. Both arguments must be Exterior.RoofAt; anything else,
        // including null, throws.
        return compareValues((a as Exterior.RoofAt).alongM, (b as Exterior.RoofAt).alongM)
    }
}
