package com.solnovo.arcapture

import kotlin.math.abs

/**
 * Which elevations a single photo usefully covers: every elevation the view stands in
 * front of, sees at a usable angle, reaches with enough of its frame, and mostly sees
 * unblocked by the other elevations.
 */
object PhotoSides {

    /** Share of the sample points along the seen span that must have a clear sight line. */
    const val CLEAR_SHARE = 0.5f

    /** How far in front of the elevation's plane the view point must stand, in metres. */
    const val IN_FRONT_M = 0.3f

    /** Steepest incidence, in degrees, at which a photo still counts as seeing an elevation. */
    const val MAX_OFF_SQUARE_DEG = 80f

    /** Least span, in metres, the photo must cover (or half the elevation, if that is less). */
    const val MIN_SEEN_M = 1.0f

    /** The viewing pose a still projects through: its capture pose moved by the map
     *  shift since the still's epoch. */
    fun viewOf(x: Exterior, s: SideStills.Still): SidePhoto.View =
        SidePhoto.view(s.raw, s.camera.rotationDeg, x.shiftOf(s.epoch))

    /**
     * Can the still from [v] cleanly see elevation [e]? The view must stand in front of
     * the plane, not too oblique, the homography and its coverage must exist and span
     * enough of the wall, and at least [CLEAR_SHARE] of the sample points along that span
     * must not be blocked by any other elevation in [all].
     */
    fun sees(x: Exterior, e: Exterior.Elevation, all: List<Exterior.Elevation>,
             v: SidePhoto.View, camera: WalkPlan.Camera): Boolean {
        // The frame holds origin (0,1), unit direction along the wall (2,3) and outward normal
        // (4,5); anything shorter or a non-positive length is never seen.
        if (e.frame.size < 6 || e.lengthM <= 0f) return false
        val qx = e.frame[0]; val qy = e.frame[1]
        val ux = e.frame[2]; val uy = e.frame[3]
        val nx = e.frame[4]; val ny = e.frame[5]
        // Distance of the view point along the plane's normal.
        if (((v.at.x - qx) * nx + (v.at.y - qy) * ny) * (if (x.scale > 0f) x.scale else 1f) < IN_FRONT_M) return false
        // An undefined angle counts as unseen.
        val off = SidePhoto.offSquareDeg(e, v)
        if (off.isNaN() || off > MAX_OFF_SQUARE_DEG) return false
        val hom = SidePhoto.homography(e, x.scale, v, camera) ?: return false
        val cov = SidePhoto.coverage(e, hom, camera) ?: return false
        val frameSpan = cov.toM - cov.fromM
        // Short walls need only half their length, so a 1.5 m elevation passes with 0.75 m in
        // frame.
        if (frameSpan < minOf(MIN_SEEN_M, e.lengthM / 2f)) return false

        // A non-positive scale falls back to 1 so the metre-to-frame division below stays finite.
        val scale = if (x.scale > 0f) x.scale else 1f
        // One sample per half metre, at least four intervals.
        val steps = maxOf(4, (frameSpan / 0.5f).toInt())
        var clear = 0
        for (i in 0..steps) {
            val m = cov.fromM + frameSpan * i / steps
            // Coverage is in metres along the wall; dividing by scale turns it into frame units
            // from the origin.
            val pwx = qx + ux * (m / scale)
            val pwy = qy + uy * (m / scale)
            var occluded = false
            for (o in all) {
                // Elevations are matched by index, so an elevation never occludes itself.
                if (o.index == e.index) continue
                if (blocks(o, scale, v.at.x, v.at.y, pwx, pwy)) { occluded = true; break }
            }
            if (!occluded) clear++
        }
        // A 3.2 m span gives 6 intervals and 7 samples, so at least 4 must be clear.
        return clear >= (steps + 1) * CLEAR_SHARE
    }

    /**
     * Indices come back in the order of [all]; each elevation is tested against every other one.
     */
    fun seen(x: Exterior, all: List<Exterior.Elevation>, v: SidePhoto.View,
             camera: WalkPlan.Camera): List<Int> =
        all.filter { sees(x, it, all, v, camera) }.map { it.index }

    /** Projects through the still's own view and judges with the camera it was shot with. */
    fun seen(x: Exterior, all: List<Exterior.Elevation>, s: SideStills.Still): List<Int> =
        seen(x, all, viewOf(x, s), s.camera)

    /**
     * Does [blocker]'s finite wall strip cross the sight line from the view point to the
     * surface point?
     */
    private fun blocks(blocker: Exterior.Elevation, scale: Float,
                       viewX: Float, viewY: Float, pointX: Float, pointY: Float): Boolean {
        if (blocker.frame.size < 6) return false
        val fx = blocker.frame[0]; val fy = blocker.frame[1]
        val bux = blocker.frame[2] * blocker.lengthM / scale      // blocker span in frame units
        val buy = blocker.frame[3] * blocker.lengthM / scale
        val dx = pointX - viewX; val dy = pointY - viewY
        val det = dx * buy - dy * bux
        if (abs(det) < 1e-9f) return false                        // sight line parallel to the wall
        val vx = fx - viewX; val vy = fy - viewY
        val u = (buy * vx - bux * vy) / det                       // where along the ray
        val w = (vx * dy - vy * dx) / det                         // where along the blocker's span
        // The margins ignore hits at the very ends of the sight line and of the blocker, so a wall
        // meeting the target at a shared corner does not count as blocking.
        return u > 0.02f && u < 0.97f && w > 0.02f && w < 0.98f
    }
}
