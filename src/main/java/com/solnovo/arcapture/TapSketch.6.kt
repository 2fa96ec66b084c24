package com.solnovo.arcapture

import kotlin.math.hypot

class TapSketch(
  val frames: FrameSet,
  private val ownsFrames: Boolean,
) {
  private var awaitingDepth: Cabinet? = null

  /** Supplies a ceiling carried over from another room while this room has none measured. */
  var ceilingCarry: (() -> CarriedCeiling?)? = null
  private var ceilingTyped: TypedCeiling? = null
  var closed = false
    private set
  var closedWhereItStands = false
    private set
  private var insetsOver18 = 0
  var lapTapped = false
    private set
  private var name: String? = null
  private var pending: Tap? = null
  private var tapCamera: Point? = null
  private var tapReadKind: String? = null
  private val entries = ArrayList<Any>()
  private val pendingStairs = ArrayList<Tap>()
  private var lastTapId = -1
  private val wallFixes = LinkedHashMap<String, Float>()
  private val widthFixes = LinkedHashMap<Int, Float>()
  private val scaleWalls = LinkedHashMap<String, Float>()
  private val refindLog = ArrayList<Refind>()
  private val remeasureLog = ArrayList<Remeasure>()
  private val relinkLog = ArrayList<Relink>()
  private val refindsBeforeRelink = ArrayList<Int>()
  private var closingRoot = -1
  private var closingReseat = -1
  val closets = HashSet<Int>()
  val doorStyles = HashMap<Int, DoorStyle>()
  var lastPutOpening = -1
    private set
  private var askedToCheck = -1
  private var cornerUnitFrom = -1
  private val floorCells = HashSet<Long>()
  private val ceilingCells = HashSet<Long>()

  /** A ceiling height taken over from another room, with that room's name. */
  class CarriedCeiling(val fromName: String, val lowM: Float)

  class Point(val x: Float, val y: Float, val z: Float)

  /** A ceiling whose shape and heights were typed in rather than measured. */
  class TypedCeiling(val shape: CeilingFit.Shape, val lowM: Float, val peakM: Float)

  class WallEnd(val tap: Tap) {
    val p: Point get() = tap.point
  }

  fun ceiling(): CeilingFit.Ceiling {
    val own = ownCeiling()
    val carry = ceilingCarry
    // A measured ceiling of this room always wins. A carried one stands in as flat, with its low
    // height as the peak, and keeps this room's sample count. If the carry yields null, this
    // room's own ceiling is used.
    return if (own.measured || carry == null) own
    else carry()?.let { below ->
      CeilingFit.Ceiling(
        CeilingFit.Shape.FLAT, below.lowM, below.lowM, 0f, Float.NaN,
        own.samples, false, false, fromName = below.fromName,
      )
    } ?: own
  }

  /** A typed ceiling keeps its shape and heights; a fit of the samples only adds its run and rise. */
  fun ownCeiling(): CeilingFit.Ceiling {
    ceilingTyped?.let { t ->
      val peak = if (t.peakM.isNaN()) t.lowM else t.peakM
      // A flat typed ceiling needs no fit; only a shaped one takes its run and rise from the
      // samples.
      val shaped = if (t.shape == CeilingFit.Shape.FLAT) null else CeilingFit.fit(ceilingSamples, outlineXy(), ceilingTaps)
      return CeilingFit.Ceiling(
        t.shape, t.lowM, peak, shaped?.runM ?: 0f, Float.NaN,
        ceilingSamples.size, true, false,
        shaped?.riseX ?: Float.NaN, shaped?.riseY ?: Float.NaN,
      )
    }
    return CeilingFit.fit(ceilingSamples, outlineXy(), ceilingTaps)
  }

  private fun outlineXy(): FloatArray = outline()?.xy ?: FloatArray(0)

  private fun leansOnRoomsBefore(corners: Int, closedByWrap: Boolean): Boolean {
    if (closedWhereItStands) return true
    // While the room is still open, it leans on earlier rooms once it has three corners or its
    // corners count as done.
    if (!closed && !closedByWrap) return corners >= 3 || cornersDone
    return false
  }

  private val cornersDone: Boolean
    get() = when (val last = entries.lastOrNull()) {
      null -> false
      is Tap, is WallEnd -> frames.roomList.lastOrNull() !== this
      is Item -> !last.label.isWall || frames.roomList.lastOrNull() !== this
      else -> true
    }

  /** The two fixes for the closing corner once the lap is tapped, -1 otherwise. */
  val lapRoot: Int get() = if (lapTapped) closingRoot else -1
  val lapReseat: Int get() = if (lapTapped) closingReseat else -1

  /** Marks or unmarks a tap as a closet; returns whether it is one now. */
  fun toggleCloset(tapId: Int): Boolean {
    // remove() returns false when the id is absent, so one call toggles the mark either way.
    if (!closets.remove(tapId)) closets.add(tapId)
    return tapId in closets
  }

  /** Sets how one door's leaf swings. Only a door or a closet door takes one. */
  fun setDoorStyle(tapId: Int, style: DoorStyle): Boolean {
    val door = openings.firstOrNull { it.first.id == tapId } ?: return false
    if (door.label != Label.DOOR && door.label != Label.CLOSET_DOOR) return false
    doorStyles[tapId] = style
    return true
  }

  /** A placed door's two jambs in plan, with the wall's inward normal. */
  class DoorSpan(val placed: PlacedOpening,
                 val ax: Float, val ay: Float, val bx: Float, val by: Float,
                 val nx: Float, val ny: Float) {
    val widthM get() = hypot(bx - ax, by - ay)
  }

  /** The two jambs of [tapId]'s door on the walls as drawn, or null if it is not a placed door with a style. */
  fun doorSpan(tapId: Int): DoorSpan? {
    val outline = outline() ?: return null
    val door = openingsOnEdges(outline).firstOrNull { it.opening.first.id == tapId } ?: return null
    door.style ?: return null                            // only a styled door has a span
    val n = outline.vertexCount
    if (door.edge !in 0 until n) return null
    // The last wall wraps back to vertex 0.
    val e = (door.edge + 1) % n
    val ex = outline.uv[door.edge * 2]; val ey = outline.uv[door.edge * 2 + 1]
    val ux0 = outline.uv[e * 2] - ex; val uy0 = outline.uv[e * 2 + 1] - ey
    val len = hypot(ux0, uy0)
    // A near-zero wall has no direction to lay the door along.
    if (len < 1e-4f) return null
    val ux = ux0 / len; val uy = uy0 / len
    // the inward normal, by the outline's own winding sign
    var signedArea = 0f
    for (i in 0 until n) {
      val j = (i + 1) % n
      // This shoelace sum is twice the signed area; its sign gives the winding, so the normal
      // below turns toward the inside either way. For the counter-clockwise square
      // (0,0),(1,0),(1,1),(0,1), wall 0 gets the normal (0,1).
      signedArea += outline.uv[i * 2] * outline.uv[j * 2 + 1] - outline.uv[j * 2] * outline.uv[i * 2 + 1]
    }
    val s = if (signedArea >= 0f) 1f else -1f
    val nxu = -s * uy; val nyu = s * ux
    val a0 = door.fromM; val b0 = door.fromM + door.widthM
    val fax = ex + ux * a0; val fay = ey + uy * a0
    val fbx = ex + ux * b0; val fby = ey + uy * b0
    return DoorSpan(
      door,
      outline.toPlanX(fax, fay), outline.toPlanY(fax, fay),
      outline.toPlanX(fbx, fby), outline.toPlanY(fbx, fby),
      outline.toPlanX(nxu, nyu), outline.toPlanY(nxu, nyu),
    )
  }

  /** Where a point travelled [alongM] from a wall's corner stands, on the walls as drawn. */
  fun pointOnWall(edge: Int, alongM: Float): Point? {
    val outline = outline() ?: return null
    val n = outline.vertexCount
    if (n < 3 || edge !in 0 until n) return null
    val e = (edge + 1) % n
    val ax = outline.toPlanX(outline.uv[edge * 2], outline.uv[edge * 2 + 1])
    val ay = outline.toPlanY(outline.uv[edge * 2], outline.uv[edge * 2 + 1])
    val bx = outline.toPlanX(outline.uv[e * 2], outline.uv[e * 2 + 1])
    val by = outline.toPlanY(outline.uv[e * 2], outline.uv[e * 2 + 1])
    val ux0 = bx - ax; val uy0 = by - ay
    val len = hypot(ux0, uy0)
    if (len <= 0f) return null
    // The point never leaves the wall's two corners.
    val t = alongM.coerceIn(0f, len)
    return Point(ax + ux0 / len * t, ay + uy0 / len * t, 0f)
  }

  /**
   * Puts a door, an opening or a closet door on wall [edge] of the outline as drawn.
   * [centreM] slides it along the wall, [widthM] sets its width; both are kept within the wall.
   */
  fun addOpeningOnWall(label: Label, edge: Int, centreM: Float, widthM: Float): String {
    if (!label.isOpening || label == Label.WINDOW) return "Only a door, an opening or a closet door goes on a wall from here."
    if (hasPending) return "Finish what is half tapped first \u2013 or Undo it."
    val outline = outline() ?: return "Not a room yet \u2013 it needs its corners first."
    val n = outline.vertexCount
    if (n < 3 || edge !in 0 until n) return "That is not a wall of this room."
    val e = (edge + 1) % n
    val ax = outline.toPlanX(outline.uv[edge * 2], outline.uv[edge * 2 + 1])
    val ay = outline.toPlanY(outline.uv[edge * 2], outline.uv[edge * 2 + 1])
    val bx = outline.toPlanX(outline.uv[e * 2], outline.uv[e * 2 + 1])
    val by = outline.toPlanY(outline.uv[e * 2], outline.uv[e * 2 + 1])
    val len = hypot(bx - ax, by - ay)
    // A 0.1 m margin is kept at each corner, so the width can be at most len - 0.2 and at least
    // 0.4. The wall must therefore be at least 0.6 m long.
    val maxW = len - 0.2f
    if (maxW < 0.4f) return "Wall ${edge + 1} is too short for a doorway."
    val widthWanted = widthM.coerceIn(0.4f, maxW)
    // Example: a 3.0 m wall with a 1.0 m opening lets the centre range from 0.6 to 2.4.
    val centre = centreM.coerceIn(widthWanted / 2 + 0.1f, len - 0.1f - widthWanted / 2)
    val ux = (bx - ax) / len; val uy = (by - ay) / len
    val onX = ax + ux * centre; val onY = ay + uy * centre
    val from = corners.minByOrNull { hypot(it.point.x - onX, it.point.y - onY) } ?: return "Not a room yet \u2013 it needs its corners first."
    val epoch = from.epoch
    // The jamb points are worked out in plan and must be stored in the frame of the nearest
    // corner's tap.
    val inv = frameOf(epoch).inverse()              // plan back into the frame its tap stands in
    val z = from.point.z
    // The new taps take the latest time among the entries, or the corner's time when there are
    // none.
    val newerTs = (entries.mapNotNull { (it as? Tap)?.tS ?: (it as? Item)?.second?.tS }.maxOrNull()) ?: from.tS
    tapCamera = null; tapReadKind = "review"        // placed from the plan, not read from the camera
    val lx = ax + ux * (centre - widthWanted / 2); val ly = ay + uy * (centre - widthWanted / 2)
    val left = newTap(label, true, inv.apply(Point(lx, ly, z)), epoch, 0f, false, newerTs, from.floorZ, from.ceilingM)
    val rx = ax + ux * (centre + widthWanted / 2); val ry = ay + uy * (centre + widthWanted / 2)
    val right = newTap(label, false, inv.apply(Point(rx, ry, z)), epoch, 0f, false, newerTs, from.floorZ, from.ceilingM)
    // The read kind is set only for the two taps made here.
    tapReadKind = null
    // The placed pair is complete, so no half-tapped state may remain.
    lastTapId = -1
    pending = null
    entries += Item(label, left, right)
    lastPutOpening = left.id
    frames.registerPending()
    return "${label.display} ${countOf(label)} put on wall ${edge + 1}: " +
      "${feetInches(widthWanted)} wide \u2013 tap its width to tape it."
  }

  /** Throw the sketch away; the frames too if this sketch owns them. */
  fun clear() {
    closets.clear(); doorStyles.clear()
    entries.clear(); pending = null; pendingStairs.clear(); lastTapId = -1; closed = false; lapTapped = false; closedWhereItStands = false; awaitingDepth = null; askedToCheck = -1; cornerUnitFrom = -1; wallFixes.clear(); widthFixes.clear(); scaleWalls.clear(); name = null; ceilingTyped = null; floorCells.clear(); ceilingCells.clear()
    insetsOver18 = 0; refindLog.clear(); remeasureLog.clear(); relinkLog.clear(); refindsBeforeRelink.clear()
    // Frames shared with other sketches stay; they only hear that something changed.
    if (ownsFrames) frames.clear() else frames.registerPending()
  }

  private fun countOf(label: Label): Int = when {
    label.isCorner -> cornerCount
    label.isWallEnd -> wallEnds.size
    label.isPeak -> peaks.size
    label.isStairs -> stairs.size
    label.isCabinet -> cabinets.size
    else -> items.count { it.label == label }
  }

  /** The wall's number: the edge after the vertices before it, so a wall keeps its number
      when later taps grow the chain. */
  private fun wallNumber(w: Item): Int {
    val pos = elements.indexOfFirst { it === w }
    // A wall not yet in the chain gets the number the next wall would take.
    if (pos < 0) return nextWallNumber()
    return edgeNumberOffset + chainVertexCount(elements.subList(0, pos + 1))
  }

  /** What the next wall would be numbered. */
  private fun nextWallNumber(): Int {
    val leadsWithCorner = elements.isNotEmpty() && elements.first() !is Item
    // A chain not led by a corner starts its numbering one later.
    return chainVertexCount(elements) +
      (if (elements.lastOrNull() is Item) 1 else 0) +
      (if (leadsWithCorner) 0 else 1)
  }

  private fun chainVertexCount(es: List<Any>): Int {
    var n = 0
    es.forEachIndexed { i, e ->
      when {
        e is Tap -> n++
        e is WallEnd -> n += 2
        // An item adds a vertex only when it follows another item. For example, [Tap, Item, Item]
        // counts 2.
        e is Item && i > 0 -> if (es[i - 1] is Item) n++
      }
    }
    return n
  }
}
