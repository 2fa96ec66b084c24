package com.solnovo.arcapture

import kotlin.math.sqrt

// This file is an excerpt: part 10 of 22 of the TapSketch class. This part holds the handlers that turn a tap
// into wall, peak, wall-end, stair or cabinet entries, with the small value types they use. Members it uses
// but does not declare:
//   fun frameOf(epoch: Int): Frame
//   private fun newTap(label: Label, left: Boolean, raw: Point, epoch: Int, distanceM: Float, estimated: Boolean, tS: Float, floorZ: Float, ceilingM: Float, seq: Int): Tap  (seq has a default)
//   val peaks: List<Peak>
//   val cabinets: List<Cabinet>
//   private val elements: List<Any>
//   fun ceiling(): CeilingFit.Ceiling
//   private fun wallNumber(w: Item): Int
//   private fun nextWallNumber(): Int
//   fun outline(f: Float): Outline?  (f has a default)
//   fun dims(): Dims?
//   private fun crossing(a: Item, b: Item): Crossing
//   private fun islandReachM(cab: Cabinet): Float
//   private fun runAlreadyThere(run: Cabinet): Int
//   fun isIsland(cab: Cabinet): Boolean
//   private fun islandDepthNow(cab: Cabinet): Float
//   private fun resolve(elements: List<Any>, cyclic: Boolean): Resolved
//   private fun distance(a: Vertex, b: Vertex): Float
//   private fun heldBetween(a: Vertex, b: Vertex): Boolean
//   private fun wallRead(metres: Float, held: Boolean): String
//   class Cabinet
//   class Crossing
//   class Item
//   enum class Label
//   class Outline
//   class Stairs
//   class Tap
//   enum class Tier
//   class Vertex
//   companion object Companion:
//     fun planDistance(a: Point, b: Point): Float
//     fun metres(m: Float): String
//     fun feetInches(m: Float): String
class TapSketch {

  private var awaitingDepth: Cabinet? = null
  private var lapTapped = false
  private var pending: Tap? = null
  private val frames = FrameSet()
  private val entries = ArrayList<Any>()
  private val pendingStairs = ArrayList<Tap>()
  private var lastTapId = -1
  private var cornerUnitFrom = -1

  /** Shape of a cabinet block, with its on-screen name and its JSON name. */
  enum class BlockShape(val display: String, val json: String) {
    RECTANGLE("Block", "rectangle"),
    TRIANGLE("Corner unit", "triangle"),
  }

  /** A ceiling tap; its height above the floor is the ceiling height there. */
  class Peak(val tap: Tap) {
    val heightM: Float get() = tap.aboveFloorM
  }

  class Point(val x: Float, val y: Float, val z: Float)

  /** Counts the open-span taps at the end of the log; 1 while a span has only one end tapped. */
  fun getOpenSpanRun(): Int {
    /**
     * This local shadows the field only within this method.
     */
    val entries = entries
    var run = 0
    loop@ for (index in entries.indices.reversed()) {
      val item = entries[index]
      if (item is Tap && item.label.isOpenSpan()) {
        run += 1
        continue@loop
      }
      break
    }
    /**
     * Ends are taken in pairs, so only the parity matters. Three trailing open-span taps give 1,
     * and four give 0.
     */
    return run % 2
  }

  /**
   * Outline edges, by their first vertex, that lie between two consecutive open-span taps.
   */
  fun openSpans(): List<Int> {
    val poly = outline() ?: return emptyList()
    val n = poly.vertexCount
    if (n < 3) return emptyList()
    val columns = ArrayList<Int>()
    val taps = entries.filterIsInstance<Tap>()
    var j = 0
    // Two consecutive open-span taps use up both, so the next pair starts after them. Otherwise
    // the scan moves on by one tap.
    while (j < taps.size - 1) {
      val a = taps[j]; val b = taps[j + 1]
      if (a.label.isOpenSpan() && b.label.isOpenSpan()) {
        val va = poly.uvVertexOfKey(a.id.toString())
        val vb = poly.uvVertexOfKey(b.id.toString())
        if (va >= 0 && vb >= 0) {
          // The edge may run either way round, and % n covers the wrap. With n = 5, va = 4 and vb
          // = 0 record edge 4.
          when {
            (va + 1) % n == vb -> columns.add(va)
            (vb + 1) % n == va -> columns.add(vb)
            else -> Unit
          }
        }
        j += 2
      } else j += 1
    }
    return columns
  }

