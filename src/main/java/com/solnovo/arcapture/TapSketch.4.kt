package com.solnovo.arcapture

class TapSketch {
    private var closed = false
    private var pending: Tap? = null
    private val frames = FrameSet()
    private val entries = ArrayList<Any>()
    private val pendingStairs = ArrayList<Tap>()
    private val refindLog = ArrayList<Refind>()
    private val relinkLog = ArrayList<Relink>()
    /**
     * Always the same length as relinkLog; each entry is refindLog's size when the matching relink
     * was logged.
     */
    private val refindsBeforeRelink = ArrayList<Int>()

    var guardSmoothedJambs = false

    class AnchorNow(val tapId: Int, val x: Float, val y: Float, val z: Float)

    class AskNote(
        val why: RelinkAsk.Why,
        val newMap: Boolean,
        val misses: Int,
        val askedS: Float,
        val outcome: RelinkAsk.Outcome?,
    )

    enum class Candidate(val json: String) {
        COPY("copy"),
        SEED("seed"),
        ANCHORS("anchors"),
    }

    /** One corner-check leg. [epoch] is -1 when not given. */
    class CheckPair(val cornerNumber: Int, val raw: Point, val epoch: Int = -1)

    class ItemHit(val label: Label, val number: Int) {
        val display: String get() = label.display + " " + number
        val json: String get() = label.json + " " + number
    }

    class Peak(val tap: Tap) {
        val heightM: Float get() = tap.aboveFloorM
    }

    class Placement(val epoch: Int, val result: ChainPlacement.Result) {
        val frame: Frame get() = result.frame
        fun line(): String = result.line()
    }

    class Point(val x: Float, val y: Float, val z: Float)

    class WallEnd(val tap: Tap) {
        val p: Point get() = tap.point
    }

    /** Every recorded point paired with the item it belongs to, pending taps included. */
    private fun itemPoints(): List<Pair<ItemHit, Point>> {
        val out = ArrayList<Pair<ItemHit, Point>>()
        val counts = HashMap<Label, Int>()

        fun next(label: Label): ItemHit {
            // Per-label numbering starts at 1 and follows entry order.
            val n = (counts[label] ?: 0) + 1
            counts[label] = n
            return ItemHit(label, n)
        }

        for (e in entries) when (e) {
            is Item -> {
                // Both ends of a wall share one number from wallNumber rather than the per-label
                // count.
                val hit = if (e.label.isWall()) {
                    ItemHit(Label.WALL, wallNumber(e))
                } else {
                    next(e.label)
                }
                out.add(hit to e.p1)
                out.add(hit to e.p2)
            }
            is WallEnd -> out.add(next(Label.WALL_END) to e.p)
            is Peak -> out.add(next(Label.PEAK) to e.tap.point)
            is Stairs -> {
                val hit = next(Label.STAIRS)
                for (t in e.taps) out.add(hit to t.point)
            }
            is Cabinet -> {
                val hit = next(Label.CABINET)
                out.add(hit to e.p1)
                out.add(hit to e.p2)
                e.backTap?.let { out.add(hit to it.point) }
            }
        }
        pending?.let { p ->
            val number = if (p.label.isWall()) nextWallNumber() else countOf(p.label) + 1
            out.add(ItemHit(p.label, number) to p.point)
        }
        if (pendingStairs.isNotEmpty()) {
            // Counted at completion, like any other label
            val hit = ItemHit(Label.STAIRS, stairs.size + 1)
            for (t in pendingStairs) out.add(hit to t.point)
        }
        return out
    }

    /** Run the break guard for a corner check and log the decision, applying
     *  it to the frames when it holds. */
    fun relinkFrom(pair: CheckPair, ask: LinkAsk? = null): Relink {
        var relink = judgeRelink(pair, ask)
        if (relink.ok) {
            // Corner numbers are 1-based, so subtract one to index corners.
            val cornerTap = corners[relink.linkedCorner - 1]
            // Epoch of the corner that asked
            val asker = corners[pair.cornerNumber - 1].epoch
            val frame = frames.relink(
                relink.epoch, pair.raw, cornerTap,
                relink.candidate ?: Candidate.SEED,
                relink.fromEpoch, relink.confirmed, asker
            )
            relink = Relink(
                pair, relink.epoch, true, frame, relink.seedMissM, relink.otherCorner,
                null, relink.copyMissM, relink.candidate, relink.confirmed, relink.fromEpoch,
                cornerTap.epoch,
                askedCopyMissM = relink.askedCopyMissM,
                askedSeedMissM = relink.askedSeedMissM,
                chip = relink.chip,
                anchorsMissM = relink.anchorsMissM,
                askedAnchorsMissM = relink.askedAnchorsMissM,
            )
        }
        relinkLog += relink
        // Kept in step with relinkLog, one entry per logged relink, so index i holds how many
        // re-finds were logged before relink i.
        refindsBeforeRelink += refindLog.size
        return relink
    }

