package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Outline refinement for a closed scan: after RoomFitter has found the
 * rectangle's four room-wall lines it cuts an edge back where a parallel
 * wall and the coverage map show a notch, and it turns a convex corner into
 * a short bevel where the coverage map shows one.
 */
object RoomOutline {

    /**
     * Cells closer than this to either edge are left out of the cut-angle search, so the two walls
     * do not pull the line. It is also the band around the bevel for the head-height points.
     */
    private const val WALL_STRIP = 0.2f
    /** The cut-off corner must hold less than this share of the chamfer line's weight. */
    private const val CUT_OFF_FRACTION = 0.2f
    /** Shortest chamfer leg. */
    private const val CHAMFER_MIN_LEG = 0.3f
    /** Cells farther than this from the corner along either edge do not count for a chamfer. */
    private const val CHAMFER_REACH = 1.5f
    /**
     * Used twice: for the cells within reach of the corner and again for the cells on the chosen
     * line.
     */
    private const val CHAMFER_MIN_CELLS = 10
    /**
     * Angles are tried in 5° steps from this to CHAMFER_MAX_DEG, which is 7 angles.
     */
    private const val CHAMFER_MIN_DEG = 30
    private const val CHAMFER_MAX_DEG = 60
    /** A chamfer leg stays at least this much shorter than its edge. */
    private const val CHAMFER_EDGE_MARGIN = 0.1f

    // notch thresholds
    private const val HIGH_BAND_FRACTION = 0.3f
    /**
     * The near run must reach within this of its end of the edge. The far run gets the looser
     * FAR_END_REACH.
     */
    private const val END_REACH = 0.4f
    /**
     * The least share of the near run that the near wall's floor-band coverage must span.
     */
    private const val LOW_BAND_FRACTION = 0.4f

    /** Cells this close to the chamfer line count as on it. */
    private const val CHAMFER_TOL = 0.15f

    /**
     * Depth limits for a wall outside the room line. A wall inside needs NOTCH_MIN_DEPTH_INSIDE
     * instead.
     */
    private const val NOTCH_MIN_DEPTH = 0.3f
    private const val NOTCH_MAX_DEPTH = 1.5f
    /** Least depth of a wall that stands inside the room line. */
    private const val NOTCH_MIN_DEPTH_INSIDE = 0.45f
    /**
     * The least length of each notch run and of the covered part of a bevel.
     */
    private const val MIN_RUN = 0.8f
    /**
     * The most the inner ends of the near and far runs may be apart.
     */
    private const val MAX_STEP_GAP = 0.4f
    private const val FAR_END_REACH = 1.0f
    /**
     * The near run may hold up to 20% far-wall weight and the far run up to 50% near-wall weight.
     */
    private const val SHARED_FRACTION_NEAR = 0.2f
    private const val SHARED_FRACTION_FAR = 0.5f

    /**
     * The outline follows the corner order below: counterclockwise, with bevels and notch steps in
     * place.
     */
    class Result(
        /** Refined outline as alternating u, v pairs. */
        val outline: FloatArray,
        /** One line per notch or chamfer applied. */
        val notes: List<String>
    )