  /** Overall plan size of the room so far. */
  class Dims(val widthM: Float, val depthM: Float)

  /** Corners worked out from the taken walls, with any error found on the way. */
  private class Resolved(val vertices: List<Vertex>, val error: String?, val errorAt: Int,
                         val wrapError: String?, val closedByWrap: Boolean)

  /** The free end of a partition wall. */
  class WallEnd(val tap: Tap) {
    val p: Point get() = tap.point
  }

  /** Marks where in the log the current corner unit begins. */
  fun startCornerUnit() {
    // Entries from this index on belong to the current corner unit. It stays −1 until the first
    // call.
    cornerUnitFrom = entries.size
  }

  /**
   * done is the number of corners taken. 5 still invites more, and from 6 up the unit is full.
   */
  private fun cornerUnitLine(done: Int): String = when (done) {
    1 -> "Corner unit – now the front of it on this side, about 6 in off the wall."
    2 -> "Corner unit – now across its face, the other front corner."
    3 -> "Corner unit – now where it meets the other wall, about 6 in in."
    4 -> "Corner unit – done, 4 corners; back to Corner for the rest of the room."
    in 5..5 -> "Corner unit – corner $done. Press Corner when the unit is done."
    else -> "Corner unit – corner $done, the most one unit can have. Press Corner now."
  }

  /** A wall takes two taps along it; the second commits the wall and reports on its corners. */
  private fun tapWall(
    raw: Point,
    frameEpoch: Int,
    distanceM: Float,
    estimated: Boolean,
    tS: Float,
    floorZ: Float,
    ceilingM: Float,
    est: String,
  ): String {
    val plan = frameOf(frameEpoch).apply(raw)
    val a = pending
    if (a != null && a.label.isWall()) {
      // Refused taps leave the first point pending, so the user can simply tap again.
      if (TapSketch.planDistance(a.point, plan) < 0.4f) {
        return "Too close together – tap the same wall further along."
      }
      // Read before the new wall is logged; this is the element the new wall must meet.
      val joined = elements.lastOrNull()
      val w = Item(Label.WALL, a,
        newTap(Label.WALL, false, raw, frameEpoch, distanceM, estimated, tS, floorZ, ceilingM))
      lapTapped = false
      entries.add(w)
      pending = null
      val n = wallNumber(w)
      val approx = if (a.estimated || estimated) " est." else ""
      val msg = StringBuilder("Wall $n set: ${metres(w.extentM)}$approx along it.")
      val prev = joined as? Item
      var blocked = false
      if (prev != null) {
        val cx = crossing(prev, w)
        if (cx.vertex == null) {
          msg.append(" Walls ${wallNumber(prev)} and $n ${cx.why}" +
                     " – they need a corner between them. Undo if that was the same wall again.")
          blocked = true
        } else {
          val vs = resolve(elements, false).vertices
          msg.append(" Corner worked out")
          if (vs.size >= 2) {
            val c = vs[vs.size - 2]; val last = vs.last()
            if (heldBetween(c, last)) msg.append(" – its wall ").append(wallRead(distance(c, last), true))
            else                   msg.append(" – ").append(feetInches(distance(c, last))).append(" from the last corner")
          }
          msg.append('.')
          val far = cx.far
          if (!far.isNaN()) {
            msg.append(" The corner is ${feetInches(far)} beyond your taps on that wall" +
                       " – Undo and tap that wall further along to pin it.")
          }
        }
      }
      val loop = resolve(elements, true)
      val wrapAt = loop.wrapError
      // A wrap error is shown only when no corner problem has already been reported.
      if (!blocked && wrapAt != null) {
        msg.append(' ').append(wrapAt)
          .append(". Keep going round, or Undo if that was the same wall again.")
        blocked = true
      }
      if (!blocked) {
        if (prev == null && loop.closedByWrap) {
          msg.append(" Meets wall 1 – that corner is worked out.")
        }
        if (prev == null && !loop.closedByWrap) msg.append(" Now tap the NEXT wall the same way – where the two cross is the corner.")
        else        msg.append(" Next corner or wall.")
      }
      val dims = dims()
      if (dims != null) {
        val gather = outline()
        // The plain room size is shown only when no outline edge is held.
        if (gather == null || !gather.anyHeld) {
          msg.append("  Room so far ${feetInches(dims.widthM)} x ${feetInches(dims.depthM)}.")
        }
      }
      return msg.toString()
    }
    // The first point of a wall replaces any pending tap of another kind.
    pending = newTap(Label.WALL, true, raw, frameEpoch, distanceM, estimated, tS, floorZ, ceilingM)
    return "Wall ${nextWallNumber()} – first point set (${metres(distanceM)}${est}). " +
           "Now tap the SAME wall a few feet along."
  }

