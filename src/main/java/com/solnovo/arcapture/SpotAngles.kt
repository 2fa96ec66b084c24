package com.solnovo.arcapture

object SpotAngles {

    /** Shortest signed difference a - b, degrees, in (-180, 180]. */
    fun between(a: Float, b: Float): Float {
        // For example, between(350, 10) gives 340, which becomes -20.
        var d = (a - b) % 360f
        if (d > 180f) d -= 360f
        if (d <= -180f) d += 360f
        return d
    }
}
