package com.solnovo.arcapture

/** The value types the engine hands out per tap. */
class TapSketch {
    class Point(val x: Float, val y: Float, val z: Float)

    /** One tap's polygon-registration outcome. [outlierName] names the most-disagreeing corner, if any. */
    class Registration(val epoch: Int, val result: PolygonRegistration.Result, val outlierName: String?) {
        /**
         * Read from result on every access rather than stored, so it always matches the result.
         */
        val frame get() = result.frame
        fun line() = result.line(outlierName)
    }

    enum class RefindRefusal(val json: String) {
        NO_CORNER("no_corner"), SHORT("short"), LOSS("loss"), GAP("gap"), RESIDUAL("residual")
    }

    /** One refind's outcome: the fitted frame and its worst miss, or the refusal. */
    class Refind(
        val pairs: List<CheckPair>,
        val epochs: List<Int>, val ok: Boolean, val frame: Frame?, val worstM: Float,
        val refusal: RefindRefusal?, val early: Boolean,
    )

    class CheckPair(
        val cornerNumber: Int, val raw: Point,
        /* the lap index when the corner was tapped. -1 = unbound. */
        val epoch: Int = -1,
    )

    class RefindFit(val frame: Frame, val worstM: Float)

    /** The relink's candidate fits. */
    enum class Candidate(val json: String) {
        COPY("copy"), SEED("seed"), ANCHORS("anchors")
    }

    /** An item reference: a label and its number. */
    class ItemHit(val label: Label, val number: Int) {
        /**
         * Label and number are joined by one space, so number 3 gives the label's display text
         * followed by " 3".
         */
        val display get() = label.display + " " + number
        val json get() = label.json + " " + number
    }

    /** One regional re-check's outcome for the tapped corner. */
    class Remeasure(
        val cornerNumber: Int,
        val raw: Point,
        val epoch: Int,
        /* metres between the re-tapped box and the corner it was checked against. */
        val offM: Float,
        val nearest: Int,
        val inLine: Boolean,
        val refusal: RemeasureRefusal?,
    ) {
        /**
         * A remeasure is accepted exactly when no refusal was recorded.
         */
        val ok get() = refusal == null
    }

    enum class RemeasureRefusal(val json: String) {
        NO_CORNER("no_corner"), UNMEASURED("unmeasured"), OTHER_CORNER("other_corner"), FAR("far")
    }

    /** The relink's ask note. */
    class AskNote(
        val why: RelinkAsk.Why,
        val newMap: Boolean,
        val misses: Int,
        val askedS: Float,
        val outcome: RelinkAsk.Outcome?,
    )

    class Relink(
        val pair: CheckPair,
        val epoch: Int,
        val ok: Boolean, val frame: Frame?, val seedMissM: Float,
        val otherCorner: Int?, val refusal: RelinkRefusal?,
        val copyMissM: Float = Float.NaN,
        val candidate: Candidate? = null,
        val confirmed: Boolean = false,
        val fromEpoch: Int = -1,
        /* the item reference: -1 / null when the relink names no item. */
        val parent: Int = -1,
        val hit: ItemHit? = null,
        /* the fits tried before the ask. NaN = none. */
        val askedCopyMissM: Float = Float.NaN,
        val askedSeedMissM: Float = Float.NaN,
        /* the chip the surveyor read. CORNER: no chip. */
        val chip: Label = Label.CORNER,
        val anchorsMissM: Float = Float.NaN,
        val askedAnchorsMissM: Float = Float.NaN,
        val named: Boolean = true, // false: the hit is not the named corner
    ) {
        /** The lap numbers retaken for this corner. Empty = no retake. */
        var retaken: List<Int> = emptyList()
            /**
             * Readable anywhere, but set only from inside this module.
             */
            internal set

        var itemCleared: String? = null
            internal set

        var note: AskNote? = null
            internal set

        /** How many taps were taken back. */
        var takenBack = 0
            internal set

        /**
         * A NaN x in the raw point marks a pair that was never tapped, so any other coordinate
         * value counts as tapped.
         */
        val tapped get() = !pair.raw.x.isNaN()
        /**
         * Yields -1 whenever the relink failed; on success the other corner wins over the pair's
         * own number when it is set.
         */
        val linkedCorner get() = if (ok) (otherCorner ?: pair.cornerNumber) else -1
    }

    enum class RelinkRefusal(val json: String) {
        NO_CORNER("no_corner"), NOT_NEEDED("not_needed"), NO_TURN("no_turn"), FAR("far"),
        /**
         * Only FAR, OTHER_CORNER, AMBIGUOUS and ITEM count as misses; a new constant is not a miss
         * unless added to this check.
         */
        OTHER_CORNER("other_corner"), AMBIGUOUS("ambiguous"), ITEM("item");

        /** True for the refusals that count as a miss. */
        val miss get() = this == FAR || this == OTHER_CORNER || this == AMBIGUOUS || this == ITEM
    }

    private class Resolved(
        val vertices: List<Vertex>,
        val error: String?,
        val errorAt: Int,
        val wrapError: String?,
        val closedByWrap: Boolean,
    )

    /**
     * camX and camY stay NaN when no camera position is given.
     */
    class RingCorner(val id: Int, val epoch: Int, val x: Float, val y: Float,
                     val camX: Float = Float.NaN, val camY: Float = Float.NaN)
    class Ring(val corners: List<RingCorner>, val lapComplete: Boolean)
}
