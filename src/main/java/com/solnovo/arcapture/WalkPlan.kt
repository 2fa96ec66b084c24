package com.solnovo.arcapture

import java.io.File
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Places captured photos on the floor plan from their raw session poses.
 *
 * Each shot's raw record is a position (x, y, z) followed by a rotation quaternion
 * (qx, qy, qz, qw). The position is carried into the plan through the shot's frame, and the
 * phone's viewing and up directions are projected onto the floor plane the same way.
 */
object WalkPlan {

    const val FORMAT = "arcapture-walkplan/1"

    /** A placed photo: plan position, height above the floor, heading and pitch in degrees,
     *  and the phone's forward and up directions on the plan. */
    class Photo(
        val n: Int,
        val tS: Float,
        val epoch: Int,
        val u: Float,
        val v: Float,
        /** NaN when no floor height is known. */
        val heightM: Float,
        val headingDeg: Float,
        val pitchDeg: Float,
        /** Viewing direction on the plan (u, v) followed by its vertical component. */
        val forward: FloatArray = floatArrayOf(),
        /** The phone's up direction for the displayed image, in the same measure as [forward]. */
        val up: FloatArray = floatArrayOf(),
        val spot: Int = 0,
        val iso: Int = 0,
        val exposureNs: Long = 0,
    )

    /** Shots with a short raw record, no frame, or a near-vertical view are skipped. */
    fun place(
        shots: List<Shot>,
        frameOf: (Int) -> TapSketch.Frame?,
        toU: (Float, Float) -> Float,
        toV: (Float, Float) -> Float,
        floorY: (Int) -> Float,
        spotFrame: (Int) -> SpotFrame? = { null },
    ): List<Photo> {
        val photos = ArrayList<Photo>()

        for (s in shots) {
            val r = s.raw
            // A raw record needs seven values, the position (x, y, z) and then the quaternion (qx,
            // qy, qz, qw); shorter ones are dropped.
            if (r.size < 7) continue
            val bx = r[0]
            val by0 = r[1]
            val bz = r[2]
            val qx0 = r[3]
            val qy0 = r[4]
            val qz0 = r[5]
            val qw0 = r[6]

            val spot = if (s.spot > 0) spotFrame(s.spot) else null
            // A spot's frame wins over the epoch frame, and a shot with neither is skipped.
            val frame = spot?.frame ?: frameOf(s.epoch) ?: continue
            // Raw y is height, so the floor point is (x, -z) and height rides along as the third
            // coordinate.
            val un = frame.apply(TapSketch.Point(bx, -bz, by0))

            // The camera looks along its -Z axis; these are that axis' components.
            val qxx = qx0 * qx0
            val qyy = qy0 * qy0
            val qzz = qz0 * qz0
            // m20, m22 and fwdZ are the x, y and z of the rotated -Z axis; m22 is the vertical
            // part.
            val m20 = -2f * (qx0 * qz0 + qw0 * qy0)
            val m22 = -2f * (qy0 * qz0 - qw0 * qx0)
            val fwdZ = -(1f - 2f * (qxx + qyy))

            // Horizontal length of the viewing direction; too short means looking straight up or down.
            val tiltRaw = sqrt(m20 * m20 + fwdZ * fwdZ)
            // Below this horizontal length the heading is undefined, so the shot is skipped rather
            // than given an arbitrary direction.
            if (tiltRaw < 0.001f) continue

            // Mapping the device origin too lets directions be taken as differences, so the
            // frame's own offset drops out.
            val origin = frame.apply(TapSketch.Point(0f, 0f, 0f))
            val tilt = frame.apply(TapSketch.Point(m20, -fwdZ, 0f))

            val headingU = toU(tilt.x - origin.x, tilt.y - origin.y)
            val headingV = toV(tilt.x - origin.x, tilt.y - origin.y)

            val floor = spot?.floorY ?: floorY(s.epoch)

            // The phone's x and y axes; the displayed image's up depends on the camera rotation.
            val right = floatArrayOf(1f - 2f * (qyy + qzz), 2f * (qy0 * qx0 + qw0 * qz0), 2f * (qx0 * qz0 - qw0 * qy0))
            val up0 = floatArrayOf(2f * (qx0 * qy0 - qw0 * qz0), 1f - 2f * (qxx + qzz), 2f * (qy0 * qz0 + qw0 * qx0))
            // With no camera, a 90° turn is assumed; the double modulo folds negatives in, so -90
            // becomes 270.
            val up = when (((s.camera?.rotationDeg ?: 90) % 360 + 360) % 360) {
                // Turned 90°, the image's up is the phone's -x axis; at 270 it is +x.
                90 -> floatArrayOf(-right[0], -right[1], -right[2])
                180 -> floatArrayOf(-up0[0], -up0[1], -up0[2])
                270 -> right
                else -> up0
            }
            // Pitch is atan2(vertical, horizontal length), positive looking up; m22 = 0.5 and
            // tiltRaw = 0.866 give 30°.
            photos += Photo(
                n = s.n,
                tS = s.tS,
                epoch = s.epoch,
                u = toU(un.x, un.y),
                v = toV(un.x, un.y),
                heightM = if (floor.isNaN()) Float.NaN else by0 - floor,
                headingDeg = Math.toDegrees(atan2(headingV, headingU).toDouble()).toFloat(),
                pitchDeg = Math.toDegrees(atan2(m22, tiltRaw).toDouble()).toFloat(),
                forward = planeDirection(frame, origin, toU, toV, m20, m22, fwdZ),
                up = planeDirection(frame, origin, toU, toV, up[0], up[1], up[2]),
                spot = s.spot,
                iso = s.iso,
                exposureNs = s.exposureNs,
            )
        }
        return photos
    }

