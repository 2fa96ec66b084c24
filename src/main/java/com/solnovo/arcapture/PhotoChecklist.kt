package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * What photographing the exterior has covered so far, and what is still worth photographing. Pure
 * geometry: each shot is read through its recorded homography, so "the roof" means the two far ends
 * of the eave line and the peak really land inside that photograph, not merely that a photograph was
 * taken in that direction.
 */
object PhotoChecklist {

  /** One shot, as far as reading it goes: its coverage and how square to the wall it was taken. */
  class Check(
    val coverage: SidePhoto.Coverage?,
    val roofLeft: Boolean,
    val roofRight: Boolean,
    val roofTop: Boolean,
    val offSquareDeg: Float,
    /** Where along the side the picture's centre lands, or NaN when it doesn't land on the wall. */
    val middleAlongM: Float,
  )

  enum class Kind { FACE, GABLE, EAVE_CORNER, HIP_CORNER, SCALE }

  class Item(
    val kind: Kind,
    /** The elevation(s) this is for: a side's own items carry one; a corner carries the two. */
    val sides: List<Int>,
    /** What is wanted, in words: "<side name>, the whole side". */
    val what: String,
    val done: Boolean,
    /** What is still to do, in the workman's words, when it isn't. Null when there is nothing to say. */
    val missing: String?,
    /** False for what is shown as advice, never in the count of what is still wanted. */
    val needed: Boolean = true,
  )

  class Checklist(val items: List<Item>) {
    val needed: List<Item> get() = items.filter { it.needed }
    val done: Int get() = needed.count { it.done }
    val total: Int get() = needed.size
    val stillNeeded: List<Item> get() = needed.filter { !it.done }

    /** Everything that is needed is in hand. */
    val complete: Boolean get() = stillNeeded.isEmpty()

    /** What is still needed, in one breath, for the status line. */
    fun line(): String {
      // No needed items means no elevations yet, since every elevation gets a face item.
      if (total == 0) return "Photos: tap a side's two bottom corners first"
      val left = stillNeeded
      if (left.isEmpty()) {
        // Scale advice is shown only once every needed item is in.
        val scale = items.firstOrNull { it.kind == Kind.SCALE && !it.done }
        return "Photos: all $total in" + (scale?.let { " · ${it.missing}" } ?: "")
      }
      return "Photos: $done of $total · still: " + left.take(3).joinToString("; ") {
        it.what + " – " + it.missing
      } + if (left.size > 3) "; and ${left.size - 3} more" else ""
    }

    /** This side's own items: its whole-side face and its gable. */
    fun forSide(elevation: Int): List<Item> =
      items.filter { (it.kind == Kind.FACE || it.kind == Kind.GABLE) && it.sides == listOf(elevation) }
  }

  /** Roof lines are checked this far past each end of the wall, for the overhang. */
  const val ROOF_PAST_M = 0.60f
  /** The peak is checked this far above its recorded height. */
  const val ROOF_ABOVE_M = 0.50f

  /** A shot counts as taken square to a side when it is no more than this off square. */
  const val FACE_SQUARE_DEG = 45f
  /** Gaps in the coverage along a side narrower than this are let pass. */
  const val GAP_M = 0.30f
  /** An eave-end shot is taken between these angles off square... */
  const val CORNER_MIN_DEG = 25f
  const val CORNER_MAX_DEG = 75f
  /** ...and centred within this distance of one end of the side. */
  const val CORNER_NEAR_M = 2.5f
  /** A hip corner's shot is no more than this off square. */
  const val HIP_SQUARE_DEG = 40f

