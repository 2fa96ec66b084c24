package com.solnovo.arcapture

/**
 * The outcome of reading one corner. [kind] names how the reading was made.
 *
 * Each direction (left, centre, right, top, bottom) is reported separately,
 * in metres. [hOffsetPx] is the horizontal pixel offset the reading was
 * taken at; [profileLeftPx] and [profileRightPx] bound the profile in pixels.
 */
class CornerResult(
    val depthM: Float,
    val kind: String,
    val hOffsetPx: Int,
    val leftM: Float,
    val centreM: Float,
    val rightM: Float,
    val topM: Float,
    val bottomM: Float,
    val profileLeftPx: Int,
    val profileRightPx: Int,
) {
    /** True when [kind] ends with "-snap". */
    val snapped: Boolean get() = kind.endsWith("-snap")
}
