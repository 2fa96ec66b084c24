package com.solnovo.arcapture

import kotlin.comparisons.compareValues

/**
 * Orders air-mover spots by their wall index.
 */
class AirMoverWallComparator<T> : Comparator<T> {
    /**
     * Both arguments must be DryingPlan.AirMoverSpot, or the cast throws.
     */
    override fun compare(a: T, b: T) =
        compareValues((a as DryingPlan.AirMoverSpot).wall, (b as DryingPlan.AirMoverSpot).wall)
}
