package com.solnovo.arcapture

/**
 * Pure reticle-state rules. No Android dependencies.
 *
 * Priority order (highest first):
 *  1. RED    — not tracking
 *  2. HOLD   — held
 *  3. GREEN  — aiming
 *  4. GIVEN_UP — depth dead
 *  5. AMBER  — raw depth negative or older than 1.5 s
 *  6. AMBER  — ring pixels below the minimum
 *  7. GREEN
 */
object ReticlePolicy {

    /** Raw-depth age beyond which the reticle turns AMBER. */
    const val MAX_RAW_AGE_NS: Long = 1_500_000_000L

    fun state(
        tracking: Boolean,
        rawAgeNs: Long,
        ringPixels: Int,
        minPixels: Int,
        held: Boolean = false,
        depthDead: Boolean = false,
        aim: Boolean = false,
    ): ReticleState = when {
        !tracking -> ReticleState.RED
        held -> ReticleState.HOLD
        // Aiming outranks dead depth and the staleness checks.
        aim -> ReticleState.GREEN
        depthDead -> ReticleState.GIVEN_UP
        // A negative age also counts as stale, as does any age over 1.5 s.
        rawAgeNs < 0 || rawAgeNs > MAX_RAW_AGE_NS -> ReticleState.AMBER
        ringPixels < minPixels -> ReticleState.AMBER
        else -> ReticleState.GREEN
    }
}