    fun noteAsk(r: Relink, note: AskNote) {
        r.note = note
    }

    /** Log an ask that ended without a re-find. */
    fun askEnded(corner: Int, epoch: Int, fromEpoch: Int, note: AskNote): Relink {
        // No raw point exists for an ended ask, so the point and the misses are NaN and the relink
        // is not ok.
        val relink = Relink(
            CheckPair(corner, Point(Float.NaN, Float.NaN, Float.NaN), epoch),
            epoch, false, null, Float.NaN, null, null, Float.NaN, null, false, fromEpoch
        )
        relink.note = note
        relinkLog += relink
        refindsBeforeRelink += refindLog.size
        return relink
    }

    /** What to take back after a re-find: a part-way item first, else the
     *  trailing taps that were blind to the sweep. */
    fun afterLink(
        r: Relink, ask: LinkAsk,
        chip: Label = Label.CORNER,
        guidedFrom: Int = -1,
    ): AfterLink {
        // A failed link takes nothing back.
        if (!r.ok) return AfterLink(emptyList(), null, "Back on the map \u2013 carry on.")
        // Counted before anything is undone, so takenBack is the number of taps removed by the
        // clearing or the retake.
        val n0 = taps.size
        // A part-way item takes priority; once one is cleared, the blind tail is left alone.
        clearPartTapped(ask.breakEpoch, chip, guidedFrom)?.let { (cleared, line) ->
            r.itemCleared = cleared
            r.takenBack = n0 - taps.size
            return AfterLink(emptyList(), cleared, line, r.takenBack)
        }
        val base = if (ask.chip.isCorner()) "Back on the map \u2013 carry on."
            else RelinkAsk.takenAsLine(r.linkedCorner)
        // A guided re-find never retakes the tail and reports nothing taken back.
        if (guidedFrom >= 0) return AfterLink(emptyList(), null, base, 0)
        val (retaken, line) = retakeSuspectTail(ask.blindIds)
        r.retaken = retaken
        r.takenBack = n0 - taps.size
        return AfterLink(retaken, null, line ?: base, r.takenBack)
    }

    /** Takes back an item that was begun before the break, returning its key
     *  and the line telling where to start it again, or null if nothing goes. */
    private fun clearPartTapped(breakEpoch: Int, chip: Label, guidedFrom: Int): Pair<String, String>? {
        if (guidedFrom >= 0) {
            val first = walls.drop(guidedFrom).firstOrNull()?.first
                ?: pending?.takeIf { it.label.isWall() }
                ?: return null
            // Only an item begun before the break is cleared; one started at or after breakEpoch
            // stays.
            if (first.epoch >= breakEpoch) return null
            if (pending?.label?.isWall() == true) undo()
            // At most four undos, and only while walls beyond guidedFrom remain.
            repeat(4) { if (walls.size > guidedFrom) undo() }
            return Label.WALL.json to
                RelinkAsk.restartLine("Can't reach from the wall into the corner")
        }
        if (pendingStairs.isNotEmpty()) {
            if (pendingStairs.first().epoch >= breakEpoch) return null
            // The stairs count it would have been taken as on a clean finish
            val n = stairs.size + 1
            // At most four undos, stopping once no stairs taps are pending.
            repeat(4) { if (pendingStairs.isNotEmpty()) undo() }
            return Label.STAIRS.json + " " + n to RelinkAsk.restartLine("Stairs from the first tap")
        }
        val p = pending
        if (p != null) {
            if (p.epoch >= breakEpoch) return null
            // Numbered before undo, as the number this item would have taken.
            val n = countOf(p.label) + 1
            undo()
            val redo = when {
                p.label == Label.WINDOW -> "Window $n from its bottom-left"
                p.label.isCabinet() -> (p.tier?.word ?: "Cabinet") + " $n from its left end"
                p.label.isWall() -> "Wall ${nextWallNumber()} from its first point"
                else -> "${p.label.display} $n from its first jamb"
            }
            return p.label.json + " " + n to RelinkAsk.restartLine(redo)
        }
        if (chip.isCornerUnit()) {
            val run = cornerUnitRun
            // The first corner of the trailing run decides; the whole run goes only if it began
            // before the break.
            if (run >= 1 && corners.takeLast(run).first().epoch < breakEpoch) {
                repeat(run) { undo() }
                return Label.CORNER_UNIT.json to
                    RelinkAsk.restartLine("Corner unit from where it starts on the wall")
            }
            return null
        }
        if (chip.isOpenSpan() && openSpanRun == 1) {
            if (corners.last().epoch >= breakEpoch) return null
            undo()
            return Label.OPEN_SPAN.json to RelinkAsk.restartLine("Open span from its first end")
        }
        return null
    }

