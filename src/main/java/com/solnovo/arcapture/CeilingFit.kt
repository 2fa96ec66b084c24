package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * Fits the captured ceiling samples into a height model. A ceiling is flat,
 * a single slope, or vaulted.
 *
 * The shape is read from where the samples sit:
 *  - one plane that slopes across the footprint → [Shape.SLOPED]
 *  - a peak well above the rest of the ceiling  → [Shape.VAULTED]
 *  - one plane level everywhere                 → [Shape.FLAT]
 */
object CeilingFit {

  /** The assumed ceiling height when nothing was measured (8'). */
  const val DEFAULT_CEILING_M = 2.4384f

  /** Above this RMS residual a single plane is a poor fit: the ceiling is not one slope. */
  const val MAX_RESIDUAL_M = 0.08f

  /** A rise smaller than this reads as flat. */
  const val FLAT_RISE_M = 0.12f

  /**
   * A ceiling point at least this far from the nearest wall is read as sitting
   * inside the room rather than at an eave.
   */
  const val EAVE_REACH_M = 1.0f

  /**
   * A run shorter than this fraction of the footprint's extent along the slope
   * is read as reaching a ridge rather than the opposite wall.
   */
  const val VAULT_RUN_FRACTION = 0.67f

  const val VAULT_INSET_M = 1.0f

  /** A plane needs at least three non-collinear samples. */
  const val MIN_SAMPLES = 3

  enum class Shape { FLAT, SLOPED, VAULTED }

  /**
   * x and y are plan coordinates in the same frame as polygonXy.
   */
  class Sample(val x: Float, val y: Float, val heightM: Float)

  /**
   * @param shape         which model best fits
   * @param lowM          the low edge
   * @param highM         the high edge
   * @param runM          plan distance from the low edge to the high edge along the slope
   * @param residualM     RMS vertical error of the best plane (NaN when unfit)
   * @param samples       how many samples fed the fit
   * @param measured      true when read from captures, false when it is the 8' default
   * @param uneven        true when the single-plane fit missed by more than [MAX_RESIDUAL_M]
   * @param riseX         x component of the unit uphill direction
   * @param riseY         y component of the unit uphill direction
   */
  class Ceiling(
    val shape: Shape,
    val lowM: Float,
    val highM: Float,
    val runM: Float,
    val residualM: Float,
    val samples: Int,
    val measured: Boolean,
    val uneven: Boolean,
    val riseX: Float = Float.NaN,
    val riseY: Float = Float.NaN,
    val from: String? = null,
  ) {
    val riseM: Float get() = highM - lowM

    /**
     * This is false for FLAT results, the default, coincident taps and vaults built from a single
     * tap.
     */
    val hasRise: Boolean get() = !riseX.isNaN() && !riseY.isNaN()
  }

  /** The assumed ceiling: level at 8', not measured. */
  fun defaulted(): Ceiling = Ceiling(
    Shape.FLAT, DEFAULT_CEILING_M, DEFAULT_CEILING_M, 0f, Float.NaN, 0, false, false,
  )

