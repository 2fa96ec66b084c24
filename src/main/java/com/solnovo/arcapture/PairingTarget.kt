package com.solnovo.arcapture

/**
 * What the user pairs against: the origin the device token is requested from and the
 * 8-character code the web app displays.
 */
data class PairingTarget(val origin: String, val code: String)