    /** Undoes trailing entries whose taps were blind to the sweep (at most 64),
     *  returning the retaken corner numbers and the line to show. */
    private fun retakeSuspectTail(blind: Set<Int>): Pair<List<Int>, String?> {
        // Nothing is taken back while a tap is pending or when no tap was blind.
        if (blind.isEmpty() || hasPending) return emptyList<Int>() to null
        val cornerTouched = ArrayList<Int>()
        var note: String? = null
        // Capped at 64 undos, so the tail walk stops even if every entry is blind.
        for (step in 0 until 64) {
            val last = entries.lastOrNull() ?: break
            if (last is Tap && last.id in blind) {
                // cornerCount is taken before undo, and the line after it uses cornerCount + 1, so
                // both name the corner being removed: with 5 corners, 5 is recorded, undo leaves
                // 4, and the line asks for corner 5.
                cornerTouched += cornerCount
                undo()
                note = RelinkAsk.retakeLine(cornerCount + 1)
            } else if (last is WallEnd && last.tap.id in blind) {
                undo()
                note = RelinkAsk.retakeLine(null)
            } else {
                if (last !is Item) break
                if (!last.label.isWall() ||
                    (last.first.id !in blind && last.second.id !in blind)
                ) break
                undo()
                // A wall whose first point came back as pending goes too
                if (!hasPending && lastEntryLabel?.isWall() == true) {
                    undo()
                }
                note = "Back on the map \u2013 now Can't reach for that corner again."
            }
        }
        // Corners are collected from the last entry backwards, so sorting returns them in
        // ascending order.
        return cornerTouched.sorted() to note
    }

    /**
     * Closes the loop only on a link to corner 1 with at least three corners, the loop still open,
     * and nothing cleared, retaken or taken back.
     */
    fun linkCloses(r: Relink): Boolean =
        r.ok && r.otherCorner == 1 && !closed && cornerCount >= 3 &&
            r.retaken.isEmpty() && r.itemCleared == null && r.takenBack == 0

    fun missFromCornerOne(raw: Point, through: Frame): Float {
        // NaN when no corner has been tapped yet.
        val tap = corners.firstOrNull() ?: return Float.NaN
        return planDistance(through.apply(raw), tap.point)
    }

    fun keepLinkTap(raw: Point, epoch: Int, tS: Float): Int {
        val tap = Tap(Label.CORNER, true, raw, epoch, Float.NaN, false, tS)
        tap.id = frames.newTapId()
        frames.addLinkTap(tap)
        return tap.id
    }

    fun witness(
        now: List<AnchorNow>,
        atNs: Long? = null,
        tracking: Boolean = true,
        cameraTracking: Boolean = tracking,
    ): WitnessReport = frames.witness(now, atNs, tracking, cameraTracking)

    fun isRegistered(epoch: Int): Boolean = frames.isRegistered(epoch)

    fun isPlaced(epoch: Int): Boolean = frames.isPlaced(epoch)

    fun placementOf(epoch: Int) = frames.placementOf(epoch)

    val placedEpochs: List<Int> get() = frames.placedEpochs

    fun isAligned(epoch: Int): Boolean = frames.isAligned(epoch)

    fun isRefound(epoch: Int): Boolean = frames.isRefound(epoch)

    var placeOrphans: Boolean
        get() = frames.placeOrphans
        set(value) {
            frames.placeOrphans = value
            // Re-registers pending epochs so the new setting applies to them straight away.
            frames.registerPending()
        }

    var squareToHouse: Boolean
        get() = frames.squareToHouse
        set(value) {
            frames.squareToHouse = value
            frames.registerPending()
        }

    fun squaringDegOf(epoch: Int) = frames.squaringDegOf(epoch)
}
