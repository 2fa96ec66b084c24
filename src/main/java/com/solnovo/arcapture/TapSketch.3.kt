package com.solnovo.arcapture

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class TapSketch(private val frames: FrameSet, private val refindLog: ArrayList<Refind>, private val remeasureLog: ArrayList<Remeasure>) {
    class CheckPair(val cornerNumber: Int, val raw: Point, val epoch: Int = -1)

    class Point(val x: Float, val y: Float, val z: Float)

    class RefindFit(val frame: Frame, val worstM: Float)

    enum class RefindRefusal(val json: String) {
        NO_CORNER("no_corner"),
        SHORT("short"),
        LOSS("loss"),
        GAP("gap"),
        RESIDUAL("residual")
    }

    class TappedCorner(val number: Int, val point: Point)

    fun checkAgainst(cornerNumber: Int, raw: Point): Float {
        val a = cornerPoint(cornerNumber) ?: return Float.NaN
        return planDistance(a, toReference(raw))
    }

    fun secondCheckCorner(cornerNumber: Int): Int? {
        cornerPoint(cornerNumber) ?: return null
        // This tries partners firm with this corner's epoch, then rigid, then any corner. A corner
        // with no epoch accepts any partner at every stage.
        val epoch = cornerEpoch(cornerNumber)
        return furthestCorner(cornerNumber) { o ->
            epoch == null || cornerEpoch(o)?.let { frames.firmWith(epoch, it) } == true
        } ?: furthestCorner(cornerNumber) { o ->
            epoch == null || cornerEpoch(o)?.let { frames.rigidWith(epoch, it) } == true
        } ?: furthestCorner(cornerNumber) { true }
    }

    private fun furthestCorner(from: Int, tied: (Int) -> Boolean): Int? {
        val a = cornerPoint(from) ?: return null
        var best: Int? = null
        // Starting at 1.5 excludes nearer corners. Using >= lets a later corner win a tie.
        var bestD = 1.5f
        for (o in 1..lastTappedCorners().size) {
            if (o == from || !tied(o)) continue
            val p = cornerPoint(o) ?: continue
            val d = planDistance(a, p)
            if (d >= bestD) { bestD = d; best = o }
        }
        return best
    }

    private fun firmSecondCorner(cornerNumber: Int): Int? {
        val epoch = cornerEpoch(cornerNumber) ?: return null
        return furthestCorner(cornerNumber) { o ->
            cornerEpoch(o)?.let { frames.firmWith(epoch, it) } == true
        }
    }

    fun refindStartCorner(): Int? {
        val current = lastTappedCorners()
        // Newest taps are scanned first. A firm corner with a firm partner is preferred, then an
        // aligned corner with any partner, then any corner with a partner.
        return current.asReversed().firstOrNull { cornerEpoch(it.number)?.let { e -> frames.isFirm(e) } == true && firmSecondCorner(it.number) != null }?.number
            ?: current.asReversed().firstOrNull { cornerEpoch(it.number)?.let { e -> frames.isAligned(e) } == true && secondCheckCorner(it.number) != null }?.number
            ?: current.asReversed().firstOrNull { secondCheckCorner(it.number) != null }?.number
    }

    fun checkGaps(pairs: List<CheckPair>): Pair<Float, Float>? {
        if (pairs.size != 2) return null
        val refA = cornerPoint(pairs[0].cornerNumber) ?: return null
        val refB = cornerPoint(pairs[1].cornerNumber) ?: return null
        return planDistance(pairs[0].raw, pairs[1].raw) to planDistance(refA, refB)
    }

    fun registerFrom(pairs: List<CheckPair>): Boolean {
        if (pairs.size == 1) {
            val refA = cornerPoint(pairs[0].cornerNumber) ?: return false
            // With one pair the rotation stays at frameTheta and only the translation changes. No
            // refind is noted.
            val aNow = Frame(frameTheta, 0f, 0f).apply(pairs[0].raw)
            frames.setCurrentFrame(
                Frame(frameTheta, refA.x - aNow.x, refA.y - aNow.y),
                cornerEpoch(pairs[0].cornerNumber)?.let { listOf(it) } ?: emptyList())
            return true
        }
        if (pairs.size != 2) return false
        val refA = cornerPoint(pairs[0].cornerNumber) ?: return false
        val refB = cornerPoint(pairs[1].cornerNumber) ?: return false
        val aRaw = pairs[0].raw
        val bRaw = pairs[1].raw
        val refGap = planDistance(refA, refB)
        if (refGap < 1.5f) return false
        if (Math.abs(refGap - planDistance(aRaw, bRaw)) > 0.3f) return false
        // Theta is the reference bearing from A to B minus the raw bearing. A reference at 90
        // degrees and raw at 0 degrees turns raw taps by 90 degrees.
        val theta = atan2((refB.y - refA.y).toDouble(), (refB.x - refA.x).toDouble()).toFloat() -
            atan2((bRaw.y - aRaw.y).toDouble(), (bRaw.x - aRaw.x).toDouble()).toFloat()
        val aAligned = Frame(theta, 0f, 0f).apply(aRaw)
        val epochs = listOfNotNull(cornerEpoch(pairs[0].cornerNumber), cornerEpoch(pairs[1].cornerNumber))
        frames.setCurrentFrame(
            Frame(theta, refA.x - aAligned.x, refA.y - aAligned.y),
            epochs)
        frames.noteRefound(frames.currentEpoch, epochs)
        return true
    }

    val refinds: List<Refind> get() = refindLog

    fun thirdCheckCorner(first: Int, second: Int): Int? {
        val a = cornerPoint(first) ?: return null
        val b = cornerPoint(second) ?: return null
        val aEpoch = cornerEpoch(first) ?: return null
        val gap = planDistance(a, b)
        if (gap <= 0f) return null
        val aWithB = cornerEpoch(second)?.let { frames.firmWith(aEpoch, it) } == true
        var best: Int? = null
        var bestLine = -1f
        for (o in 1..corners.size) {
            if (o == first || o == second) continue
            val st = cornerEpoch(o) ?: continue
            // When the two checked corners are firm together, candidates must be firm with the
            // first one; otherwise rigid is enough.
            val usable = if (aWithB) frames.firmWith(aEpoch, st) else frames.rigidWith(aEpoch, st)
            if (!usable) continue
            val co = cornerPoint(o) ?: continue
            // Corners near either checked corner are skipped, and the one furthest from their line
            // wins.
            if (planDistance(a, co) < 1.5f || planDistance(b, co) < 1.5f) continue
            // Distance of the candidate from the line through the two checked corners
            val line = Math.abs((co.x - a.x) * (b.y - a.y) - (co.y - a.y) * (b.x - a.x)) / gap
            if (line > bestLine) { bestLine = line; best = o }
        }
        return best
    }

    // Least-squares rotation and translation mapping the raw taps onto their reference corners
    fun refindFit(pairs: List<CheckPair>): RefindFit? {
        if (pairs.size < 2) return null
        // If any reference corner is missing, the whole fit returns null rather than skipping that
        // pair.
        val refs = pairs.map { cornerPoint(it.cornerNumber) ?: return null }
        val n = pairs.size
        var rawSumX = 0.0
        var rawSumY = 0.0
        var refSumX = 0.0
        var refSumY = 0.0
        for (i in 0 until n) {
            rawSumX += pairs[i].raw.x
            rawSumY += pairs[i].raw.y
            refSumX += refs[i].x
            refSumY += refs[i].y
        }
        val rawCx = rawSumX / n
        val rawCy = rawSumY / n
        val refCx = refSumX / n
        val refCy = refSumY / n
        var sxy = 0.0
        var syx = 0.0
        var sxx = 0.0
        var syy = 0.0
        for (i in 0 until n) {
            val dxRaw = pairs[i].raw.x - rawCx
            val dyRaw = pairs[i].raw.y - rawCy
            val dxRef = refs[i].x - refCx
            val dyRef = refs[i].y - refCy
            sxx += dxRaw * dxRef
            syx += dyRaw * dxRef
            syy += dyRef * dyRaw
            sxy += dxRaw * dyRef
        }
        // The angle is atan2 of the summed cross and dot products of the centred raw and reference
        // offsets. For example, raw taps (1,0),(-1,0) against references (0,1),(0,-1) give cross 2
        // and dot 0, so theta is 90 degrees.
        val theta = atan2(sxy - syx, sxx + syy)
        val c = cos(theta)
        val s = sin(theta)
        // The translation moves the rotated raw centroid onto the reference centroid.
        val frame = Frame(theta.toFloat(), (refCx - (c * rawCx - s * rawCy)).toFloat(),
            (refCy - (s * rawCx + rawCy * c)).toFloat())
        var worst = 0f
        for (i in 0 until n) {
            worst = Math.max(worst, planDistance(frame.apply(pairs[i].raw), refs[i]))
        }
        return RefindFit(frame, worst)
    }

    fun judgeRefind(pairs: List<CheckPair>, early: Boolean = false): Refind {
        // A negative epoch means the tap belongs to the current epoch.
        val epochs = pairs.map { if (it.epoch < 0) currentEpoch else it.epoch }
        fun refused(refusal: RefindRefusal, fit: RefindFit? = null): Refind =
            Refind(pairs, epochs, false, fit?.frame, fit?.worstM ?: Float.NaN, refusal, early)

        val size = pairs.size
        // Only two or three pairs are judged, and an early judgement needs exactly two. When
        // several refusals apply, the order of these checks decides which one is reported.
        if (size < 2 || size >= 4 || (early && pairs.size != 2)) return refused(RefindRefusal.NO_CORNER)
        if (pairs.any { cornerPoint(it.cornerNumber) == null }) return refused(RefindRefusal.NO_CORNER)
        // Only the first two pairs are used for the gap test, even when there are three.
        val (rawGap, refGap) = checkGaps(pairs.subList(0, 2)) ?: return refused(RefindRefusal.NO_CORNER)
        if (refGap < 1.5f) return refused(RefindRefusal.SHORT)
        if (!frames.continuousBetween(epochs.min(), epochs.max())) return refused(RefindRefusal.LOSS)
        val fit = refindFit(pairs) ?: return refused(RefindRefusal.NO_CORNER)
        // A plain two-pair refind uses the fixed 0.3 limit. Early and three-pair refinds use a
        // limit derived from the reference gap.
        val tolerance = if (!early && pairs.size != 3) 0.3f else refindGapTolerance(refGap)
        if (Math.abs(refGap - rawGap) > tolerance) return refused(RefindRefusal.GAP, fit)
        if (pairs.size == 3) {
            if (fit.worstM > 0.4f) return refused(RefindRefusal.RESIDUAL, fit)
            return Refind(pairs, epochs, true, fit.frame, fit.worstM, null, early)
        }
        if (early) return Refind(pairs, epochs, true, fit.frame, fit.worstM, null, true)
        // A plain two-pair refind reports the same frame registerFrom builds, pinned on the first
        // corner. Its worstM is then just the second tap's miss.
        val refA = cornerPoint(pairs[0].cornerNumber)!!
        val refB = cornerPoint(pairs[1].cornerNumber)!!
        val aRaw = pairs[0].raw
        val bRaw = pairs[1].raw
        val theta = atan2((refB.y - refA.y).toDouble(), (refB.x - refA.x).toDouble()).toFloat() -
            atan2((bRaw.y - aRaw.y).toDouble(), (bRaw.x - aRaw.x).toDouble()).toFloat()
        val aAligned = Frame(theta, 0f, 0f).apply(aRaw)
        val frame = Frame(theta, refA.x - aAligned.x, refA.y - aAligned.y)
        return Refind(pairs, epochs, true, frame, planDistance(frame.apply(bRaw), refB), null, false)
    }

    fun refindFrom(pairs: List<CheckPair>, early: Boolean = false): Refind {
        val refind = judgeRefind(pairs, early)
        // A successful early refind changes no epoch or frame and is not logged. Refusals are
        // logged whether early or not.
        if (early && refind.ok) return refind
        if (refind.ok) {
            // The epoch moves to the newest one among the taps before the new frame is set.
            setEpoch(refind.epochs.max())
            if (pairs.size == 2) {
                registerFrom(pairs)
            } else {
                // Corners without an epoch are left out of the epochs tied to the new frame.
                val epochs = pairs.mapNotNull { cornerEpoch(it.cornerNumber) }.distinct()
                frames.setCurrentFrame(refind.frame!!, epochs)
                frames.noteRefound(frames.currentEpoch, epochs)
            }
        }
        refindLog.add(refind)
        return refind
    }

    fun doubtfulCorners(): List<Int> {
        val taps = corners
        // If no tap is firm, nothing counts as doubtful. Otherwise this returns the 1-based
        // numbers of non-firm CORNER taps, newest first.
        if (taps.none { frames.isFirm(it.epoch) }) return emptyList()
        return taps.indices
            .filter { taps[it].label == Label.CORNER && !frames.isFirm(taps[it].epoch) }
            .map { it + 1 }
            .reversed()
    }

    val remeasures: List<Remeasure> get() = remeasureLog
}
