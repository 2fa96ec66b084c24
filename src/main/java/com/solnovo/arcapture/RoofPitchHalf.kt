package com.solnovo.arcapture

// One half of the roof: its pitch, and whether it was read.
class RoofPitchHalf(val pitch: Float, val read: Boolean)
