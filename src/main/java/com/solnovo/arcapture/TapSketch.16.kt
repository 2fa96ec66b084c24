package com.solnovo.arcapture

import kotlin.math.cos
import kotlin.math.sin

/**
 * The tap sketch model: a stack of taps, a perimeter chain and the floor
 * outline fitted across its corners.
 *
 * Taps are kept raw in the frame of their own capture epoch and mapped
 * through that epoch's frame whenever they are read.
 */
class TapSketch {
  private var pending: Tap? = null
  private val pendingStairs = ArrayList<Tap>()
  val closets = HashSet<Int>()
  val floorCells = HashSet<Long>()
  val ceilingCells = HashSet<Long>()

  /** Floor width and depth, in metres. */
  class Dims(val widthM: Float, val depthM: Float)

  /** A wet line laid out along a wall edge. */
  class PlacedWet(
    val line: WetLine,
    val number: Int,
    val edge: Int,
    val fromM: Float,
    val toM: Float,
    val heightM: Float,
  ) {
    // Not clamped: toM below fromM gives a negative length.
    val lengthM: Float
      get() = toM - fromM
  }

  class Point(val x: Float, val y: Float, val z: Float)

  class WallEndPoints(val p: Point, val q: Point, val key: String = "")

  /** A read-only view of the sketch's state, ready to draw. */
  class Snapshot(
    val corners: List<Point>,
    val items: List<Item>,
    val walls: List<Item>,
    val pending: Point?,
    val pendingLabel: Label?,
    val outline: Outline?,
    /** Why the outline could not be fitted, if it wasn't. */
    val outlineError: String?,
    val dims: Dims?,
    val placed: List<PlacedOpening>,
    // Perimeter chain as packed x,y pairs.
    val chainXy: FloatArray = FloatArray(0),
    val chainTapped: BooleanArray = BooleanArray(0),
    // Rotation and translation that map these coordinates into the
    // reference frame (see [toReference]).
    val frameTheta: Float = 0f,
    val frameTx: Float = 0f,
    val frameTy: Float = 0f,
    val cornerShifted: BooleanArray = BooleanArray(corners.size),
    val wallEnds: List<WallEndPoints> = emptyList(),
    val stairs: List<Stairs> = emptyList(),
    val pendingStairs: List<Point> = emptyList(),
    val cabinets: List<Cabinet> = emptyList(),
    val placedCabinets: List<PlacedCabinet> = emptyList(),
    val hasCorrections: Boolean = false,
    val cornerKeys: List<String> = List(corners.size) { "" },
    // One flag per chain segment.
    val chainHeld: BooleanArray = BooleanArray(maxOf(chainXy.size / 2 - 1, 0)),
    val closets: Set<Int> = emptySet(),
    // Wet lines placed on their wall edges.
    val wet: List<PlacedWet> = emptyList(),
    val floorCells: Set<Long> = emptySet(),
    val ceilingCells: Set<Long> = emptySet(),
  ) {
    /** Maps an overlay position to reference-frame metres by rotating
     *  through frameTheta and shifting by (frameTx, frameTy). */
    fun toReference(x: Float, y: Float): Point {
      val c = cos(frameTheta); val s = sin(frameTheta)
      // With frameTheta = π/2, c = 0 and s = 1, so (1, 0) maps to (frameTx, 1 + frameTy).
      return Point(c * x - s * y + frameTx, s * x + c * y + frameTy, 0f)
    }
  }

  class StairFoot(val edge: Int, val fromM: Float, val widthM: Float)

