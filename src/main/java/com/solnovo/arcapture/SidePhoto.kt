package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Side photography for House and Shed: where a photo looks, how a side's
 * wall plane maps into it, which part of the side it frames, and the HUD
 * lines that say so.
 *
 * Raw poses are [x, y, z, qx, qy, qz, qw]: a position, then a rotation
 * quaternion.
 */
object SidePhoto {

    /** Assumed height (m) of the side's top above its bottom when neither a
     *  peak nor a standing eave is known. */
    const val LOWEST_WALL_M = 2.4f

    /** Eaves less than this (m) above the bottom count as no height. */
    const val NO_HEIGHT_M = 0.15f

    /** Off-square (°) up to which the roof's pitch reads off the photo. */
    const val SQUARE_ENOUGH_DEG = 25f

    class View(val at: TapSketch.Point, val right: TapSketch.Point, val down: TapSketch.Point,
               val forward: TapSketch.Point)

    class Coverage(val fromM: Float, val toM: Float, val leftIn: Boolean, val rightIn: Boolean,
                   val topIn: Boolean)

    /** Plan-space look frame out of a raw pose: the image's axes picked by
     *  the display rotation, the right axis recomputed as a cross product,
     *  all shifted and turned into plan taps. */
    fun view(raw: FloatArray, rotationDeg: Int, shift: Exterior.Shift): View {
        /**
         * Raw layout is position then quaternion, as in the object's own doc.
         */
        val x = raw[0]; val y = raw[1]; val z = raw[2]
        val qx = raw[3]; val qy = raw[4]; val qz = raw[5]; val qw = raw[6]
        /**
         * The three columns of the quaternion's rotation matrix: the device's x, y and z axes.
         */
        val right = floatArrayOf(1f - 2f * (qy * qy + qz * qz), 2f * (qx * qy + qz * qw),
            2f * (qx * qz - qy * qw))
        val up = floatArrayOf(2f * (qx * qy - qz * qw), 1f - 2f * (qx * qx + qz * qz),
            2f * (qy * qz + qx * qw))
        val backward = floatArrayOf(2f * (qx * qz + qy * qw), 2f * (qy * qz - qx * qw),
            1f - 2f * (qx * qx + qy * qy))
        /**
         * Negated z column, the way the camera looks; it is passed out as forward.
         */
        val down = floatArrayOf(-backward[0], -backward[1], -backward[2])
        /**
         * Wraps any angle into 0..359, so −90 becomes 270; angles that aren't a multiple of 90
         * fall to the unrotated case.
         */
        val turns = ((rotationDeg % 360) + 360) % 360
        val ru = when (turns) {
            90 -> floatArrayOf(-right[0], -right[1], -right[2])
            180 -> floatArrayOf(-up[0], -up[1], -up[2])
            270 -> right
            else -> up
        }
        /**
         * toward is the image's downward axis and is passed out as View.down.
         */
        val toward = floatArrayOf(-ru[0], -ru[1], -ru[2])
        /**
         * Image right is rebuilt as toward × look so the three axes stay right-handed. At rotation
         * 0 this is (−y) × (−z) = x, the device's right.
         */
        val rd = cross(toward, down)
        return View(
            at = shift.apply(TapSketch.Point(x, -z, y)),
            right = viewPlan(shift, rd),
            down = viewPlan(shift, toward),
            forward = viewPlan(shift, down))
    }

    /** Device axis → plan components (x, −z, y), turned by the shift. */
    private fun viewPlan(shift: Exterior.Shift, d: FloatArray): TapSketch.Point =
        shift.turn(TapSketch.Point(d[0], -d[2], d[1]))

