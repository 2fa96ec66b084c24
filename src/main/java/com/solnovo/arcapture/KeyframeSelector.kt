package com.solnovo.arcapture

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Decides when an AR frame is kept as a keyframe. Pure logic. A frame is kept only when the
 * phone has moved far enough or turned far enough since the last keyframe.
 */
class KeyframeSelector(
    private val minGapNs: Long = MIN_GAP_NS,
    private val minMoveMetres: Float = MIN_MOVE_M,
    private val minTurnDeg: Float = MIN_TURN_DEG,
    private val maxKeyframes: Int = MAX_KEYFRAMES
) {
    var count = 0
        private set
    private var lastNs = 0L
    private var lastX = 0f
    private var lastZ = 0f
    private var lastYawRad = 0f

    fun reset() { count = 0; lastNs = 0L; lastX = 0f; lastZ = 0f; lastYawRad = 0f }

    /**
     * wants() never changes state; call taken() once a frame is actually kept, or later checks
     * compare against stale values.
     */
    fun wants(
        nowNs: Long, capturing: Boolean, tracking: Boolean, blurred: Boolean,
        x: Float, z: Float, yawRad: Float, spotting: Boolean = false
    ): Boolean {
        // Keyframes are only taken while capturing, tracking, sharp and not spotting.
        if (!capturing || !tracking || blurred || spotting) return false
        if (count >= maxKeyframes) return false
        // The first keyframe skips the gap, movement and turn checks.
        if (count == 0) return true
        if (nowNs - lastNs < minGapNs) return false
        val dx = x - lastX
        val dz = z - lastZ
        // Distance on the horizontal plane only; height changes never count as movement.
        val moved = sqrt(dx * dx + dz * dz)
        if (moved >= minMoveMetres) return true
        val turned = Math.toDegrees(turnRad(yawRad, lastYawRad).toDouble())
        return turned >= minTurnDeg
    }

    fun taken(nowNs: Long, x: Float, z: Float, yawRad: Float) {
        count += 1; lastNs = nowNs; lastX = x; lastZ = z; lastYawRad = yawRad
    }

    companion object {
        const val MAX_KEYFRAMES = 80
        const val MIN_GAP_NS = 1_500_000_000L
        const val MIN_MOVE_M = 0.8f
        const val MIN_TURN_DEG = 30f

        /** Smallest absolute difference between two yaw angles, in radians. */
        fun turnRad(a: Float, b: Float): Float {
            var d = abs(a - b)
            // Example: a = 3.0, b = -3.0 gives d = 6.0, folded to about 0.28.
            while (d > PI) d = (2 * PI - d).toFloat()      // normalise 0..PI across the seam
            return d
        }

        /** Horizontal heading (radians) from the negated forward axis components; when those
         *  are too short (forward nearly vertical), the up axis components are used instead. */
        fun headingRad(zx: Float, zz: Float, yx: Float, yz: Float): Float {
            var x = -zx; var z = -zz
            // A squared length under 0.09 is a horizontal length under 0.3.
            if (x * x + z * z < 0.09f) { x = yx; z = yz }
            return atan2(x.toDouble(), z.toDouble()).toFloat()
        }

    }
}