  /**
   * PEAK – one tap on the ceiling; its height above the floor is the ceiling there. Needs a known
   * floor, and a tap under 1.5 m above it is refused.
   */
  private fun tapPeak(
    raw: Point,
    frameEpoch: Int,
    distanceM: Float,
    estimated: Boolean,
    tS: Float,
    floorZ: Float,
    ceilingM: Float,
  ): String {
    // A ceiling tap drops any half-taken wall or cabinet, even when the tap is refused.
    pending = null
    if (floorZ.isNaN()) {
      return "No floor yet – walk a few steps with the phone up, then tap the ridge again."
    }
    val tap = newTap(Label.PEAK, true, raw, frameEpoch, distanceM, estimated, tS, floorZ, ceilingM)
    val above = tap.aboveFloorM
    // The NaN test is needed because NaN < 1.5f is false.
    if (above.isNaN() || above < 1.5f) {
      return "That is not a ceiling – aim at the ridge overhead and tap again."
    }
    entries.add(Peak(tap))
    val c = ceiling()
    // The one-peak branches must stay ahead of the general FLAT and VAULTED cases.
    return when {
      c.shape == CeilingFit.Shape.FLAT && peaks.size == 1 ->
        "Ceiling ${feetInches(c.lowM)} – tap it once more to check: the same spot if it is flat, " +
          "its low side if it slopes."
      c.shape == CeilingFit.Shape.FLAT ->
        "Ceiling ${feetInches(c.lowM)} – both reads agree, it is flat."
      c.shape == CeilingFit.Shape.VAULTED && peaks.size == 1 ->
        "Peak set at ${feetInches(c.highM)} – the room is vaulted. Tap the low side for its other end."
      c.shape == CeilingFit.Shape.VAULTED ->
        "Ceiling ${feetInches(c.lowM)} to ${feetInches(c.highM)} over ${feetInches(c.runM)}" +
          " – vaulted."
      else -> "Ceiling ${feetInches(c.lowM)} to ${feetInches(c.highM)}" +
              " over ${feetInches(c.runM)} – sloped."
    }
  }

  /** The free end of a partition; it must follow a corner and sit at least 0.3 m from it. */
  private fun tapWallEnd(
    raw: Point,
    frameEpoch: Int,
    distanceM: Float,
    estimated: Boolean,
    tS: Float,
    floorZ: Float,
    ceilingM: Float,
  ): String {
    val corner = frameOf(frameEpoch).apply(raw)
    // Pending is cleared even when the wall end is refused.
    pending = null
    // Two wall ends in a row are refused.
    if (elements.lastOrNull() is WallEnd) {
      return "Tap the corner on the far side first – a wall end needs a corner between it and the last one."
    }
    val c = resolve(elements, false).vertices.lastOrNull()
    if (c == null) {
      return "Tap the corner before the partition first – a wall end needs the wall you came along."
    }
    val reach = TapSketch.planDistance(Point(c.x, c.y, 0f), corner)
    if (reach < 0.3f) {
      return "Too close to the last corner – aim at the FREE END of the partition, then tap."
    }
    lapTapped = false
    entries.add(WallEnd(newTap(Label.WALL_END, true, raw, frameEpoch, distanceM, estimated, tS, floorZ, ceilingM)))
    return "Wall end set – both faces in (4½\" thick). Now the next corner along the far side."
  }

