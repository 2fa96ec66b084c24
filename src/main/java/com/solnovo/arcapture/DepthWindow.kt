package com.solnovo.arcapture

/**
 * A (2R+1) x (2R+1) grid of depth readings, in metres, stored row-major,
 * with NaN where no sample survived.
 *
 * [at] addresses the grid by offsets (h, v) from the centre cell, each in
 * -R..R: when [hAxis] is COL, h runs along columns and v along rows;
 * otherwise h runs along rows and v along columns. [upSign] is +1 or -1.
 */
class DepthWindow(
    val size: Int,
    val depth: FloatArray,
    val hAxis: CornerFinder.Axis,
    val upSign: Int
) {
    init {
        // An odd size guarantees a centre cell at offset (0, 0).
        require(size > 0 && size % 2 == 1) { "size must be odd (2R + 1), was $size" }
        require(depth.size == size * size) { "depth must hold size*size values" }
        require(upSign == 1 || upSign == -1) { "upSign must be +1 or -1, was $upSign" }
    }

    /**
     * For example, size 7 gives radius 3, so offsets run from -3 to 3.
     */
    val radius: Int get() = size / 2

    /** Depth at offset (h, v) from the centre, or NaN if unmeasured. */
    fun at(h: Int, v: Int): Float {
        val r = radius
        // Offsets outside -R..R are not checked here and can land in a neighbouring row.
        return if (hAxis == CornerFinder.Axis.COL) depth[(v + r) * size + (h + r)]
        else depth[(h + r) * size + (v + r)]
    }
}
