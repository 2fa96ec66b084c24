package com.solnovo.arcapture

import kotlin.comparisons.compareValues
import kotlin.math.atan2

/** Orders vertex indices by their angle around the point (sx, sy). */
internal class LapAngleComparator<T>(
	private val vs: List<TapSketch.Vertex>, private val sy: Float, private val sx: Float
) : Comparator<Int> {
	/**
	 * atan2 gives angles from -π to π, so vertices are ordered from the negative x side round;
	 * equal angles compare equal.
	 */
	override fun compare(a: Int, b: Int): Int {
		val angleA = atan2((vs[a].y - sy).toDouble(), (vs[a].x - sx).toDouble()).toFloat()
		val angleB = atan2((vs[b].y - sy).toDouble(), (vs[b].x - sx).toDouble()).toFloat()
		return compareValues(angleA, angleB)
	}
}
