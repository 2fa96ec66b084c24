package com.solnovo.arcapture

/** Scan-room reticle states. */
enum class ReticleState { GREEN, AMBER, HOLD, GIVEN_UP, RED }