  /**
   * Fit the ceiling samples into a model.
   *
   * [ceilingTaps] are points the user declared to be ceiling; two or more of
   * them decide the model on their own. [polygonXy] is the space's floor
   * footprint as interleaved x, y pairs.
   */
  fun fit(
    samples: List<Sample>,
    polygonXy: FloatArray,
    ceilingTaps: List<Sample> = emptyList(),
  ): Ceiling {
    // Taps with NaN, zero or negative heights are dropped before they are counted.
    val taps = ceilingTaps.filter { !it.heightM.isNaN() && it.heightM > 0f }
    // Two or more valid taps decide the model, and the samples are ignored.
    if (taps.size >= 2) return fromTaps(taps, polygonXy)

    val data = samples.filter { !it.heightM.isNaN() && it.heightM > 0f }
    // A single declared point is all there is — hold the ceiling level at it
    // rather than fall back to the default.
    val fallback = taps.firstOrNull()?.heightM ?: Float.NaN
    if (data.isEmpty()) {
      return if (!fallback.isNaN()) Ceiling(Shape.FLAT, fallback, fallback, 0f, Float.NaN, 0, true, false)
      else defaulted()
    }
    val flat = data.sumOf { it.heightM.toDouble() }.toFloat() / data.size
    val declared = Ceiling(Shape.FLAT, flat, flat, 0f, Float.NaN, data.size, true, false)

    // Fewer than six values means fewer than three footprint corners, so no slope can be measured.
    if (data.size < MIN_SAMPLES || polygonXy.size < 6) return withPeak(declared, fallback, polygonXy)
    val plane = plane(data) ?: return withPeak(declared, fallback, polygonXy)
    val residualM = residual(data, plane)

    if (residualM > MAX_RESIDUAL_M) {
      // The samples don't lie on one plane: keep the average, flagged as uneven.
      return withPeak(
        Ceiling(Shape.FLAT, flat, flat, 0f, residualM, data.size, true, true),
        fallback, polygonXy,
      )
    }

    // Height of the fitted plane over each footprint corner.
    var lowest = Float.MAX_VALUE
    var highest = -Float.MAX_VALUE
    var i = 0
    // A trailing odd value has no partner and is skipped.
    while (i + 1 < polygonXy.size) {
      val z = plane.at(polygonXy[i], polygonXy[i + 1])
      lowest = minOf(lowest, z)
      highest = maxOf(highest, z)
      i += 2
    }
    // Rise is judged at the footprint corners, not at the samples. A gradient of 0.05 across a 2 m
    // room rises 0.1 m, which still reads as flat.
    if (highest - lowest < FLAT_RISE_M) {
      return withPeak(
        Ceiling(Shape.FLAT, flat, flat, 0f, residualM, data.size, true, false),
        fallback, polygonXy,
      )
    }

    // The run follows the plane's gradient (a, b), and the low and high edges are corner heights
    // of the plane.
    val run = extentAlong(polygonXy, plane.a, plane.b)
    // len is non-zero here, because a rise of at least FLAT_RISE_M needs a non-zero gradient.
    val len = hypot(plane.a.toDouble(), plane.b.toDouble()).toFloat()
    return withPeak(
      Ceiling(Shape.SLOPED, lowest, highest, run, residualM, data.size, true, false, plane.a / len, plane.b / len),
      fallback, polygonXy,
    )
  }

  /**
   * A model from declared ceiling points: the lowest and highest taps give the
   * low and high edges. The uphill direction is the inward normal of the wall
   * the low tap sits on when there is one, otherwise the direction from the low
   * tap to the high one.
   */
  private fun fromTaps(taps: List<Sample>, polygonXy: FloatArray): Ceiling {
    // taps holds at least two entries here, so neither lookup returns null.
    val low = taps.minByOrNull { it.heightM }!!
    val high = taps.maxByOrNull { it.heightM }!!
    val flat = taps.sumOf { it.heightM.toDouble() }.toFloat() / taps.size
    if (high.heightM - low.heightM < FLAT_RISE_M) {
      return Ceiling(Shape.FLAT, flat, flat, 0f, Float.NaN, taps.size, true, false)
    }
    val normal = eaveNormal(polygonXy, low, high)
    val dx = high.x - low.x
    val dy = high.y - low.y
    val (x, y) = if (normal != null) {
      normal
    } else {
      val len = hypot(dx.toDouble(), dy.toDouble()).toFloat()
      // Taps at one plan point give a NaN direction. isRidge then reads them as VAULTED.
      if (len > 1e-6f) Pair(dx / len, dy / len) else Pair(Float.NaN, Float.NaN)
    }
    // When a wall normal is used, run is the low-to-high offset projected onto it. A positive
    // score keeps it above zero.
    val run = if (normal != null) dx * x + dy * y else hypot(dx.toDouble(), dy.toDouble()).toFloat()
    val shape = if (isRidge(polygonXy, low, high, run, x, y)) Shape.VAULTED else Shape.SLOPED
    return Ceiling(shape, low.heightM, high.heightM, run, Float.NaN, taps.size, true, false, x, y)
  }

