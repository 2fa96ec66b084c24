package com.solnovo.arcapture

/**
 * Floor-plan sketch built tap by tap: corners, walls, wall ends, openings,
 * peaks, stairs and cabinets, plus the derived polygon and registration data.
 */
class TapSketch {
    /** A tapped position; x and y are the plan coordinates. */
    class Point(val x: Float, val y: Float, val z: Float)

    class Registration(
        val epoch: Int,
        val result: PolygonRegistration.Result,
        val outlierName: String?
    ) {
        val frame: Frame get() = result.frame

        fun line(): String = result.line(outlierName)
    }

    class Ring(val corners: List<RingCorner>, val lapComplete: Boolean)

    class RingCorner(
        val id: Int,
        val epoch: Int,
        val x: Float,
        val y: Float,
        val camX: Float = Float.NaN,
        val camY: Float = Float.NaN
    )

    class WallEnd(val tap: Tap) { val p: Point get() = tap.point }

    class Peak(val tap: Tap) { val heightM: Float get() = tap.aboveFloorM }

    private var tapReadKind: String? = null
    private val frames = FrameSet()
    private val entries = ArrayList<Any>()
    private val pendingStairs = ArrayList<Tap>()
    private var lastTapId = 0

    /** True once the sketch is closed or the last entry does not leave a corner or wall open. */
    internal val lapComplete: Boolean
        get() {
            if (closed) return true
            return when (val last = entries.lastOrNull()) {
                null -> false
                is WallEnd -> false
                is Tap -> !last.label.isCorner()
                is Item -> !last.label.isWall()
                else -> true
            }
        }

    /** The polygon as a ring of corners, or null when it is not made of taps only or has fewer than 3. */
    internal fun cornerRing(): Ring? {
        val polygonElements = polygonElements
        if (polygonElements.size < 3) return null
        val list = ArrayList<RingCorner>(polygonElements.size)
        for (e in polygonElements) {
            // A wall item or wall end anywhere in the polygon means there is no plain ring.
            if (e !is Tap) return null
            val point = e.point
            val camera = e.camera
            list.add(
                RingCorner(
                    e.id, e.epoch, point.x, point.y,
                    camera?.x ?: Float.NaN, camera?.y ?: Float.NaN
                )
            )
        }
        // The ring contains only taps, so it has fewer corners than corner taps only when
        // polygonElements dropped a closing tap. That drop also counts as a finished lap.
        return Ring(list, lapComplete || list.size < corners.size)
    }

    /** Wall segments whose two ends share an epoch, for the squaring step. */
    internal fun squaringWalls(): List<HouseSquare.Segment> {
        val polygonElements = polygonElements
        val list = ArrayList<HouseSquare.Segment>()
        val size = polygonElements.size
        for (i in 0 until size) {
            val e = polygonElements[i]
            // A wall counts only when both of its ends were tapped in the same epoch. A wall that
            // spans epochs adds no segment.
            if (e is Item && e.label.isWall() && e.first.epoch == e.second.epoch) {
                val a = e.first.point
                val b = e.second.point
                list.add(HouseSquare.Segment(e.first.epoch, a.x, a.y, b.x, b.y))
            }
            // The closing segment back to the first element only counts once the lap is complete.
            if (i != size - 1 || (size >= 3 && lapComplete)) {
                // The modulo wraps the last index back to 0, which forms the closing segment.
                val next = polygonElements[(i + 1) % size]
                if (e is Tap && next is Tap && e !== next && e.epoch == next.epoch) {
                    val a = e.point
                    val b = next.point
                    list.add(HouseSquare.Segment(e.epoch, a.x, a.y, b.x, b.y))
                }
            }
        }
        return list
    }

    fun registrationOf(epoch: Int): Registration? = frames.registrationOf(epoch)

    val registeredEpochs: List<Int>
        get() = frames.registeredEpochs

    internal fun shapesPolygon(epoch: Int): Boolean =
        taps.any { it.epoch == epoch && (it.label.isCorner() || it.label.isWall() || it.label.isWallEnd()) }

    internal fun shapingTapCount(epoch: Int): Int =
        taps.count { it.epoch == epoch && (it.label.isCorner() || it.label.isWall() || it.label.isWallEnd()) }

