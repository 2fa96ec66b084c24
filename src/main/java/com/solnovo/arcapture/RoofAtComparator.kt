/*
 * Compares RoofAt points by alongM, so sorting puts the smallest first.
 */
package com.solnovo.arcapture

class RoofAtComparator : Comparator<Exterior.RoofAt> {
    override fun compare(a: Exterior.RoofAt, b: Exterior.RoofAt): Int {
        // Orders by alongM ascending.
        return compareValues(a.alongM, b.alongM)
    }
}