  // ── Stairs -----------------------------------------------------------------------------

  /** STAIRS – four taps: both ends of the near riser, then both ends of the far riser. The
   *  fourth tap commits the stairs. */
  private fun tapStairs(
    raw: Point,
    frameEpoch: Int,
    distanceM: Float,
    estimated: Boolean,
    tS: Float,
    floorZ: Float,
    ceilingM: Float,
    est: String,
  ): String {
    val plan = frameOf(frameEpoch).apply(raw)
    pending = null
    val n = pendingStairs.size
    // Only the first matching branch runs. The too-close check outranks the level check, and a
    // level tap falls through to be added.
    when {
      (n == 1 || n == 3) &&
          TapSketch.planDistance(pendingStairs[n - 1].point, plan) < 0.4f ->
        return "Further along the riser – that is too close to its other end. Tap the " +
               (if (n == 1) "bottom riser's RIGHT" else "top riser's LEFT") + " end."
      // The two ends of one riser should be level: refuse a tap much higher or lower than
      // the last one, measured against each tap's own floor.
      (n == 1 || n == 3) && !floorZ.isNaN() && !plan.z.isNaN() &&
          !pendingStairs[n - 1].floorZ.isNaN() -> {
        // Each end's height is measured above its own floor. Example: (1.10 − 0.20) − (0.75 −
        // 0.10) = 0.25 m, which is within 0.35.
        val drop = (plan.z - floorZ) - (pendingStairs[n - 1].point.z - pendingStairs[n - 1].floorZ)
        if (Math.abs(drop) > 0.35f) {
          return "That is ${metres(Math.abs(drop))} higher or lower than the other end of that " +
                 "riser – the rail, or a step along. Aim at the " +
                 (if (n == 1) "bottom riser's RIGHT" else "top riser's LEFT") + " end, " +
                 "level with the last tap."
        }
      }
      // n == 2 is the first tap of the far riser. It is checked against the near riser's second
      // end and must be at least 0.6 m away.
      n == 2 && TapSketch.planDistance(pendingStairs[1].point, plan) < 0.6f ->
        return "Too close to the bottom riser – aim at the TOP riser's right end, then tap."
    }
    // n is the count before this tap, so the taps get seq 0 to 3, and only the first is flagged
    // true.
    pendingStairs.add(newTap(Label.STAIRS, n == 0, raw, frameEpoch, distanceM, estimated, tS, floorZ, ceilingM, n))
    if (pendingStairs.size < 4) {
      return stairsPrompt(pendingStairs.size, "${metres(distanceM)}$est")
    }
    // The copy is needed because the list is cleared on the next line.
    val opening = Stairs(ArrayList(pendingStairs))
    pendingStairs.clear()
    entries.add(opening)
    val where = if (opening.bottomFirst) "up from where you started"
                else               "down from where you started"
    val rise = if (opening.riseM.isNaN()) "" else " ${feetInches(opening.riseM)} of rise."
    return "Stairs set: ${feetInches(opening.widthM)} wide, ${feetInches(opening.runM)} run, $where.$rise" +
           " Next corner or chip."
  }

  /** The prompt after the given number of stair taps. */
  private fun stairsPrompt(have: Int, read: String): String = when (have) {
    1    -> "Stairs – one end of the NEAR riser set ($read). Now its other end."
    2    -> "Now the FAR riser – the end on the same side as your last tap."
    else -> "And its other end, back across."
  }