  /**
   * The inward unit normal of the wall the low tap sits against (within
   * [EAVE_REACH_M]) that best points towards the high tap, or null when no such
   * wall points towards it.
   */
  private fun eaveNormal(polygonXy: FloatArray, low: Sample, high: Sample): Pair<Float, Float>? {
    if (polygonXy.size < 6) return null
    val n = polygonXy.size / 2
    // Twice the signed area: positive for a counter-clockwise footprint.
    var area = 0f
    for (i in 0 until n) {
      val j = (i + 1) % n
      area += polygonXy[i * 2] * polygonXy[j * 2 + 1] - polygonXy[j * 2] * polygonXy[i * 2 + 1]
    }
    val dx = high.x - low.x
    val dy = high.y - low.y
    val len = hypot(dx.toDouble(), dy.toDouble()).toFloat()
    if (len < 1e-6f) return null
    var best = 0f
    var result: Pair<Float, Float>? = null
    for (i in 0 until n) {
      val j = (i + 1) % n
      val ax = polygonXy[i * 2]
      val ay = polygonXy[i * 2 + 1]
      val bx = polygonXy[j * 2]
      val by = polygonXy[j * 2 + 1]
      val ex = bx - ax
      val ey = by - ay
      val edgeLen = hypot(ex.toDouble(), ey.toDouble()).toFloat()
      if (edgeLen < 1e-4f || pointToSegment(low.x, low.y, ax, ay, bx, by) > EAVE_REACH_M) continue
      val ux = ex / edgeLen
      val uy = ey / edgeLen
      // Turning the edge left gives the inward side of a counter-clockwise footprint; a clockwise
      // one turns right.
      val nx = if (area > 0f) -uy else uy
      val ny = if (area > 0f) ux else -ux
      // This is the cosine between the wall normal and the direction to the high tap. Because best
      // starts at 0, only walls facing towards the high tap can win.
      val score = (dx * nx + dy * ny) / len
      if (score > best) {
        result = Pair(nx, ny)
        best = score
      }
    }
    return result
  }

  /** Distance from (x, y) to the nearest edge of the footprint, or NaN without one. */
  private fun distanceToWall(polygonXy: FloatArray, x: Float, y: Float): Float {
    // NaN tells isRidge to skip the wall-distance test.
    if (polygonXy.size < 6) return Float.NaN
    val n = polygonXy.size / 2
    var best = Float.MAX_VALUE
    for (i in 0 until n) {
      val j = (i + 1) % n
      best = minOf(best, pointToSegment(
        x, y, polygonXy[i * 2], polygonXy[i * 2 + 1], polygonXy[j * 2], polygonXy[j * 2 + 1],
      ))
    }
    return best
  }

  private fun pointToSegment(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
    val dx = bx - ax
    val dy = by - ay
    val lenSq = dx * dx + dy * dy
    // A zero-length edge is measured as a point.
    if (lenSq < 1e-9f) return hypot((px - ax).toDouble(), (py - ay).toDouble()).toFloat()
    val t = ((px - ax) * dx + (py - ay) * dy) / lenSq
    // Clamping t keeps the closest point on the segment instead of on its infinite line.
    val cx = ax + t.coerceIn(0f, 1f) * dx
    val cy = ay + t.coerceIn(0f, 1f) * dy
    return hypot((px - cx).toDouble(), (py - cy).toDouble()).toFloat()
  }

  /**
   * Whether the high tap marks a ridge: it sits inside the room away from the
   * walls, or the run to it falls short of the footprint's extent along the slope.
   */
  private fun isRidge(polygonXy: FloatArray, low: Sample, high: Sample, run: Float, x: Float, y: Float): Boolean {
    val toWall = distanceToWall(polygonXy, high.x, high.y)
    // A high tap at least EAVE_REACH_M from every wall sits inside the room, so it is taken as a
    // ridge.
    if (!toWall.isNaN() && toWall >= EAVE_REACH_M) return true
    if (polygonXy.size < 6 || run <= 0f || x.isNaN() || y.isNaN() || hypot(x.toDouble(), y.toDouble()).toFloat() < 1e-6f) {
      return true
    }
    val eave = extentAlong(polygonXy, x, y)
    if (eave <= 0f) return true
    // For example, with 5 m of footprint along the slope, a 3 m run (under 3.35 m) is VAULTED and
    // a 4 m run is SLOPED.
    return run < eave * VAULT_RUN_FRACTION
  }