    /** The wall-plane homography of one frame: wall metres (along, up) →
     *  frame pixels, as a row-major 3×3 scaled so its last entry is ±1, its
     *  sign kept (left as is when that entry is ~0). Null without a full frame or with a
     *  non-positive scale. */
    fun homography(e: Exterior.Elevation, scale: Float, v: View,
                   camera: WalkPlan.Camera): DoubleArray? {
        // The frame needs six entries: grade point (0, 1), along-wall step (2, 3) and outward
        // normal (4, 5).
        if (e.frame.size < 6 || scale <= 0f) return null
        val f = e.frame
        val gradeFrame = doubleArrayOf(f[0].toDouble(), f[1].toDouble())
        // Columns in plan space: the along-wall step, the up step, and the
        // frame's floor point relative to the camera.
        val alongUnit = f[2] / scale.toDouble()
        val outUnit = f[3] / scale.toDouble()
        val t = doubleArrayOf(
            gradeFrame[0] - v.at.x,
            gradeFrame[1] - v.at.y,
            e.gradeZ.toDouble() - v.at.z)
        // The view axes as rows, which make the plan-to-camera rotation.
        val rows = arrayOf(
            doubleArrayOf(v.right.x.toDouble(), v.right.y.toDouble(), v.right.z.toDouble()),
            doubleArrayOf(v.down.x.toDouble(), v.down.y.toDouble(), v.down.z.toDouble()),
            doubleArrayOf(v.forward.x.toDouble(), v.forward.y.toDouble(), v.forward.z.toDouble()))
        // The standard plane homography [r·along | r·up | r·t], where t runs from the camera to
        // the grade point.
        val m = Array(3) { i -> doubleArrayOf(
            homographyDot(rows[i], alongUnit, outUnit, 0.0),
            homographyDot(rows[i], 0.0, 0.0, 1.0 / scale),
            t[0] * rows[i][0] + t[1] * rows[i][1] + t[2] * rows[i][2]) }
        val k = arrayOf(
            doubleArrayOf(camera.fx.toDouble(), 0.0, camera.cx.toDouble()),
            doubleArrayOf(0.0, camera.fy.toDouble(), camera.cy.toDouble()),
            doubleArrayOf(0.0, 0.0, 1.0))
        // h = K·m. Entry n is row n / 3, column n % 3.
        val h = DoubleArray(9) { n ->
            val i = n / 3
            val j = n % 3
            var s = 0.0
            for (kk in 0..2) s += k[i][kk] * m[kk][j]
            s
        }
        // Normalise so the last entry is ±1 with its sign kept, unless it is ~0.
        val d = h[8]
        // The last entry is the grade point's depth. Near zero it is returned unscaled, because
        // projection divides by its own third coordinate anyway.
        if (abs(d) < 1e-12) return h
        return DoubleArray(9) { h[it] / abs(d) }
    }

    private fun homographyDot(row: DoubleArray, a: Double, b: Double, c: Double): Double =
        row[0] * a + row[1] * b + row[2] * c

    /** Frame pixels of a wall-plane point (metres along and up), or null
     *  when it falls behind the camera. */
    fun project(h: DoubleArray, along: Float, up: Float): FloatArray? {
        val a = along.toDouble()
        val u = up.toDouble()
        val px = h[0] * a + h[1] * u + h[2]
        val py = h[3] * a + h[4] * u + h[5]
        val ps = h[6] * a + h[7] * u + h[8]
        // ps carries the point's depth. Near zero or below, the point is at or behind the camera,
        // and dividing would blow up.
        if (ps <= 1e-9) return null
        return floatArrayOf((px / ps).toFloat(), (py / ps).toFloat())
    }

    private fun coverageInside(h: DoubleArray, camera: WalkPlan.Camera, along: Float, up: Float): Boolean {
        val p = project(h, along, up) ?: return false
        // Edges count as inside: x = width or y = height is in frame.
        return p[0] >= 0f && p[0] <= camera.width && p[1] >= 0f && p[1] <= camera.height
    }