    /** A device direction carried onto the plan relative to [origin], keeping its vertical
        component [ry] as the third entry. */
    private fun planeDirection(
        frame: TapSketch.Frame,
        origin: TapSketch.Point,
        toU: (Float, Float) -> Float,
        toV: (Float, Float) -> Float,
        rx: Float,
        ry: Float,
        rz: Float,
    ): FloatArray {
        // Only the horizontal parts go through the frame; the vertical part is returned unchanged
        // as the third entry.
        val hit = frame.apply(TapSketch.Point(rx, -rz, 0f))
        val du = hit.x - origin.x
        val dv = hit.y - origin.y
        return floatArrayOf(toU(du, dv), toV(du, dv), ry)
    }

    /** Median, or NaN for an empty list. */
    private fun median(xs: List<Float>): Float {
        if (xs.isEmpty()) return Float.NaN
        val s = xs.sorted()
        // An even count averages the middle pair, so [1, 2, 3, 4] gives 2.5.
        return if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2f
    }

    class SpotFrame(val frame: TapSketch.Frame, val floorY: Float)

    /**
     * Per-epoch floor source: the median floor reading of the taps in that epoch, falling back
     * to the median over all taps. Taps without a floor reading are ignored.
     */
    fun floorOf(taps: List<TapSketch.Tap>): (Int) -> Float {
        /**
         * An epoch whose taps all lack a floor reading has no entry here and uses the overall
         * median.
         */
        val perItem = taps.filter { !it.floorZ.isNaN() }.groupBy { it.epoch }
            .mapValues { (_, g) -> median(g.map { it.floorZ }) }
        val overall = median(taps.filter { !it.floorZ.isNaN() }.map { it.floorZ })
        /**
         * The result is NaN when no tap has a floor reading at all, which makes every height NaN.
         */
        return { epoch -> perItem[epoch] ?: overall }
    }

    /** Camera intrinsics of a captured image. */
    class Camera(
        val width: Int,
        val height: Int,
        val fx: Float,
        val fy: Float,
        val cx: Float,
        val cy: Float,
        /** How far the image must turn clockwise to display upright. */
        val rotationDeg: Int,
    ) {
        /**
         * For 90° the sizes and focal lengths swap: 640x480 with centre (320, 240) becomes 480x640
         * with centre (240, 320).
         */
        companion object {
            /** The intrinsics of the image after turning it by [rotationDeg]. */
            fun upright(w: Int, h: Int, fx: Float, fy: Float, cx: Float, cy: Float, rotationDeg: Int): Camera =
                when (((rotationDeg % 360) + 360) % 360) {
                    // Clockwise turn: x becomes h - y, y becomes x.
                    90 -> Camera(h, w, fy, fx, h - cy, cx, rotationDeg = 90)
                    // Half a turn keeps the size and mirrors the centre through both axes.
                    180 -> Camera(w, h, fx, fy, w - cx, h - cy, rotationDeg = 180)
                    // Counter-clockwise: x becomes y, y becomes w - x.
                    270 -> Camera(h, w, fy, fx, cy, w - cx, rotationDeg = 270)
                    else -> Camera(w, h, fx, fy, cx, cy, rotationDeg = 0)
                }
        }
    }

    /** One captured photo with its raw pose record (position followed by rotation quaternion). */
    class Shot(
        val n: Int,
        val tS: Float,
        val epoch: Int,
        val raw: FloatArray,
        val file: File? = null,
        val camera: Camera? = null,
        /** 0 means no spot; otherwise the spot whose frame and floor place this shot. */
        val spot: Int = 0,
        val iso: Int = 0,
        val exposureNs: Long = 0,
    )
}