  /**
   * Applies a single declared height: well above the fitted ceiling it becomes
   * the peak of a vault; otherwise a flat ceiling is held level at it.
   */
  private fun withPeak(base: Ceiling, peakM: Float, polygonXy: FloatArray): Ceiling {
    if (!peakM.isNaN()) {
      // The negated test also handles NaN, though NaN is ruled out above. A tap more than
      // FLAT_RISE_M above the high edge becomes the peak of a vault over any base shape. The run
      // is half the larger bounding-box side, so a 6 m by 4 m room gives a 3 m run.
      if (!(peakM <= base.highM + FLAT_RISE_M)) {
        val span = if (polygonXy.size >= 6) largestSpan(polygonXy) else 0f
        // No uphill direction is passed, so hasRise is false on this vault.
        return Ceiling(Shape.VAULTED, base.lowM, peakM, span / 2f, base.residualM, base.samples, base.measured, base.uneven)
      }
      // A tap within FLAT_RISE_M of the high edge only levels a flat base; a sloped base ignores
      // it.
      if (base.shape == Shape.FLAT) {
        return Ceiling(Shape.FLAT, peakM, peakM, 0f, base.residualM, base.samples, true, base.uneven)
      }
    }
    return base
  }

  /** A fitted plane z = a·x + b·y + c. */
  private class Plane(val a: Float, val b: Float, val c: Float) {
    fun at(x: Float, y: Float): Float = a * x + b * y + c
  }

  /**
   * The best-fit plane through [samples] by linear least squares, or null when
   * they are (near-)collinear and so determine no plane.
   */
  private fun plane(samples: List<Sample>): Plane? {
    var sxx = 0.0; var sxy = 0.0; var syy = 0.0; var sx = 0.0; var sy = 0.0
    var sxz = 0.0; var syz = 0.0; var sz = 0.0; var n = 0.0
    for (s in samples) {
      val x = s.x.toDouble(); val y = s.y.toDouble(); val z = s.heightM.toDouble()
      sxx += x * x; sxy += x * y; syy += y * y; sx += x; sy += y
      sxz += x * z; syz += y * z; sz += z; n += 1.0
    }
    // Normal equations for the three plane coefficients.
    val m00 = sxx; val m01 = sxy; val m02 = sx
    val m10 = sxy; val m11 = syy; val m12 = sy
    val m20 = sx;  val m21 = sy;  val m22 = n
    val det = m00 * (m11 * m22 - m12 * m21) -
      m01 * (m10 * m22 - m12 * m20) +
      m02 * (m10 * m21 - m11 * m20)
    // The threshold is absolute, so it applies to the raw sums. Collinear samples make the matrix
    // singular.
    if (abs(det) < 1e-9) return null
    val r0 = sxz; val r1 = syz; val r2 = sz
    val a = (r0 * (m11 * m22 - m12 * m21) - m01 * (r1 * m22 - m12 * r2) + m02 * (r1 * m21 - m11 * r2)) / det
    val b = (m00 * (r1 * m22 - m12 * r2) - r0 * (m10 * m22 - m12 * m20) + m02 * (m10 * r2 - r1 * m20)) / det
    val c = (m00 * (m11 * r2 - r1 * m21) - m01 * (m10 * r2 - r1 * m20) + r0 * (m10 * m21 - m11 * m20)) / det
    return Plane(a.toFloat(), b.toFloat(), c.toFloat())
  }

  private fun residual(samples: List<Sample>, plane: Plane): Float {
    var sumSq = 0.0
    for (s in samples) {
      val err = (s.heightM - plane.at(s.x, s.y)).toDouble()
      sumSq += err * err
    }
    // samples is non-empty here because fit requires MIN_SAMPLES first.
    return sqrt(sumSq / samples.size).toFloat()
  }

  /** Span of [polygonXy] projected onto the unit vector (dx, dy). */
  private fun extentAlong(polygonXy: FloatArray, dx: Float, dy: Float): Float {
    val len = hypot(dx.toDouble(), dy.toDouble()).toFloat()
    if (len < 1e-6f) return 0f
    val ux = dx / len; val uy = dy / len
    var min = Float.MAX_VALUE; var max = -Float.MAX_VALUE
    var i = 0
    while (i + 1 < polygonXy.size) {
      val p = polygonXy[i] * ux + polygonXy[i + 1] * uy
      min = minOf(min, p); max = maxOf(max, p)
      i += 2
    }
    return max - min
  }

  /** The larger side of the footprint's axis-aligned bounding box. */
  private fun largestSpan(polygonXy: FloatArray): Float {
    var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
    var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
    var i = 0
    while (i + 1 < polygonXy.size) {
      minX = minOf(minX, polygonXy[i]); maxX = maxOf(maxX, polygonXy[i])
      minY = minOf(minY, polygonXy[i + 1]); maxY = maxOf(maxY, polygonXy[i + 1])
      i += 2
    }
    return maxOf(maxX - minX, maxY - minY)
  }

}