    /**
     * @param u .. coverage cell centres (wall frame) with their weights in [w]
     * @param hu/hv points mapped above head height, for the head-height checks
     * @param trace optional sink for diagnostics on refinements that were refused
     */
    fun refine(
        u: FloatArray, v: FloatArray, w: FloatArray, n: Int, cell: Float,
        walls: List<RoomFitter.Wall>,
        roomU: List<RoomFitter.Wall>, roomV: List<RoomFitter.Wall>,
        ux: Float, uz: Float, vx: Float, vz: Float,
        hu: FloatArray = FloatArray(0), hv: FloatArray = FloatArray(0), hn: Int = 0,
        trace: ((String) -> Unit)? = null
    ): Result {
        /**
         * The corner order and outward normals hold only if index 0 of each room list has the
         * lower offset.
         */
        val umin = roomU[0].offset
        val umax = roomU[1].offset
        val vmin = roomV[0].offset
        val vmax = roomV[1].offset
        val notes = ArrayList<String>()

        // corners at the (u, v) intersections of the room walls, counterclockwise
        val corners = arrayOf(
            floatArrayOf(umin, vmin), floatArrayOf(umax, vmin),
            floatArrayOf(umax, vmax), floatArrayOf(umin, vmax)
        )
        // the wall on each counterclockwise edge, with its outward normal
        val edgeWall = arrayOf(roomV[0], roomU[1], roomV[1], roomU[0])
        val normal = arrayOf(floatArrayOf(0f, -1f), floatArrayOf(1f, 0f), floatArrayOf(0f, 1f), floatArrayOf(-1f, 0f))
        // corners already moved by a notch
        val edgeMoved = BooleanArray(4)

        // pass 1: notches
        val notches = arrayOfNulls<Notch>(4)
        for (e in 0..3) {
            val rw = edgeWall[e]
            val aligned = walls.filter { it.axis == rw.axis }
            val along = if (rw.axis == 0) u else v  // across the wall line
            val across = if (rw.axis == 0) v else u  // along the edge
            val tx = if (rw.axis == 0) vx else ux  // tangent of the edge
            val tz = if (rw.axis == 0) vz else uz
            val hAlong = if (rw.axis == 0) hu else hv
            val hAcross = if (rw.axis == 0) hv else hu
            // This is ±1: the sign of the outward normal on the axis that the wall offsets are
            // measured on.
            val out = normal[e][if (rw.axis == 0) 0 else 1]
            // aP and aQ are the edge's end corners along the edge. On edges 2 and 3, aP > aQ.
            val aP = corners[e][if (rw.axis == 0) 1 else 0]
            val aQ = corners[(e + 1) % 4][if (rw.axis == 0) 1 else 0]
            findNotch(rw, out, aligned, along, across, w, n, cell, aP, aQ, tx, tz, hAlong, hAcross, hn, edgeName(e), trace)?.let { notch ->
                val cornerIn = if (notch.atP) e else (e + 1) % 4
                val other = if (notch.atP) (e + 1) % 4 else e
                // The moved corner is always the one whose run lies off the room line. farOffset
                // is copied from room.offset when the room wall is the far one, so == is exact
                // here.
                val corner = if (notch.farOffset == rw.offset) other else cornerIn
                // A corner moves at most once. Edges run 0..3, so the earlier edge's notch wins.
                if (edgeMoved[corner]) {
                    trace?.invoke("notch on ${edgeName(e)} edge dropped: corner $corner already moved")
                } else {
                    edgeMoved[corner] = true
                    notches[e] = notch
                    val offset = if (corner == cornerIn) notch.farOffset else notch.nearOffset
                    if (rw.axis == 0) corners[corner][0] = offset else corners[corner][1] = offset
                    notes.add("notch on ${edgeName(e)} edge: near wall at ${"%.2f".format(notch.nearOffset)} covers ${"%.2f".format(notch.nearLength)} m, far wall at ${"%.2f".format(notch.farOffset)} covers ${"%.2f".format(notch.farLength)} m, step at ${"%.2f".format(notch.step)}" + if (corner == other) " (room wall is the far one)" else "")
                }
            }
        }

        // assemble the polygon, then chamfer the corners where the map shows one
        val pts = ArrayList<FloatArray>()
        for (e in 0..3) {
            pts.add(corners[e])
            val notch = notches[e]
            if (notch != null) {
                val rw = edgeWall[e]
                val near = if (rw.axis == 0) floatArrayOf(notch.nearOffset, notch.step) else floatArrayOf(notch.step, notch.nearOffset)
                val far = if (rw.axis == 0) floatArrayOf(notch.farOffset, notch.step) else floatArrayOf(notch.step, notch.farOffset)
                // The two step points go in walking order, so the polygon runs from corner e
                // through the step to corner e+1.
                if (notch.atP) { pts.add(far); pts.add(near) } else { pts.add(near); pts.add(far) }
            }
        }
        val out2 = ArrayList<FloatArray>()
        val m = pts.size
        // leg of the previous bevel along the shared edge, and the first bevel's leg along its P edge
        var prevLeg = 0f
        var firstLeg = 0f
        for (i in 0 until m) {
            // Neighbours come from the unbevelled list, so each bevel is judged against the plain
            // edges. Notch step points are tried too.
            val p = pts[(i + m - 1) % m]
            val corner = pts[i]
            val q = pts[(i + 1) % m]
            var chamfer = findChamfer(p, corner, q, u, v, w, n, cell, hu, hv, hn, trace)
            if (chamfer != null) {
                val legIn = dist(chamfer.first, corner)
                val legOut = dist(chamfer.second, corner)
                if (legIn + prevLeg > dist(p, corner) || (i == m - 1 && legOut + firstLeg > dist(corner, q))) {
                    trace?.invoke("chamfer at (${"%.2f".format(corner[0])}, ${"%.2f".format(corner[1])}) dropped: overlaps the neighbouring bevel")
                    chamfer = null
                }
            }
            prevLeg = if (chamfer == null) 0f else dist(chamfer.second, corner)
            if (i == 0) firstLeg = if (chamfer == null) 0f else dist(chamfer.first, corner)
            if (chamfer == null) {
                out2.add(corner)
            } else {
                out2.add(chamfer.first)
                out2.add(chamfer.second)
                notes.add("chamfer at (${"%.2f".format(corner[0])}, ${"%.2f".format(corner[1])}): legs ${"%.2f".format(dist(chamfer.first, corner))} / ${"%.2f".format(dist(chamfer.second, corner))} m, ${"%.2f".format(dist(chamfer.first, chamfer.second))} m across")
            }
        }

        val outline = FloatArray(out2.size * 2)
        for (i in out2.indices) {
            outline[2 * i] = out2[i][0]
            outline[2 * i + 1] = out2[i][1]
        }
        return Result(outline, notes)
    }