    /** Openings (numbered per label) and cabinets traced entirely within the given epoch. */
    internal fun registrationPairs(epoch: Int): List<PolygonRegistration.Pair> {
        val list = ArrayList<PolygonRegistration.Pair>()
        val counts = HashMap<Label, Int>()
        for (item in openings) {
            // The counter increases for every opening with this label, including openings in other
            // epochs. Names therefore stay stable across epochs: the third door is numbered 3 even
            // if the first two belong to another epoch.
            val n = (counts[item.label] ?: 0) + 1
            counts[item.label] = n
            if (item.first.epoch == epoch && item.second.epoch == epoch) {
                val p1 = item.p1
                val p2 = item.p2
                list.add(PolygonRegistration.Pair(item.label.display + " " + n, p1.x, p1.y, p2.x, p2.y, true))
            }
        }
        var cabinetNo = 0
        for (cabinet in cabinets) {
            // Cabinets are numbered across all epochs in the same way as openings.
            cabinetNo++
            if (cabinet.first.epoch == epoch && cabinet.second.epoch == epoch) {
                val p1 = cabinet.p1
                val p2 = cabinet.p2
                list.add(PolygonRegistration.Pair("Cabinet " + cabinetNo, p1.x, p1.y, p2.x, p2.y, false))
            }
        }
        return list
    }

    /** True when a fitted pair lies far from the outline, alone or on average. */
    internal fun wantsRegistering(o: Outline, pairs: List<PolygonRegistration.Pair>, ignore: Int): Boolean {
        var sum = 0f
        var n = 0
        // The pair at index ignore is skipped, and so are pairs that are not fit or have no
        // nearest edge. If none remain, the result is false.
        pairs.forEachIndexed { i, pair ->
            if (pair.fit && i != ignore) {
                val edge = nearestEdge(o, Point(pair.x1, pair.y1, 0f), Point(pair.x2, pair.y2, 0f))
                if (edge != null) {
                    if (edge.distM > 0.5f) return true
                    sum += edge.distM
                    n++
                }
            }
        }
        // Example: distances of 0.3 m and 0.3 m average 0.3 m, which returns true. Distances of
        // 0.2 m and 0.3 m average exactly 0.25 m, which returns false. Any single distance above
        // 0.5 m returns true at once.
        return n > 0 && sum / n > 0.25f
    }

    // Left taps default to sequence 0, right ones to 1.
    private fun newTap(
        label: Label, left: Boolean, raw: Point, epoch: Int, distanceM: Float, estimated: Boolean,
        tS: Float, floorZ: Float, ceilingM: Float, seq: Int = if (left) 0 else 1
    ): Tap {
        val tap = Tap(
            label, left, raw, epoch, distanceM, estimated, tS, floorZ, ceilingM, seq, tapCamera,
            tapReadKind, if (label == Label.CORNER) tapAlt else null
        )
        tap.id = frames.newTapId()
        lastTapId = tap.id
        return tap
    }

    val isEmpty: Boolean
        get() = entries.isEmpty() && pending == null && pendingStairs.isEmpty()

    val corners: List<Tap>
        get() = entries.filterIsInstance<Tap>()

    val cornerCount: Int
        get() = corners.size

    val items: List<Item>
        get() = entries.filterIsInstance<Item>()

    val walls: List<Item>
        get() = items.filter { it.label.isWall() }

    val openings: List<Item>
        get() = items.filter { it.label.isOpening() }

    val wallEnds: List<WallEnd>
        get() = entries.filterIsInstance<WallEnd>()

    val peaks: List<Peak>
        get() = entries.filterIsInstance<Peak>()

    /**
     * Peaks without a height are ignored. The result is NaN when no peak has a height.
     */
    val peakM: Float get() = peaks.map { it.heightM }.filter { !it.isNaN() }.maxOrNull() ?: Float.NaN

    val ceilingTaps: List<CeilingFit.Sample>
        get() = peaks.filter { !it.heightM.isNaN() }.map { val p = it.tap.point; CeilingFit.Sample(p.x, p.y, it.heightM) }

    val stairs: List<Stairs>
        get() = entries.filterIsInstance<Stairs>()

    val cabinets: List<Cabinet>
        get() = entries.filterIsInstance<Cabinet>()