  // A staircase from four taps: 0-1 one end, 2-3 the other.
  class Stairs(
    val taps: List<Tap>,
    // Corners laid on the outline; null falls back to the tapped points.
    private val onOutline: List<Point>? = null,
    val stretchedFromM: Float = Float.NaN,
    // Defaults to true whenever a laid outline is given.
    private val laidIntoNotch: Boolean = onOutline != null,
  ) {
    val snapped: Boolean
      get() = laidIntoNotch

    /** Corners as laid: 0-1 the bottom, 2-3 the top. */
    val points: List<Point>
      get() {
        val q = onOutline ?: asTapped
        if (bottomFirst) return q
        // Top pair came first: swap the pairs.
        return listOf(q[2], q[3], q[0], q[1])
      }

    val asTapped: List<Point>
      get() = taps.map { tap -> tap.point }

    private fun pairUpM(a: Int, b: Int): Float {
      val ma = taps.getOrNull(a)?.aboveFloorM ?: Float.NaN
      val mb = taps.getOrNull(b)?.aboveFloorM ?: Float.NaN
      // NaN when a tap is missing or has no floor height; getOrNull keeps short tap lists from
      // throwing here.
      return if (ma.isNaN() || mb.isNaN()) Float.NaN else (ma + mb) / 2f
    }

    /** Whether taps 0-1 are the lower pair; unknown heights count as yes. */
    val bottomFirst: Boolean
      get() {
        val a = pairUpM(0, 1)
        val b = pairUpM(2, 3)
        if (a.isNaN() || b.isNaN()) return true
        // Pair 0-1 stays the bottom unless pair 2-3 sits more than 0.6 m lower: with a = 1.0 and b
        // = 0.5 it stays, with b = 0.3 the pairs swap.
        return b >= a - 0.6f // 0.6 m tolerance
      }

    val direction: String
      get() = "up"

    val entryRiser: Pair<Point, Point>
      get() {
        val q = onOutline ?: asTapped
        // Reads pair 0-1 as stored, without the bottomFirst swap that points applies.
        return q[0] to q[1]
      }

    val entryUpM: Float get() = pairUpM(0, 1)
    val riseM: Float
      get() {
        val a = pairUpM(0, 1)
        val b = pairUpM(2, 3)
        // abs keeps the rise positive whichever pair was tapped first.
        return if (a.isNaN() || b.isNaN()) Float.NaN else kotlin.math.abs(b - a)
      }
    /** Mean plan length of the two sides, 0-3 and 1-2. */
    val runM: Float
      get() {
        val q = points
        // Needs four corners; sides of 3.0 m and 3.2 m give 3.1 m.
        return (planDistance(q[0], q[3]) + planDistance(q[1], q[2])) / 2f
      }
    val widthM: Float
      get() {
        val q = points
        return (planDistance(q[0], q[1]) + planDistance(q[2], q[3])) / 2f
      }
  }

  /**
   * Inner so each tap can reach the sketch's frames for its epoch.
   */
  inner class Tap(
    val label: Label,
    val left: Boolean,
    raw: Point,
    val epoch: Int,
    val distanceM: Float,
    val estimated: Boolean,
    val tS: Float,
    val floorZ: Float = Float.NaN,
    val ceilingM: Float = Float.NaN,
    val seq: Int = 0,
    val cameraRaw: Point? = null,
    val readKind: String? = null,
    val altRaw: Point? = null,
  ) {
    var tier: Tier? = null
      internal set

    // Position in the frame of this tap's own epoch.
    var raw: Point = raw
      internal set

    var id: Int = -1
      internal set

    val readOutside: Boolean
      get() = altRaw != null && (readKind == "outside-snap" || readKind == "outside")

    val camera: Point?
      get() {
        val cameraRaw = this.cameraRaw
        return if (cameraRaw != null) frames.frameOf(epoch).apply(cameraRaw) else null
      }

    val altPoint: Point?
      get() {
        val altRaw = this.altRaw
        return if (altRaw != null) frames.frameOf(epoch).apply(altRaw) else null
      }

    val rawX: Float
      get() = raw.x

    val rawY: Float
      get() = raw.y

    val rawZ: Float
      get() = raw.z

    val point: Point
      get() = frames.frameOf(epoch).apply(raw)

    val aboveFloorM: Float
      get() {
        if (floorZ.isNaN()) return Float.NaN
        // NaN without a floor reading, which carries through pairUpM into bottomFirst, riseM and
        // entryUpM.
        return point.z - floorZ
      }
  }

  class TappedCorner(val number: Int, val point: Point)
}
