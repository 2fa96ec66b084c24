package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * The spin-scan plan: which way to face, and which slots are done.
 *
 *  - The level ring: [level] yaw slots at pitch 0°.
 *  - Then, once the level ring is complete, the floor ring: [floor] yaw slots at
 *    pitch [FLOOR_PITCH_DEG].
 *
 * Times are in nanoseconds.
 */
class SpinPlan(
    val level: Int = LEVEL_SLOTS,
    val floor: Int = FLOOR_SLOTS,
) {
    val slots = level + floor

    /** Yaw step per level slot and per floor slot. */
    private val levelStep = 360f / level
    /**
     * With no floor slots the step is never used for a slot; 360 only keeps the division off zero.
     */
    private val floorStep = if (floor > 0) 360f / floor else 360f

    /** Heading the user was facing when the scan started; slot 0 is dead ahead. */
    var startDeg = Float.NaN
        private set

    /**
     * Indexed level slots first (0 until level), then floor slots (level until slots).
     */
    private val taken = BooleanArray(slots)
    val takenCount: Int get() = taken.count { it }
    fun isTaken(slot: Int) = taken[slot]
    val done: Boolean get() = takenCount == slots

    /** The level ring is swept. */
    val levelDone: Boolean get() = (0 until level).all { taken[it] }

    /** Slot currently asked for; -1 = none. */
    var asked = -1
        private set

    // -------- which ring is open -----------------------------------------------

    /**
     * A slot is open when its ring is the active one: level slots until the level
     * ring is complete, then floor slots.
     */
    fun isOpen(slot: Int): Boolean = if (slot < level) !levelDone else levelDone

    /** The camera pitch the open floor ring asks for; 0 everywhere else. */
    val ringPitch: Float get() = if (levelDone && floor > 0) FLOOR_PITCH_DEG else 0f

    // -------- geometry ---------------------------------------------------------

    fun start(headingDeg: Float) {
        startDeg = norm(headingDeg)
        taken.fill(false)
        asked = -1
        holding = -1
    }

    /** Heading a slot asks for; each ring is spaced by its own step. */
    fun headingOf(slot: Int): Float =
        if (slot < level) norm(startDeg + slot * levelStep)
        else norm(startDeg + (slot - level) * floorStep)

    /** Pitch a slot asks for (0 level, [FLOOR_PITCH_DEG] floor). */
    fun pitchOf(slot: Int): Float = if (slot < level) 0f else FLOOR_PITCH_DEG

    /** The open-ring slot your current heading faces, or -1. */
    fun facing(headingDeg: Float): Int {
        // Before start() there is no reference heading, so nothing can be faced.
        if (startDeg.isNaN()) return -1
        val (start, count, step) =
            if (levelDone && floor > 0) Triple(level, floor, floorStep)
            else Triple(0, level, levelStep)
        // Rounds to the nearest slot and wraps, e.g. step 30°, offset 350° gives 11.67, which
        // rounds to 12 and wraps to 0 with 12 slots.
        val slot = start + (norm(headingDeg - startDeg) / step).roundToInt() % count
        // Only ±AIM_DEG around a slot counts, so most headings between slots face nothing.
        return if (abs(diff(headingDeg, headingOf(slot))) <= AIM_DEG) slot else -1
    }

    /**
     * Due for capture: facing an open, untaken slot, pitch within [LEVEL_DEG] of the
     * slot's, turning no faster than [HOLD_SPEED_DEG_S], and nothing already asked.
     */
    fun due(headingDeg: Float, pitchDeg: Float, speedDegS: Float): Int {
        // A pending ask blocks every new capture until took() or failed() clears it.
        if (asked >= 0) return -1
        val slot = facing(headingDeg)
        if (slot < 0 || taken[slot]) return -1
        if (abs(pitchDeg - pitchOf(slot)) > LEVEL_DEG) return -1
        if (speedDegS > HOLD_SPEED_DEG_S) return -1
        return slot
    }

    // -------- dwell -----------------------------------------------------------

    private var holdSinceNs = 0L

    /** Slot whose dwell is running; -1 = none. */
    var holding = -1
        private set

    /** Starts/continues the stillness dwell; returns the slot once held [HOLD_NS]. */
    fun hold(headingDeg: Float, pitchDeg: Float, speedDegS: Float, nowNs: Long): Int {
        if (asked >= 0) return -1
        val slot = due(headingDeg, pitchDeg, speedDegS)
        // Any frame not due drops the dwell, so a later due frame restarts the full HOLD_NS.
        if (slot < 0) {
            holding = -1
            return -1
        }
        // The timer is reset only when the due slot changes, so continuous frames on one slot
        // accumulate.
        if (holding != slot) {
            holding = slot
            holdSinceNs = nowNs
        }
        return if (nowNs - holdSinceNs >= HOLD_NS) slot else -1
    }

    /** 0..1 dwell progress; 1 while a slot is asked, 0 when nothing is held. */
    fun holdProgress(nowNs: Long): Float {
        if (asked >= 0) return 1f
        val slot = holding
        if (slot < 0) return 0f
        // For example, 300 ms held of 600 ms gives 0.5.
        return ((nowNs - holdSinceNs).toFloat() / HOLD_NS).coerceIn(0f, 1f)
    }

    fun ask(slot: Int) { asked = slot }

    fun took(slot: Int) {
        // An out-of-range slot marks nothing but still clears asked and holding.
        if (slot >= 0 && slot < slots) taken[slot] = true
        if (asked == slot) asked = -1
        if (holding == slot) holding = -1
    }

    /**
     * The slot stays untaken, so it can become due again after a fresh dwell.
     */
    fun failed(slot: Int) {
        if (asked == slot) asked = -1
        if (holding == slot) holding = -1
    }

    // -------- guidance ---------------------------------------------------------

    /** Nearest open, untaken slot by yaw proximity; -1 when the open ring is swept. */
    fun next(headingDeg: Float): Int {
        var best = -1
        var bestD = Float.MAX_VALUE
        for (slot in 0 until slots) {
            if (taken[slot] || !isOpen(slot)) continue
            val d = abs(diff(headingOf(slot), headingDeg))
            if (d < bestD) {
                best = slot
                bestD = d
            }
        }
        return best
    }

    /** Signed degrees to turn toward [next]; NaN when done. */
    fun nextTurn(headingDeg: Float): Float {
        val slot = next(headingDeg)
        // Positive means the slot lies at a larger heading than the current one.
        return if (slot < 0) Float.NaN else diff(headingOf(slot), headingDeg)
    }

    companion object {
        const val LEVEL_SLOTS = 12      // 30° of turn between level facings
        const val FLOOR_SLOTS = 6       // 60° between floor-ring facings
        /** Pitch of the floor ring. */
        const val FLOOR_PITCH_DEG = -55f
        const val AIM_DEG = 3.5f        // within this of a slot's heading counts
        const val LEVEL_DEG = 12f       // pitch must be within this of the slot's
        /** Stillness dwell needed before a slot fires. */
        const val HOLD_NS = 600_000_000L
        /** Turn speed above which a slot isn't due. */
        const val HOLD_SPEED_DEG_S = 6f

        /** Shortest signed difference a - b, degrees, in (-180, 180]. */
        fun diff(a: Float, b: Float): Float {
            // Kotlin % keeps the sign of a - b, so d is in (-360, 360) before folding. For
            // example, diff(10, 350) gives -340, which becomes 20.
            var d = (a - b) % 360f
            if (d > 180f) d -= 360f
            if (d <= -180f) d += 360f
            return d
        }

        /** Wraps a heading into [0, 360). */
        fun norm(deg: Float): Float {
            // For example, -30 % 360 is -30, which maps to 330.
            val d = deg % 360f
            return if (d < 0f) d + 360f else d
        }
    }
}