  /** The roof's three ends along the side, from the recorded elevation: the far eave corners and the peak. */
  private fun roofPoints(e: Exterior.Elevation): FloatArray? {
    // A missing eave height on one end falls back to the other end's, so one drawn eave stands for
    // both.
    val left = e.eaveLeftM.takeIf { !it.isNaN() } ?: e.eaveRightM
    val right = e.eaveRightM.takeIf { !it.isNaN() } ?: e.eaveLeftM
    // With no eave and no peak there is no roof to test; check() then counts every roof point as
    // in view.
    if (left.isNaN() && !e.hasPeak) return null
    // With no eave drawn, the eave ends are tested at the peak's height.
    val l = if (left.isNaN()) e.peakM else left
    val r = if (right.isNaN()) e.peakM else right
    val peakAlong = if (e.hasPeak) e.peakAlongM else e.lengthM / 2f
    // Without a peak, the top point sits mid-side at the higher eave, e.g. eaves 2.4 and 2.6 give
    // 2.6 + 0.5 = 3.1 m.
    val peakHeight = if (e.hasPeak) e.peakM else max(l, r)
    // far eave ends then peak, overhang included
    return floatArrayOf(
      -ROOF_PAST_M, l, e.lengthM + ROOF_PAST_M, r, peakAlong, peakHeight + ROOF_ABOVE_M)
  }

  private fun inside(h: DoubleArray, camera: WalkPlan.Camera, alongM: Float, heightM: Float): Boolean {
    val p = SidePhoto.project(h, alongM, heightM) ?: return false
    // The frame edges count as inside. A point with no projection counts as outside.
    return p[0] >= 0f && p[0] <= camera.width && p[1] >= 0f && p[1] <= camera.height
  }

  /** The wall metre a shot is taken from dead on: where the homography maps the picture's centre. */
  fun middleAlong(h: DoubleArray, camera: WalkPlan.Camera): Float {
    val inv = invert(h) ?: return Float.NaN
    val xs = camera.width / 2.0
    val ys = camera.height / 2.0
    // The inverse takes the picture's centre back onto the wall plane. A w near zero means the
    // centre's ray runs parallel to the wall.
    val w = inv[6] * xs + inv[7] * ys + inv[8]
    if (abs(w) < 1e-12) return Float.NaN
    val along = (inv[0] * xs + inv[1] * ys + inv[2]) / w
    // only meaningful when the centre maps back in front of the camera
    val back = h[6] * along + h[7] * ((inv[3] * xs + inv[4] * ys + inv[5]) / w) + h[8]
    return if (back > 1e-9) along.toFloat() else Float.NaN
  }

  /**
   * Inverse by cofactors over the determinant. A near-singular matrix gives null, which
   * middleAlong turns into NaN.
   */
  private fun invert(m: DoubleArray): DoubleArray? {
    val c00 = m[4] * m[8] - m[5] * m[7]
    val c01 = -(m[3] * m[8] - m[5] * m[6])
    val c02 = m[3] * m[7] - m[4] * m[6]
    val det = m[0] * c00 + m[1] * c01 + m[2] * c02
    if (abs(det) < 1e-18) return null
    val inv = DoubleArray(9)
    inv[0] = c00 / det; inv[1] = -(m[1] * m[8] - m[2] * m[7]) / det; inv[2] = (m[1] * m[5] - m[2] * m[4]) / det
    inv[3] = c01 / det; inv[4] = (m[8] * m[0] - m[2] * m[6]) / det; inv[5] = -(m[5] * m[0] - m[2] * m[3]) / det
    inv[6] = c02 / det; inv[7] = -(m[7] * m[0] - m[1] * m[6]) / det; inv[8] = (m[4] * m[0] - m[1] * m[3]) / det
    return inv
  }

  /** Read one photograph against its elevation. */
  fun check(e: Exterior.Elevation, h: DoubleArray, camera: WalkPlan.Camera,
            offSquareDeg: Float): Check {
    val coverage = SidePhoto.coverage(e, h, camera)
    val roof = roofPoints(e)
    // With no roof to test, every roof flag is true, so such a side never asks for its roof edge.
    fun r(i: Int) = roof == null || inside(h, camera, roof[i * 2], roof[i * 2 + 1])
    return Check(coverage, r(0), r(1), r(2), offSquareDeg,
      middleAlong(h, camera))
  }

  /** The note shown with one photograph: what of the roof it cuts off, then the gable advice. */
  fun photoNote(e: Exterior.Elevation, c: Check, gableDone: Boolean): String {
    val coverage = c.coverage
    val notes = buildList {
      // Only when the wall's top is in: a shot missing the top is already short of more than the
      // roof.
      if (coverage != null && coverage.topIn && !c.roofTop)
        add("the roof edge over it is cut off – step back so the fascia and some sky are in")
      if (e.hasPeak && !gableDone && coverage != null && coverage.leftIn && coverage.rightIn &&
        c.offSquareDeg <= 25f && (!c.roofLeft || !c.roofRight))
        add("the ends of the roof edge are cut off – step back a little")
    }
    return notes.joinToString("") { " · $it" } + SidePhoto.gableNote(e.hasPeak, c.offSquareDeg, gableDone)
  }