    /**
     * atP: the far run is at the edge's P end. step: where the runs meet along the edge. Lengths
     * are in metres.
     */
    private class Notch(
        val atP: Boolean, val step: Float,
        val nearOffset: Float, val farOffset: Float,
        val nearLength: Float, val farLength: Float
    )

    private fun edgeName(e: Int): String = when (e) {
        0 -> "low-V"; 1 -> "high-U"; 2 -> "high-V"; else -> "low-U"
    }

    private fun dist(a: FloatArray, b: FloatArray): Float {
        val dx = a[0] - b[0]
        val dy = a[1] - b[1]
        return sqrt(dx * dx + dy * dy)
    }

    private fun findNotch(
        room: RoomFitter.Wall, outSign: Float, aligned: List<RoomFitter.Wall>,
        along: FloatArray, across: FloatArray, w: FloatArray, n: Int, cell: Float,
        aP: Float, aQ: Float, tx: Float, tz: Float,
        hAlong: FloatArray, hAcross: FloatArray, hn: Int,
        edgeLabel: String, trace: ((String) -> Unit)?
    ): Notch? {
        val pp = minOf(aP, aQ)
        val pq = maxOf(aP, aQ)
        // Bins are 0.10 m along the edge. The last bin takes the remainder. For a 3.05 m edge,
        // lastBin = 30 and nbin = 31. Edges under about 0.7 m are skipped.
        val lastBin = ((pq - pp) / 0.10f).toInt()
        val nbin = lastBin + 1
        if (nbin < 8) return null
        // A cell counts as on a wall within half its thickness plus one cell of the wall line.
        val face = room.thickness / 2f + cell
        var best: Notch? = null

        for (recess in aligned) {
            if (recess === room) continue
            // depth > 0 means the other wall lies beyond the room line. Example: room at 2.0,
            // outSign -1, other wall at 1.5 gives depth 0.5, outside.
            val depth = (recess.offset - room.offset) * outSign
            val outside = depth > 0f
            // a wall outside the room line must be a boundary wall
            if (outside) {
                if (!recess.boundary || depth < NOTCH_MIN_DEPTH || depth > NOTCH_MAX_DEPTH) continue
            } else if (-depth < NOTCH_MIN_DEPTH_INSIDE || -depth > NOTCH_MAX_DEPTH) continue
            val label = "notch on $edgeLabel edge vs wall at ${"%.2f".format(recess.offset)} (${"%.2f".format(depth)} m out)"
            val recessFace = recess.thickness / 2f + cell
            val near = FloatArray(nbin); val far = FloatArray(nbin)
            val nearN = IntArray(nbin); val farN = IntArray(nbin)
            // cells on the room wall's line count for the near wall when the
            // other wall lies outside, otherwise for the far one
            for (t in 0 until n) {
                val a = across[t]
                if (a < pp || a > pq) continue
                val toRoom = abs(along[t] - room.offset)
                val toRecess = abs(along[t] - recess.offset)
                // Cells at exactly pq would index nbin, so they are clamped into the last bin.
                val b = minOf(lastBin, ((a - pp) / 0.10f).toInt())
                // A cell inside both bands goes to whichever wall is nearer. Ties go to the room
                // wall.
                val onRoom = toRoom <= face && toRoom <= toRecess
                if (onRoom || toRecess <= recessFace) {
                    if (onRoom == outside) { near[b] += w[t]; nearN[b]++ } else { far[b] += w[t]; farN[b]++ }
                }
            }
            val nHit = BooleanArray(nbin); val fHit = BooleanArray(nbin)
            for (b in 0 until nbin) {
                // A bin counts only with two or more cells and strictly more weight. A tie counts
                // for neither side.
                nHit[b] = near[b] > far[b] && nearN[b] >= 2
                fHit[b] = far[b] > near[b] && farN[b] >= 2
            }
            val nRun = longestRun(nHit)
            val fRun = longestRun(fHit)
            if (nRun != null && fRun != null) {
                val ns = pp + nRun.first * 0.10f
                // The run end is exclusive. Bins 3..12 give pp+0.3 to pp+1.3, which is 1.0 m.
                val ne = pp + (nRun.last + 1) * 0.10f
                val fs = pp + fRun.first * 0.10f
                val fe = pp + (fRun.last + 1) * 0.10f
                fun ranges(): String = "near [${"%.2f".format(ns)}, ${"%.2f".format(ne)}] far [${"%.2f".format(fs)}, ${"%.2f".format(fe)}] of [${"%.2f".format(pp)}, ${"%.2f".format(pq)}]"
                val nearLength = ne - ns
                val farLength = fe - fs
                if (nearLength < MIN_RUN || farLength < MIN_RUN) {
                    trace?.invoke("$label: run too short, ${ranges()}")
                    continue
                }
                // the runs complement: one starts at the low end, the other
                // reaches the high end, and they meet at a step
                val farLow = fs <= pp + FAR_END_REACH && ne >= pq - END_REACH && abs(fe - ns) <= MAX_STEP_GAP
                val nearLow = fe >= pq - FAR_END_REACH && ns <= pp + END_REACH && abs(ne - fs) <= MAX_STEP_GAP
                if (!farLow && !nearLow) {
                    trace?.invoke("$label: runs not complementary, ${ranges()}")
                    continue
                }
                var nInside = 0f; var nBeyond = 0f; var fNear = 0f; var fFar = 0f
                for (b in nRun.first..nRun.last) { nInside += near[b]; nBeyond += far[b] }
                for (b in fRun.first..fRun.last) { fNear += far[b]; fFar += near[b] }
                if (nBeyond > SHARED_FRACTION_NEAR * nInside || fFar > SHARED_FRACTION_FAR * fNear) {
                    trace?.invoke("$label: surfaces overlap, near run has ${"%.0f".format(100f * nBeyond / maxOf(1f, nInside))}% of the far wall, far run ${"%.0f".format(100f * fFar / maxOf(1f, fNear))}% of the near, ${ranges()}")
                    continue
                }
                // the near wall must be covered in the floor band over enough of its run
                val nearWall = if (outside) room else recess
                // base shifts the coveredLow positions into the edge's coordinate along the
                // tangent. coveredLow is read as lo/hi pairs, and an odd last entry is ignored.
                val base = nearWall.startX * tx + nearWall.startZ * tz
                var onFloor = 0f
                var r = 0
                while (r + 1 < nearWall.coveredLow.size) {
                    val lo = maxOf(ns, nearWall.coveredLow[r] + base)
                    val hi = minOf(ne, nearWall.coveredLow[r + 1] + base)
                    if (hi > lo) onFloor += hi - lo
                    r += 2
                }
                if (onFloor < nearLength * LOW_BAND_FRACTION) {
                    // nearLength is at least MIN_RUN here, so the division is safe.
                    trace?.invoke("$label: near surface is off the floor, ${"%.0f".format(100f * onFloor / nearLength)}% of its run in the floor band, ${ranges()}")
                    continue
                }
                val nearOffset = if (outside) room.offset else recess.offset
                val tol = (if (outside) face else recessFace) + 0.05f
                // the near wall must also reach above head height
                if (hn > 0) {
                    // 0.10 m bins over the near run. A 1.2 m run gives 13 bins.
                    val headBins = maxOf(1, (nearLength / 0.10f).toInt() + 1)
                    val mapped = BooleanArray(headBins)
                    for (t in 0 until hn) {
                        if (abs(hAlong[t] - nearOffset) > tol) continue
                        val hBin = ((hAcross[t] - ns) / 0.10f).toInt()
                        if (hBin in 0 until headBins) mapped[hBin] = true
                    }
                    val headFraction = mapped.count { it }.toFloat() / headBins
                    if (headFraction < HIGH_BAND_FRACTION) {
                        trace?.invoke("$label: near surface stops below head height, ${"%.0f".format(100f * headFraction)}% of its run mapped above 1.9 m, ${ranges()}")
                        continue
                    }
                }

                // The step is set midway between the runs' inner ends, which may be up to
                // MAX_STEP_GAP apart.
                val step = if (farLow) (fe + ns) / 2f else (ne + fs) / 2f
                // For farLow, the far run is at pp, which is P's end only when aP <= aQ.
                val atP = if (farLow) aP <= aQ else aP > aQ
                val farOffset = if (outside) recess.offset else room.offset
                val cand = Notch(atP, step, nearOffset, farOffset, nearLength, farLength)
                // Among the candidate walls, the one with the longest far run wins.
                if (best == null || cand.farLength > best.farLength) best = cand
            } else {
                trace?.invoke("$label: no run (near ${nRun != null}, far ${fRun != null})")
            }
        }
        return best
    }