    /** The tap of an entry still being traced, if any. */
    var pending: Tap? = null
        private set
    /** True while a tap or a stairs trace is still in progress. */
    val hasPending: Boolean get() = pending != null || pendingStairs.isNotEmpty()
    val pendingLabel: Label? get() = pending?.label ?: if (pendingStairs.isNotEmpty()) Label.STAIRS else null
    val pendingStairsCount: Int get() = pendingStairs.size
    /** The label of the last completed entry. */
    val lastEntryLabel: Label?
        get() = when (val last = entries.lastOrNull()) {
            is Tap -> last.label
            is Item -> last.label
            is WallEnd -> Label.WALL_END
            is Peak -> Label.PEAK
            is Stairs -> Label.STAIRS
            is Cabinet -> Label.CABINET
            else -> null
        }

    /**
     * Order follows entries. Openings, peaks, stairs and cabinets never shape the polygon.
     */
    private val elements: List<Any>
        get() = entries.filter { it is Tap || (it is Item && it.label.isWall()) || it is WallEnd }

    // Drops a trailing tap that closes the loop near the first corner.
    private val polygonElements: List<Any>
        get() {
            // A trailing corner tap within 0.5 m of the first corner is treated as the closing tap
            // and dropped. It is kept when it is the first corner itself, when the entries end
            // first corner, wall end, tap, or when it is a corner-unit tap 0.08 m or more from the
            // first corner. Example: a last tap 0.3 m from the first corner is dropped, but only
            // if the remaining elements still resolve to at least 3 vertices.
            val elements = elements
            val first = corners.firstOrNull()
            if (first != null) {
                val last = elements.lastOrNull()
                val lastIsRightTap = elements.size >= 3 &&
                    elements[elements.size - 2] is WallEnd &&
                    elements[elements.size - 3] === first
                val trailingUnit = last is Tap && last.label.isCornerUnit() &&
                    Companion.planDistance(last.point, first.point) >= 0.08f
                if (
                    last is Tap &&
                    last !== first &&
                    !lastIsRightTap &&
                    !trailingUnit &&
                    Companion.planDistance(last.point, first.point) < 0.5f
                ) {
                    val withoutClosingTap = elements.dropLast(1)
                    if (resolve(withoutClosingTap, cyclic = true).vertices.size >= 3) {
                        return withoutClosingTap
                    }
                }
            }
            return elements
        }

    val ceilingSamples: List<CeilingFit.Sample>
        get() = taps.filter { !it.label.isPeak() && !it.ceilingM.isNaN() }
            .map { val p = it.point; CeilingFit.Sample(p.x, p.y, it.ceilingM) }

    val taps: List<Tap>
        get() {
            // The capacity allows two taps per entry plus room for pending taps. Stairs with more
            // taps make the list grow.
            val out = ArrayList<Tap>(entries.size * 2 + 4)
            for (e in entries) when (e) {
                is Tap -> out.add(e)
                is Item -> { out.add(e.first); out.add(e.second) }
                is WallEnd -> out.add(e.tap)
                is Peak -> out.add(e.tap)
                is WetLine -> { out.add(e.first); out.add(e.second) }
                is Stairs -> out.addAll(e.taps)
                is Cabinet -> { out.add(e.first); out.add(e.second); e.backTap?.let { out.add(it) } }
            }
            // In-progress taps are included, so shapesPolygon, shapingTapCount and the ceiling
            // values already count a tap that is still being traced.
            pending?.let { out.add(it) }
            pendingStairs.forEach(out::add)
            return out
        }

    /** The ceiling height of the last tap that carries one; NaN if none does. */
    val ceilingM: Float get() {
        var c = Float.NaN
        // Later taps overwrite earlier ones, so pending taps take precedence over completed
        // entries.
        for (t in taps) if (!t.ceilingM.isNaN()) c = t.ceilingM
        return c
    }

    var name: String? = null
    var ceilingTyped: TypedCeiling? = null

    var level: Int = 0
    private var closed = false
    private var tapAlt: Point? = null

    class TypedCeiling(val shape: CeilingFit.Shape, val lowM: Float, val peakM: Float)
    private var tapCamera: Point? = null
}
