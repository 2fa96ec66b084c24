package com.solnovo.arcapture

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pose math for capture spots: sensor rotation → world/camera frames,
 * heading and pitch of the lens, and pivot/lens placement on the rig.
 *
 * ```
 *   R_device  = M · R_sensor
 *   R_camera  = R_device · deviceToCamera
 * ```
 */
object SpotPose {
    /** Ring height offsets, metres, chosen by pitch band in [ringRiseM]. */
    const val UP_RING_M = 0.12f
    const val DOWN_RING_M = -0.25f

    /** Pivot → lens distance, metres. */
    const val LEVER_M = 0.20f

    /** Constant axis remap applied to the sensor rotation; the device forward is `(−R[2], −R[5], −R[8])`. */
    val M = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, -1f, 0f)

    /** Rotation between device axes and camera axes for the given screen rotation, degrees. */
    fun deviceToCamera(rotationDeg: Int): FloatArray = when ((rotationDeg % 360 + 360) % 360) {
        // The rotation is first folded into 0..359, so −90 takes the 270 case. Anything that is
        // not a multiple of 90 gets the identity.
        90 -> floatArrayOf(0f, 1f, 0f, -1f, 0f, 0f, 0f, 0f, 1f)
        180 -> floatArrayOf(-1f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 1f)
        270 -> floatArrayOf(0f, -1f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
        else -> floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
    }

    /**
     * psiRad is in radians but tiltDeg is in degrees.
     */
    class Calib(val psiRad: Float, val tiltDeg: Float)

    /**
     * Solve ψ (frame heading offset) and tilt from a camera quaternion and the
     * sensor rotation taken at the same instant.
     */
    fun calibrate(cameraQuat: FloatArray, sensorR: FloatArray, rotationDeg: Int): Calib {
        /**
         * cameraQuat is RY(ψ)·M·S·deviceToCamera. Multiplying by each factor's transpose (a
         * rotation's inverse) leaves RY(ψ) plus any tilt error, where [2] is sin ψ and [0] is cos
         * ψ.
         */
        val rWorld = mul(mul(mul(quatToMatrix(cameraQuat), transpose(deviceToCamera(rotationDeg))), transpose(sensorR)), transpose(M))
        val psi = atan2(rWorld[2].toDouble(), rWorld[0].toDouble()).toFloat()
        /**
         * [4] is 1 when there is no tilt, giving 0°. The clamp keeps acos off NaN when float drift
         * pushes it past ±1.
         */
        val tilt = Math.toDegrees(Math.acos(rWorld[4].coerceIn(-1f, 1f).toDouble())).toFloat()
        return Calib(psi, tilt)
    }

    /** Heading-calibrated R_world for one frame: RY(ψ)·M·sensor. */
    fun deviceToWorld(psiRad: Float, sensorR: FloatArray): FloatArray = mul(ry(psiRad), mul(M, sensorR))

    /** Lens forward in device space: −R[:,2] (the camera looks out of −z). */
    fun forward(d: FloatArray) = floatArrayOf(-d[2], -d[5], -d[8])

    /** Lens compass heading, degrees (0 = +x of rotation-vector space, +90 = +z). */
    fun headingDeg(f: FloatArray) = Math.toDegrees(atan2(f[2].toDouble(), f[0].toDouble())).toFloat()

    /** Pitch above the horizon, degrees; 0 for a zero-length vector. */
    fun pitchDeg(f: FloatArray): Float {
        val n = sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2])
        if (n < 1e-6f) return 0f
        return Math.toDegrees(asin((f[1] / n).coerceIn(-1f, 1f).toDouble())).toFloat()
    }

    /** Quaternion of the lens for device rotation [d] at the given screen rotation. */
    fun cameraQuat(d: FloatArray, rotationDeg: Int): FloatArray = matrixToQuat(mul(d, deviceToCamera(rotationDeg)))

    /** Quaternion (x, y, z, w) starting at [at] → 3×3. */
    fun quatToMatrix(q: FloatArray, at: Int = 0): FloatArray {
        // q must be unit length, because the formula never normalises it.
        val (x, y, z, w) = listOf(q[at], q[at + 1], q[at + 2], q[at + 3])
        val (x2, y2, z2) = listOf(x * x, y * y, z * z)
        return floatArrayOf(
            1 - 2 * (y2 + z2), 2 * (x * y - w * z), 2 * (x * z + w * y),
            2 * (x * y + w * z), 1 - 2 * (x2 + z2), 2 * (y * z - w * x),
            2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x2 + y2),
        )
    }

    /** 3×3 → quaternion (x, y, z, w). */
    fun matrixToQuat(m: FloatArray): FloatArray {
        val trace = m[0] + m[4] + m[8]
        // Each branch keys on the largest of the trace and the diagonal, so s never comes from
        // near zero. Example: diag(−1,−1,1) reaches the last branch with s = 4 and gives (0, 0, 1,
        // 0).
        return if (trace > 0) {
            val s = sqrt(trace + 1f) * 2f
            floatArrayOf((m[7] - m[5]) / s, (m[2] - m[6]) / s, (m[3] - m[1]) / s, s * 0.25f)
        } else if (m[0] > m[4] && m[0] > m[8]) {
            val s = sqrt(1f + m[0] - m[4] - m[8]) * 2f
            floatArrayOf(s * 0.25f, (m[1] + m[3]) / s, (m[2] + m[6]) / s, (m[7] - m[5]) / s)
        } else if (m[4] > m[8]) {
            val s = sqrt(1f + m[4] - m[0] - m[8]) * 2f
            floatArrayOf((m[1] + m[3]) / s, s * 0.25f, (m[5] + m[7]) / s, (m[2] - m[6]) / s)
        } else {
            val s = sqrt(1f + m[8] - m[0] - m[4]) * 2f
            floatArrayOf((m[2] + m[6]) / s, (m[5] + m[7]) / s, s * 0.25f, (m[3] - m[1]) / s)
        }
    }

    /**
     * Pivot position for a lens at ([x], [y], [z]): [LEVER_M] behind it along the
     * level heading, lowered by the ring rise for [pitchDeg].
     */
    fun pivot(x: Float, y: Float, z: Float, forward: FloatArray, pitchDeg: Float): FloatArray {
        // A lens looking straight up or down has no level heading, so the pivot keeps the lens x
        // and z. This is the exact inverse of cameraAt for the same forward and pitch.
        val (ux, uz) = level(forward)
        return floatArrayOf(x - ux * LEVER_M, y - ringRiseM(pitchDeg), z - uz * LEVER_M)
    }

    /** Level (x, z) position [LEVER_M] behind a lens at ([x], [z]). */
    fun bodyAt(x: Float, z: Float, forward: FloatArray): FloatArray {
        val (ux, uz) = level(forward)
        return floatArrayOf(x - ux * LEVER_M, z - uz * LEVER_M)
    }

    /**
     * Lens position from a pivot: [LEVER_M] ahead along the level heading,
     * raised by the ring rise for [dotPitchDeg].
     */
    fun cameraAt(pivot: FloatArray, forward: FloatArray, dotPitchDeg: Float): FloatArray {
        val (ux, uz) = level(forward)
        return floatArrayOf(pivot[0] + ux * LEVER_M, pivot[1] + ringRiseM(dotPitchDeg), pivot[2] + uz * LEVER_M)
    }

    /** Horizontal (x,z) unit direction of the lens, pitch dropped. */
    private fun level(f: FloatArray): Pair<Float, Float> {
        val len = sqrt(f[0] * f[0] + f[2] * f[2])
        // A near-vertical forward has no stable heading, so returning (0, 0) drops the lever
        // offset.
        if (len < 1e-3f) return 0f to 0f
        return f[0] / len to f[2] / len
    }

    /** Ring height offset for a pitch: down below −20°, up above 15°, else level. */
    fun ringRiseM(pitchDeg: Float): Float = when {
        // Both bounds are strict, so exactly −20° or 15° stays level. The −40° and +30° rings of
        // SpotTargets.RINGS land in the down and up bands.
        pitchDeg < -20f -> DOWN_RING_M
        pitchDeg > 15f -> UP_RING_M
        else -> 0f
    }

    /**
     * Writes a 4×4 view matrix from device rotation [d], rotated in-plane
     * about the lens axis by [displayRotation] quarter turns.
     */
    fun viewMatrix(d: FloatArray, out: FloatArray, displayRotation: Int = 0) {
        val (cs, sn) = when ((displayRotation % 4 + 4) % 4) {
            1 -> 0f to 1f
            2 -> -1f to 0f
            3 -> 0f to -1f
            else -> 1f to 0f
        }
        // Only the rotation block and [15] are written below, so the rest must start at zero. With
        // no translation, the view sits at the origin.
        out.fill(0f)
        for (i in 0..2) {
            val (dx, dy) = d[3 * i] to d[3 * i + 1]
            // Column-major: column i takes row i of d, so the block is dᵀ, the inverse of d. Its x
            // and y rows are turned in-plane.
            out[4 * i] = dx * cs - dy * sn
            out[4 * i + 1] = dx * sn + dy * cs
            out[4 * i + 2] = d[3 * i + 2]
        }
        out[15] = 1f
    }

    /** world point × view × proj. */
    fun project(proj: FloatArray, view: FloatArray, x: Float, y: Float, z: Float, out: FloatArray) {
        // Column-major, with the point taken at w = 1. out receives clip coordinates, with no
        // divide by w.
        val (vx, vy, vz, vw) = FloatArray(4) { i -> view[i] * x + view[i + 4] * y + view[i + 8] * z + view[i + 12] }
        for (i in 0..3) out[i] = proj[i] * vx + proj[i + 4] * vy + proj[i + 8] * vz + proj[i + 12] * vw
    }

    /**
     * Row-major rotation about +y. calibrate recovers a as atan2([2], [0]).
     */
    fun ry(a: Float): FloatArray {
        val (c, s) = cos(a) to sin(a)
        return floatArrayOf(c, 0f, s, 0f, 1f, 0f, -s, 0f, c)
    }

    fun mul(a: FloatArray, b: FloatArray) = FloatArray(9) { idx ->
        val i = idx / 3
        val j = idx % 3
        a[3 * i] * b[j] + a[3 * i + 1] * b[j + 3] + a[3 * i + 2] * b[j + 6]
    }

    fun transpose(a: FloatArray) = floatArrayOf(a[0], a[3], a[6], a[1], a[4], a[7], a[2], a[5], a[8])
}