    /** The longest run of true bins, bridging gaps of up to two bins; inclusive indices. */
    private fun longestRun(hit: BooleanArray): IntRange? {
        var best: IntRange? = null
        var b = 0
        while (b < hit.size) {
            if (!hit[b]) { b++; continue }
            var last = b
            while (last < hit.size) {
                if (hit[last]) { last++; continue }
                if ((last + 1 < hit.size && hit[last + 1]) || (last + 2 < hit.size && hit[last + 2])) { last++; continue }
                break
            }
            val run = b..(last - 1)
            if (best == null || run.count() > best.count()) best = run
            b = last
        }
        return best
    }

    /**
     * A bevel across the convex corner between the edges P-corner and
     * corner-Q: enough cells must line up along a cut at CHAMFER_MIN_DEG..
     * CHAMFER_MAX_DEG, cover it over MIN_RUN, and leave the cut-off corner
     * nearly empty; every doubt leaves the corner square. Returns the bevel's
     * end points on the two edges.
     */
    private fun findChamfer(
        P: FloatArray, corner: FloatArray, Q: FloatArray,
        u: FloatArray, v: FloatArray, w: FloatArray, n: Int, cell: Float,
        hu: FloatArray, hv: FloatArray, hn: Int, trace: ((String) -> Unit)?
    ): Pair<FloatArray, FloatArray>? {
        val lp = dist(P, corner)
        val lq = dist(Q, corner)
        // A zero-length edge has no direction, so the corner stays square.
        if (lp < 1e-3f || lq < 1e-3f) return null
        val px = (corner[0] - P[0]) / lp
        val pz = (corner[1] - P[1]) / lp
        val qx = (Q[0] - corner[0]) / lq
        val qz = (Q[1] - corner[1]) / lq
        // A zero cross product, where the points are collinear, also returns null.
        if (px * qz - pz * qx <= 0f) return null  // reflex corner, nothing to chamfer
        fun doubts(): String = "chamfer at (${"%.2f".format(corner[0])}, ${"%.2f".format(corner[1])})"
        // corner-local coordinates: distance from the corner back along P and on along Q
        val aList = ArrayList<Float>(); val bList = ArrayList<Float>(); val wList = ArrayList<Float>()
        for (i in 0 until n) {
            val du = u[i] - corner[0]
            val dv = v[i] - corner[1]
            // alongP grows back towards P and alongQ grows on towards Q. Only cells in the 1.5 m
            // square inside the corner are kept.
            val alongP = -(du * px + dv * pz)
            val alongQ = du * qx + dv * qz
            if (alongP < 0f || alongQ < 0f || alongP > CHAMFER_REACH || alongQ > CHAMFER_REACH) continue
            aList.add(alongP)
            bList.add(alongQ)
            wList.add(w[i])
        }
        if (aList.size < CHAMFER_MIN_CELLS) {
            trace?.invoke("${doubts()}: ${aList.size} cells near the corner")
            return null
        }
        // for each cut angle, bin the cells by their distance along its normal;
        // the best three-bin window (middle bin weighted double) picks the line
        val lastBin = (2.25f / cell).toInt()
        val cnt = lastBin + 1
        var bestDeg = 0; var bestScore = 0f; var bestB = -1
        var A = CHAMFER_MIN_DEG
        while (A <= CHAMFER_MAX_DEG) {
            val rad = Math.toRadians(A.toDouble())
            val sa = sin(rad).toFloat(); val ca = cos(rad).toFloat()
            val bins = FloatArray(cnt)
            for (i in aList.indices) {
                if (aList[i] < WALL_STRIP || bList[i] < WALL_STRIP) continue
                // The line a·sin + b·cos = c meets the P edge at a = c/sin and the Q edge at b =
                // c/cos, which gives the legs below.
                val b = ((aList[i] * sa + bList[i] * ca) / cell).toInt()
                if (b in 0 until cnt) bins[b] += wList[i]
            }
            // The strict > keeps the first angle and bin on a tie. With zero weight everywhere,
            // bestB stays -1.
            for (b in 1 until lastBin) {
                val score = bins[b - 1] + 2f * bins[b] + bins[b + 1]
                if (score > bestScore) { bestScore = score; bestB = b; bestDeg = A }
            }
            A += 5
        }
        if (bestB < 0) return null
        // weighted mean distance of the cells around the best line
        val rad = Math.toRadians(bestDeg.toDouble())
        val sa = sin(rad).toFloat(); val ca = cos(rad).toFloat()
        val center = (bestB + 0.5f) * cell
        var sum = 0f; var wsum = 0f
        for (i in aList.indices) {
            if (aList[i] < WALL_STRIP || bList[i] < WALL_STRIP) continue
            val alongLine = aList[i] * sa + bList[i] * ca
            if (abs(alongLine - center) > CHAMFER_TOL) continue
            sum += alongLine * wList[i]; wsum += wList[i]
        }
        if (wsum <= 0f) return null
        val c = sum / wsum
        // Example: at 45° with c = 0.5, both legs are 0.71 m.
        val legA = c / sa; val legB = c / ca
        fun legs(): String = "$bestDeg deg, legs ${"%.2f".format(legA)} / ${"%.2f".format(legB)} m"
        if (legA < CHAMFER_MIN_LEG || legB < CHAMFER_MIN_LEG) {
            trace?.invoke("${doubts()}: ${legs()}, too short")
            return null
        }
        // Each leg must fit within the reach and leave CHAMFER_EDGE_MARGIN of its edge.
        if (legA > minOf(CHAMFER_REACH, lp - CHAMFER_EDGE_MARGIN) || legB > minOf(CHAMFER_REACH, lq - CHAMFER_EDGE_MARGIN)) {
            trace?.invoke("${doubts()}: ${legs()}, too long for edges ${"%.2f".format(lp)} / ${"%.2f".format(lq)}")
            return null
        }
        // cells on the line, binned along it; cells short of it lie in the cut-off corner
        val start = -legB * sa
        val span = legA * ca - start
        val cutBins = maxOf(1, (span / cell).toInt() + 1)
        val cut = BooleanArray(cutBins)
        var onLine = 0; var onWeight = 0f; var toCut = 0f
        for (i in aList.indices) {
            val alongLine = aList[i] * sa + bList[i] * ca
            // Unlike the angle search, cells inside WALL_STRIP count here.
            if (abs(alongLine - c) <= CHAMFER_TOL) {
                onLine++
                onWeight += wList[i]
                val bin = ((aList[i] * ca - bList[i] * sa - start) / cell).toInt()
                if (bin in 0 until cutBins) cut[bin] = true
            } else if (alongLine < c - CHAMFER_TOL) {
                toCut += wList[i]
            }
        }
        val cutCover = longestRun(cut)
        // Gaps bridged by longestRun count as covered.
        val covered = if (cutCover == null) 0f else (cutCover.last - cutCover.first + 1) * cell
        val details = "${legs()}, $onLine cells, ${"%.2f".format(covered)} m covered of ${"%.2f".format(span)}, cut-off holds ${"%.0f".format(100f * toCut / maxOf(1f, onWeight))}% of its weight"
        if (onLine < CHAMFER_MIN_CELLS) {
            trace?.invoke("${doubts()}: $details, too few cells")
            return null
        }
        if (covered < MIN_RUN) {
            trace?.invoke("${doubts()}: $details, coverage too short")
            return null
        }
        // Example: with on-line weight 50, the cut-off corner must hold under 10.
        if (toCut >= onWeight * CUT_OFF_FRACTION) {
            trace?.invoke("${doubts()}: $details, corner is square")
            return null
        }
        // the bevel must also be mapped above head height over enough of its length
        if (hn > 0) {
            val head = BooleanArray(cutBins)
            for (i in 0 until hn) {
                val hcx = hu[i] - corner[0]; val hcz = hv[i] - corner[1]
                val alongP = -(hcx * px + hcz * pz); val alongQ = hcx * qx + hcz * qz
                if (alongP < 0f || alongQ < 0f || alongP > CHAMFER_REACH || alongQ > CHAMFER_REACH) continue
                // Head-height points may sit up to WALL_STRIP off the line, which is wider than
                // CHAMFER_TOL.
                if (abs(alongP * sa + alongQ * ca - c) > WALL_STRIP) continue
                val bin = ((alongP * ca - alongQ * sa - start) / cell).toInt()
                if (bin in 0 until cutBins) head[bin] = true
            }
            val headFraction = head.count { it }.toFloat() / cutBins
            if (headFraction < HIGH_BAND_FRACTION) {
                trace?.invoke("${doubts()}: $details, only ${"%.0f".format(100f * headFraction)}% of it mapped above head height")
                return null
            }
        }
        return Pair(
            floatArrayOf(corner[0] - px * legA, corner[1] - pz * legA),
            floatArrayOf(corner[0] + qx * legB, corner[1] + qz * legB)
        )
    }
}