    /** Which stretch of the side a photo frames, and whether its bottom
     *  corners and its top are in it — sampled along the bottom edge. */
    fun coverage(e: Exterior.Elevation, h: DoubleArray, camera: WalkPlan.Camera): Coverage? {
        val len = e.lengthM
        if (len <= 0f) return null
        // Sixty intervals give 61 samples with both ends included. On a 12 m side that is one
        // every 0.2 m.
        val samples = 60
        var from = Float.NaN
        var to = Float.NaN
        for (i in 0..samples) {
            val along = len * i / samples
            // The bottom is linear between the corner heights. With corners at 0 and 0.6, halfway
            // is 0.3.
            val bottom = e.bottomLeftM +
                (e.bottomRightM - e.bottomLeftM) * (along / len)
            val inside = coverageInside(h, camera, along, bottom)
            if (inside) {
                // Only the first and last inside samples are kept, so an out-of-frame gap between
                // them still counts as covered.
                if (from.isNaN()) from = along
                to = along
            }
        }
        // With no bottom sample in frame, line() reports that the side isn't in the photo.
        if (from.isNaN()) return null
        // The top: the peak when there is one, else the higher eave if it
        // stands clear of the bottom, else an assumed wall height mid-side.
        val left = if (e.eaveLeftM.isNaN()) Float.NEGATIVE_INFINITY else e.eaveLeftM
        val right = if (e.eaveRightM.isNaN()) Float.NEGATIVE_INFINITY else e.eaveRightM
        val bottomTop = max(e.bottomLeftM, e.bottomRightM)
        val apexAlong: Float
        val apexUp: Float
        if (e.hasPeak) {
            apexAlong = e.peakAlongM; apexUp = e.peakM
        } else if (max(left, right) > bottomTop + NO_HEIGHT_M) {
            // On a tie, the left end (along 0) is chosen.
            apexAlong = if (left >= right) 0f else len
            apexUp = max(left, right)
        } else {
            apexAlong = len / 2; apexUp = bottomTop + LOWEST_WALL_M
        }
        return Coverage(
            fromM = from, toM = to,
            leftIn = coverageInside(h, camera, 0f, e.bottomLeftM),
            rightIn = coverageInside(h, camera, len, e.bottomRightM),
            topIn = coverageInside(h, camera, apexAlong.coerceIn(0f, len), apexUp))
    }

    /** The HUD line for one kept side photo. */
    fun line(name: String, count: Int, coverage: Coverage?, hasFace: Boolean): String {
        val kept = "Photo $count of $name kept"
        if (!hasFace) return "$kept · tap the side's bottom corners too, to lay it on the wall"
        if (coverage == null) return "$kept · but the side isn't in it – face the wall and take another"
        val missing = buildList {
            if (!coverage.leftIn) add("left end")
            if (!coverage.rightIn) add("right end")
            if (!coverage.topIn) add("top")
        }
        // Two missing parts give "left end and top"; three give "left end, right end and top".
        val what = if (missing.size <= 1) missing.joinToString("") else
            missing.dropLast(1).joinToString(", ") + " and " + missing.last()
        return if (missing.isEmpty()) "$kept · the whole side is in it"
        else "$kept · the $what ${if (missing.size == 1) "is" else "are"} out of it – step back, or take another of that part"
    }

    /** Whether the gable tip prompt is due: the side has a peak and the
     *  prompt hasn't been [shown] yet. */
    fun gableTipDue(e: Exterior.Elevation?, shown: Boolean): Boolean =
        !shown && e != null && e.hasPeak

    /** How far off square to the side's face [v] looks, in degrees (0 =
     *  straight on), from the face's outward normal and the horizontal look
     *  direction. NaN without a frame or when looking straight up or down. */
    fun offSquareDeg(e: Exterior.Elevation, v: View): Float {
        if (e.frame.size < 6) return Float.NaN
        // The normal's horizontal part is taken as unit length. It isn't normalised here, so a
        // longer one would distort the angle.
        val nx = e.frame[4]
        val ny = e.frame[5]
        val outHoriz = sqrt(v.forward.x * v.forward.x + v.forward.y * v.forward.y)
        if (outHoriz < 1e-6f) return Float.NaN
        // Facing the wall means looking against its outward normal, giving cos 1 and 0°. The clamp
        // keeps rounding past ±1 from making acos NaN.
        val cos = (-(v.forward.x * nx + v.forward.y * ny) / outHoriz).coerceIn(-1f, 1f)
        return Math.toDegrees(acos(cos.toDouble())).toFloat()
    }

    /** The gable part of the HUD line: none without a peak or an angle, a
     *  confirmation when square enough, nothing more once an earlier photo
     *  was square, else how far off square this one is. */
    fun gableNote(hasPeak: Boolean, offDeg: Float, squareBefore: Boolean): String = when {
        !hasPeak || offDeg.isNaN() -> ""
        // This is tested before squareBefore, so every square photo still gets the confirmation.
        offDeg <= SQUARE_ENOUGH_DEG ->
            " · square to the gable: the roof's pitch reads off it"
        squareBefore -> ""
        else -> " · ${offDeg.roundToInt()}° off square – for the roof's pitch," +
            " take one more facing the gable straight on"
    }

    private fun cross(a: FloatArray, b: FloatArray): FloatArray =
        floatArrayOf(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0])
}