  private fun tapCabinet(
    raw: Point,
    frameEpoch: Int,
    distanceM: Float,
    estimated: Boolean,
    tS: Float,
    floorZ: Float,
    ceilingM: Float,
    est: String,
    tier: Tier,
    shape: BlockShape = BlockShape.RECTANGLE,
  ): String {
    val isl = awaitingDepth
    if (isl != null) {
      val plan = frames.frameOf(frameEpoch).apply(raw)
      val minX = isl.p1.x; val minY = isl.p1.y
      val segX = isl.p2.x - minX; val segY = isl.p2.y - minY
      val segLen = sqrt((segX * segX + segY * segY).toDouble()).toFloat()
      val normX: Float
      val normY: Float
      val pX = plan.x - minX; val pY = plan.y - minY
      val tAlong: Float
      // A run shorter than 0.1 mm has no direction, so the depth test is skipped.
      if (segLen > 1e-4f) {
        normX = segX / segLen; normY = segY / segLen
        // Perpendicular distance from the run's line, as a 2-D cross product with the unit
        // direction. tAlong is the position along the run. Example: p1 (0,0), p2 (2,0), tap
        // (1,0.6) gives perp 0.6 and tAlong 1, which is accepted.
        val perp = Math.abs(-normY * pX + normX * pY)
        tAlong = normX * pX + normY * pY
        // The back edge may sit up to 0.5 m past either end of the run's face.
        val withinFace = tAlong >= -0.5f && tAlong <= segLen + 0.5f
        if (perp in 0.2f..1.5f && withinFace) {
          val back = newTap(Label.CABINET, false, raw, frameEpoch, distanceM, estimated,
            tS, floorZ, ceilingM, seq = 2)
          back.tier = isl.tier
          isl.backTap = back
          awaitingDepth = null
          val n = cabinets.indexOf(isl) + 1
          return "${islandWord(isl.tier)} $n: ${metres(isl.extentM)} x ${metres(islandDepthNow(isl))} ✓"
        }
        // Too close to the run counts as a miss, but awaitingDepth stays set so the next tap can
        // still give the depth.
        if (perp < 0.2f && withinFace) {
          return "That is the run itself, not its back edge – aim at the far side and tap again."
        }
      }
      // Not a usable back edge: stop waiting for one and treat this as an ordinary cabinet tap.
      awaitingDepth = null
    }
    val a = pending
    // The number the new cabinet will get, counted before it is added.
    val commitN = cabinets.size + 1
    return if (a != null && a.label.isCabinet()) {
      val b = newTap(Label.CABINET, false, raw, frameEpoch, distanceM, estimated, tS, floorZ, ceilingM)
      b.tier = tier
      // Both ends take the tier pressed on the second tap, even if the first was armed with
      // another.
      a.tier = tier
      val cab = Cabinet(a, b, tier)
      cab.shape = shape
      val already = runAlreadyThere(cab)
      // On a duplicate run the new cabinet is never logged, and the pending left end is dropped.
      if (already >= 0) {
        pending = null
          lastTapId = -1
        val was = cabinets[already]
        val kind = was.tier.word
        return "$kind ${already + 1} is already there – ${metres(was.extentM)} of run on " +
               "that same stretch. Aim at the NEXT run, or Undo $kind ${already + 1} if it " +
               "was the wrong one."
      }
      entries.add(cab)
      pending = null
      val approx = if (a.estimated || estimated) " (estimated)" else ""
      if (isIsland(cab)) {
        // An upper must hang on a wall, so one read as an island is refused.
        if (tier == Tier.WALL) {
          // The log is restored and pending is already null, so the upper has to be tapped again
          // from both ends.
          entries.remove(cab)
          lastTapId = -1
          return "That upper reads ${metres(islandReachM(cab))} off every wall – an upper " +
                 "hangs on one. Tap it again from nearer, or use Cab base if it stands on the floor."
        }
        // Until cleared, the next cabinet tap is first tried as this island's back edge.
        awaitingDepth = cab   // depth tap next
        return "${islandWord(tier)} $commitN: ${metres(cab.extentM)}$approx – now tap its BACK edge for the depth."
      }
      if (tier.isFixture()) {
        "${tier.word} $commitN: ${metres(cab.extentM)}$approx along the wall ✓"
      } else {
        "Cabinet $commitN (${tier.display}): ${metres(cab.extentM)}$approx along the wall ✓"
      }
    } else {
      // First tap: arm the run with the tier the operator pressed.
      val t1 = newTap(Label.CABINET, true, raw, frameEpoch, distanceM, estimated, tS, floorZ, ceilingM)
      t1.tier = tier
      pending = t1
      "${tier.word} $commitN – left end set (${metres(distanceM)}${est}). Now tap the wall above its right end."
    }
  }

  /**
   * Fixtures keep their own word; every other tier is called an island.
   */
  private fun islandWord(tier: Tier): String =
    if (tier.isFixture()) tier.word else "Island"

}