  /** "a, b and c". */
  private fun listText(parts: List<String>): String = when (parts.size) {
    0 -> ""
    1 -> parts[0]
    else -> parts.dropLast(1).joinToString(", ") + " and " + parts.last()
  }

  /**
   * Everything still worth photographing, given what is in hand and which way the sides run
   * ([rightward]); [tape] is whether a length has been taped. [names] gives a side's name by its index.
   */
  fun build(
    elevations: List<Exterior.Elevation>,
    photos: List<Photo>,
    corners: List<Exterior.Footprint.Corner>,
    rightward: Boolean,
    tape: Boolean,
    /** Sides where the gable face has been read even though no roof line was drawn on it. */
    gables: Set<Int> = emptySet(),
    names: (Int) -> String,
  ): Checklist {
    val items = ArrayList<Item>()
    val byElevation = elevations.associateBy { it.index }
    // Photos of a side not among the elevations are dropped.
    val checked = photos.mapNotNull { p ->
      val e = byElevation[p.side] ?: return@mapNotNull null
      p to check(e, p.h, p.camera, p.offSquareDeg)
    }
    fun shotsOf(side: Int) = checked.filter { it.first.side == side }

    for (e in elevations) {
      val shots = shotsOf(e.index).map { it.second }
      val name = names(e.index)
      // The whole of a side: both ends in, its top and roof edge too, some shot taken square enough.
      val missing = ArrayList<String>()
      if (shots.isEmpty()) missing += "no photo yet"
      else {
        if (shots.none { it.coverage?.leftIn == true }) missing += "the left end"
        if (shots.none { it.coverage?.rightIn == true }) missing += "the right end"
        if (shots.none { it.coverage?.topIn == true }) missing += "the top"
        // the middle: any part of the wall no shot spans
        val spans = shots.mapNotNull { it.coverage }.map { it.fromM to it.toM }.sortedBy { it.first }
        var reach = 0f
        var gap = false
        for ((a, b) in spans) { if (a > reach + GAP_M) gap = true; reach = max(reach, b) }
        // With no coverage at all, no middle gap is reported; the ends and top are already
        // missing.
        if (spans.isNotEmpty() && !gap && reach < e.lengthM - GAP_M) gap = true
        // An uncovered end also trips the sweep, so the middle is named only when both ends are
        // in.
        if (gap && missing.none { it.endsWith("end") }) missing += "part of the middle"
        if (shots.none { it.roofTop }) missing += "the roof edge over it"
        if (shots.none { it.offSquareDeg <= FACE_SQUARE_DEG })
          // minOf cannot meet an empty list here: this branch has at least one shot.
          missing += "one taken more square to it (the best is " +
            shots.minOf { it.offSquareDeg }.roundToInt() + "° off)"
      }
      items += Item(Kind.FACE, listOf(e.index), name + ", the whole side",
        done = missing.isEmpty(), missing = listText(missing).takeIf { it.isNotEmpty() })
      // The gable square-on, where the side has one.
      if (e.hasPeak || e.index in gables) {
        val square = shots.filter { it.offSquareDeg <= 25f }
        val gableShot = square.firstOrNull {
          // A side in gables without a peak or eaves has no roof to test. The roof flags then all
          // read true, so the wall's top must be in as well.
          it.roofTop && it.roofLeft && it.roofRight &&
            (e.hasPeak || it.coverage?.topIn == true)
        }
        // The advice grows more specific the more has been shot: first no square shot, then square
        // shots short of the roof.
        val miss: String? = when {
          gableShot != null -> null
          square.isNotEmpty() -> "both ends of the roof edge and its peak in one square-on photo"
          shots.isNotEmpty() -> "one facing it straight on (the closest is " +
            shots.minOf { it.offSquareDeg }.roundToInt() + "° off)"
          else -> "one facing it straight on, two or three steps to one side of the peak"
        }
        items += Item(Kind.GABLE, listOf(e.index), name + ", the gable square-on",
          done = miss == null, missing = miss)
      }
    }

    // A plain eave end: a shot of a gable side taken at an angle, centred near one end with that
    // end of the roof edge in view.
    val gabled = elevations.filter { it.hasPeak || it.index in gables }
    if (gabled.isNotEmpty()) {
      // One eave-end item covers all gabled sides, and any one of them satisfies it. A left-end
      // shot must show the left eave end, a right-end shot the right.
      val done = gabled.any { g ->
        shotsOf(g.index).any { (_, c) ->
          c.offSquareDeg in 25f..75f && !c.middleAlongM.isNaN() &&
            (c.middleAlongM < CORNER_NEAR_M && c.roofLeft ||
              c.middleAlongM > g.lengthM - CORNER_NEAR_M && c.roofRight)
        }
      }
      // Empty sides keep this item out of forSide.
      items += Item(Kind.EAVE_CORNER, emptyList(), "A plain eave end",
        done = done,
        missing = if (done) null else "from a gable side, about 45° to the wall, " +
          "where the roof edge ends plainly")
    }

    // The outside corners between two sides without gables: the end of the roof edge there, in a
    // fairly square photo of either side.
    for (corner in corners) {
      if (!corner.outside) continue
      val a = byElevation[corner.from] ?: continue
      val b = byElevation[corner.to] ?: continue
      // Corners touching a gabled side are skipped. Their roof end is the eave end checked above.
      if (a.hasPeak || b.hasPeak || corner.from in gables || corner.to in gables) continue
      // When sides run rightward the corner is at the right end of from and the left end of to;
      // otherwise the reverse.
      val done = shotsOf(corner.from).any { (_, c) ->
        c.offSquareDeg <= HIP_SQUARE_DEG &&
          (if (rightward) c.roofRight else c.roofLeft)
      } || shotsOf(corner.to).any { (_, c) ->
        c.offSquareDeg <= HIP_SQUARE_DEG &&
          (if (rightward) c.roofLeft else c.roofRight)
      }
      items += Item(Kind.HIP_CORNER, listOf(corner.from, corner.to),
        what = "The corner of ${names(corner.from)} and ${names(corner.to)}",
        done = done,
        missing = if (done) null else "the end of the roof edge there, in a photo of either side")
    }

    // The scale: a taped length, or a side with a door photographed square enough.
    if (elevations.isNotEmpty()) {
      val hasScale = tape ||
        elevations.any { e ->
          e.openings.any { it.kind == Exterior.Kind.DOOR } &&
            shotsOf(e.index).any { (_, c) -> c.offSquareDeg <= FACE_SQUARE_DEG }
        }
      items += Item(Kind.SCALE, emptyList(),
        "Something to scale from",
        done = hasScale,
        missing = if (hasScale) null else "tape one length (tap a side's length on the plan), " +
          "or take a door or the garage door face-on",
        needed = false)
    }

    return Checklist(items)
  }

  /** One side's line: its face and gable items, ticked or with what they still want. */
  fun sideLine(list: Checklist, side: Int): String {
    val sideItems = list.forSide(side)
    if (sideItems.isEmpty()) return "Photos: tap the side's two bottom corners first"
    return "Photos: " + sideItems.joinToString(" · ") { item ->
      val what = if (item.kind == Kind.FACE) "the whole side" else "the gable square-on"
      if (item.done) "✓ $what" else "$what: ${item.missing}"
    }
  }

  /** Every item as a line: ticked when done, a ring when needed, a dot when only advised. */
  fun lines(list: Checklist): List<String> = list.items.map { item ->
    val mark = if (item.done) "✓" else if (item.needed) "○" else "·"
    if (item.done) "$mark ${item.what}"
    else "$mark ${item.what} – ${item.missing}" + (if (item.needed) "" else " (advised)")
  }

  /** A shot as the checklist reads it. */
  class Photo(
    val side: Int,
    val number: Int,
    val h: DoubleArray,
    val camera: WalkPlan.Camera,
    val offSquareDeg: Float,
  )
}
