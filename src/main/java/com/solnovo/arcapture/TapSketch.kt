package com.solnovo.arcapture

import java.util.Locale

class TapSketch(frames: FrameSet? = null) {
    class Point(val x: Float, val y: Float, val z: Float)

    class Correction(val key: String, val metres: Float, val edge: Int)

    /** A width typed in for one opening or cabinet. */
    class WidthCorrection(val label: Label, val number: Int, val metres: Float, val firstTapId: Int)

    class TypedCeiling(val shape: CeilingFit.Shape, val lowM: Float, val peakM: Float)

    class CarriedCeiling(val fromName: String, val lowM: Float)

    private var ceilingCarry: (() -> CarriedCeiling)? = null
    private var awaitingDepth: Cabinet? = null
    private var ceilingTyped: TypedCeiling? = null
    private var closed = false
    private var closedWhereItStands = false
    private var insetsOver18 = 0
    private var lapTapped = false
    private var lastJambMove: String? = null
    private var lastTapUnverified = false
    private var level = 0
    private var name: String? = null
    private var pending: Tap? = null
    private var refusedJamb: Point? = null
    private var tapAlt: Point? = null
    private var tapCamera: Point? = null
    private var tapReadKind: String? = null

    val frames = frames ?: FrameSet()
    /**
     * Reads the constructor parameter, not the property, so it is true only when this sketch built
     * its own FrameSet.
     */
    private val ownsFrames = frames == null

    /**
     * This runs before the fields declared below are initialised, so anything attach calls back on
     * this must not touch them yet.
     */
    init {
        this.frames.attach(this)
    }

    private val entries = ArrayList<Any>()
    private val pendingStairs = ArrayList<Tap>()

    /** The id of the newest tap; -1 = none. */
    var lastTapId = -1
        private set

    var squareUp = true

    /** Wall lengths typed in, in metres, keyed by the wall's vertex key. */
    private val wallFixes = LinkedHashMap<String, Float>()

    /** Widths typed in, in metres, keyed by the id of the opening's or cabinet's first tap. */
    private val widthFixes = LinkedHashMap<Int, Float>()

    private val scaleWalls = LinkedHashMap<String, Float>()

    private val refindLog = ArrayList<Refind>()

    private val remeasureLog = ArrayList<Remeasure>()

    private val relinkLog = ArrayList<Relink>()

    private val refindsBeforeRelink = ArrayList<Int>()

    private var guardSmoothedJambs = true
    private var closingRoot = -1
    private var closingReseat = -1
    private val closets = HashSet<Int>()
    private val doorStyles = HashMap<Int, DoorStyle>()
    private var lastPutOpening = -1
    private var askedToCheck = -1
    private var cornerUnitFrom = -1
    private val floorCells = HashSet<Long>()
    private val ceilingCells = HashSet<Long>()
    private val sharedKeys = ArrayDeque<Pair<FloatArray, FloatArray>>()

    var registerToPolygon: Boolean
        get() = frames.registerToPolygon
        set(value) {
            frames.registerToPolygon = value
        }

    /**
     * && binds tighter than ||, so any width fix counts on its own, while wall fixes or scale
     * walls count only if the outline reports corrections.
     */
    val hasCorrections: Boolean
        get() = widthFixes.isNotEmpty() || (wallFixes.isNotEmpty() || scaleWalls.isNotEmpty()) &&
                outline()?.hasCorrections == true

    val hasTapedWall: Boolean
        get() = corrections.any { it.edge >= 0 } || roomScaleEdges().isNotEmpty()

    val corrections: List<Correction>
        get() {
            val room = outline()
            return wallFixes.map { (key, metres) ->
                val index = room?.vertexKeys?.indexOf(key) ?: -1
                // Edge is -1 when there is no outline or its vertex keys no longer hold the key.
                Correction(key, metres, if (index >= 0) room!!.xyEdgeOfUv(index) else -1)
            }
        }

    val widthCorrections: List<WidthCorrection>
        get() {
            val list = ArrayList<WidthCorrection>()
            // A fix whose id matches no opening and no cabinet yields no entry.
            fixes@ for ((id, metres) in widthFixes) {
                // Openings are numbered per label, cabinets in one run of their own.
                val counts = HashMap<Label, Int>()
                for (item in openings) {
                    val number = (counts[item.label] ?: 0) + 1
                    counts[item.label] = number
                    if (item.first.id == id) {
                        list.add(WidthCorrection(item.label, number, metres, id))
                        // Skips the cabinet search once an opening matched.
                        continue@fixes
                    }
                }
                // Cabinets count from 1 in list order, apart from the openings.
                var number = 0
                for (cabinet in cabinets) {
                    number++
                    if (cabinet.first.id == id) {
                        list.add(WidthCorrection(Label.CABINET, number, metres, id))
                        break
                    }
                }
            }
            return list
        }

    fun correctOpening(label: Label, number: Int, metres: Float): String {
        if (!label.isOpening) return "Not an opening."
        // number is 1-based; 0 or anything past the last opening of that label gives null.
        val target = openings.filter { it.label == label }.getOrNull(number - 1)
                ?: return "There is no ${label.display.lowercase(Locale.US)} $number."
        // NaN < 0.05 is false, so NaN needs its own check.
        if (metres.isNaN() || metres < 0.05f) return "Too narrow for a ${label.display.lowercase(Locale.US)}" +
                " – try 2'8, 32\" or 2.67."
        // Falls back to extentM when the opening is not among those placed on edges.
        val read = openingsOnEdges().firstOrNull { it.opening === target }?.phoneWidthM ?: target.extentM
        // Re-putting an existing key in a LinkedHashMap keeps its old place, so the remove is
        // needed to move it to the end.
        widthFixes.remove(target.first.id) // so it moves to the end of the fix list
        widthFixes[target.first.id] = metres
        return "${label.display} $number set to ${feetInches(metres)} " +
                "(phone read ${feetInches(read)})."
    }
    fun correctWall(edge: Int, metres: Float): String {
        val room = outline() ?: return "Close the room first – there is no wall to set yet."
        // edge is 0-based; messages show edge + 1.
        if (edge !in 0 until room.vertexCount)
            return "There is no wall ${edge + 1}."
        if (metres.isNaN() || metres < 0.05f) return "Too short for a wall – try 8'3, 99\" or 8.25."
        if (room.uvEdgeSlanted(edge)) return "Wall ${edge + 1} runs at a slant – set the walls" +
                " either side of it and it follows."
        // The fix is keyed by the vertex key of the matching xy edge, not by the edge index.
        val key = room.vertexKeys[room.xyEdgeOfUv(edge)]
        val phone = room.uvPhoneLengthM(edge)
        // Taken before the fix is stored and registerPending runs, so the comparison sees the old
        // placement.
        val before = placedNames()
        wallFixes.remove(key)
        wallFixes[key] = metres
        frames.registerPending()
        // Name the openings and cabinets that stood on a wall before the change and no longer do.
        val after = placedNames()
        // Compared by display name; a name present both times is not reported.
        val lost = before.filterNot { it in after }
        var read = "Wall ${edge + 1} set to ${feetInches(metres)} (phone read " +
                "${wallRead(phone, room.uvPhoneReadHeld(edge))})."
        if (lost.isEmpty()) return read
        val were = if (lost.size == 1) "is" else "are"
        read += " ${lost.joinToString(", ")} $were now off every wall – " +
                "Undo ${if (lost.size == 1) "it" else "them"} and tap " +
                "${if (lost.size == 1) "it" else "them"} again from nearer."
        return read
    }

    /** Display names of the openings and cabinets that stand on a wall. */
    private fun placedNames(): List<String> =
            openingsOnEdges().filter { it.edge >= 0 }.map { "${it.opening.label.display} ${it.number}" } +
                    cabinetsOnEdges().filter { it.edge >= 0 }.map { "${it.tier.word} ${it.number}" }
    fun clearCorrection(edge: Int): String {
        val room = outline() ?: return "No room yet."
        if (edge !in 0 until room.vertexCount) return "There is no wall ${edge + 1}."
        val key = room.vertexKeys[room.xyEdgeOfUv(edge)]
        // remove gives null when the wall had no fix, which ends the call here.
        wallFixes.remove(key) ?: return "Wall ${edge + 1} is the phone's reading already."
        frames.registerPending()
        // The outline is read again after the fix is removed; when that gives null, the room read
        // earlier supplies the phone's own reading.
        val line = outline()
        val base = if (line != null) line.uvWallLengthM(edge) else room.uvPhoneLengthM(edge)
        val held = if (line != null) line.uvEdgeHeld(edge) else room.uvPhoneReadHeld(edge)
        return "Wall ${edge + 1} back to the phone's ${wallRead(base, held)}."
    }

    companion object {
        const val ALONG_MIN_COS = 0.819f
        const val ANY_CORNER_M = 0.2f
        const val ANY_CORNER_MARGIN_M = 0.8f
        const val CABINET_OVERHANG_M = 0.15f
        const val CHECKING = "checking"
        const val CHECK_OK_M = 0.3f
        const val CLOSED_REFUSAL = "The room is closed \u2013 Undo to reopen it, or go on with the openings"
        const val CLOSE_GAP_M = 0.5f
        const val CONFIRM_M = 0.2f
        const val CORNER_UNIT_MAX_TAPS = 6
        const val CORNER_UNIT_TAPS = 4
        const val DOUBLE_DOOR_MIN_IN = 42
        const val FAR_CROSSING_RATIO = 3.0f
        const val GUIDED_MIN_BASELINE_M = 0.9f
        const val INSIDE_READ_MIN_TURN_DEG = 20.0f
        const val ISLAND_END_SLACK_M = 0.5f
        const val ISLAND_SQUARE_DEG = 12.0f
        const val ISLAND_SQUARE_MERGE_DEG = 1.0f
        const val ISLAND_SQUARE_MIN_WALL_M = 1.0f
        const val JAMB_INSIST_M = 0.3f
        const val JAMB_MAX_IN_FRONT_M = 1.2f
        const val JAMB_MIN_CROSSING_DEG = 25.0f
        const val JAMB_MIN_REACH_M = 0.2f
        const val JAMB_WALL_MARGIN_M = 0.15f
        private const val LEVEL_MERGE_M = 0.05f
        const val LOG_SHIFT_M = 0.01f
        const val LOG_TURN_DEG = 0.1f
        const val MAX_EXTRAPOLATION_M = 6.0f
        const val MAX_ISLAND_DEPTH_M = 1.5f
        const val MIN_CHECK_BASELINE_M = 1.5f
        const val MIN_CORNER_GAP_M = 0.3f
        const val MIN_ISLAND_DEPTH_M = 0.2f
        const val MIN_OPENING_M = 0.4f
        const val MIN_RUN_FOR_DIRECTION_M = 0.3f
        const val MIN_WALL_BASELINE_M = 0.4f
        const val MIN_WET_M = 0.15f
        const val MISMATCH_M = 0.3f
        const val NAME_CLEAR_M = 0.4f
        const val OPEN_SPAN_CLOSED_REFUSAL = "The room is closed, so its corners are set \u2013 mark that wall on Review instead, or Undo back to it."
        const val OVERHANG_TOLERANCE_M = 0.1f
        const val PARALLEL_DEG = 10.0f
        const val PARTITION_THICKNESS_M = 0.115f
        const val PEAK_MIN_M = 1.5f
        const val PLACE_MAX_M = 0.5f
        private const val PUT_END_M = 0.1f
        const val PUT_READ = "review"
        const val REFIND_GAP_SHARE = 0.05f
        const val REFIND_RESIDUAL_M = 0.4f
        const val RELINK_MAX_M = 0.6f
        const val REMEASURE_IN_LINE_M = 0.2f
        const val REMEASURE_MAX_M = 2.0f
        const val RESIDUAL_MAX_FRACTION = 0.5f
        const val RESIDUAL_MAX_M = 0.35f
        const val ROOM_SCALE_MAX_CHANGE = 0.25f
        private const val SAME_CORNER_M = 0.02f
        const val SAME_END_M = 0.15f
        const val SAME_RUN_M = 0.4f
        const val SAME_RUN_SHARE = 0.5f
        private const val SHARED_ANSWERS_KEPT = 4
        const val SHARED_MIN_CHANGE_M2 = 0.093f
        const val SHARED_REACH_M = 0.35f
        const val SIDE_PROBE_M = 0.05f
        const val STAIRS_MIN_RISER_M = 0.4f
        const val STAIRS_MIN_RISE_M = 0.6f
        const val STAIRS_MIN_RUN_M = 0.6f
        const val STAIRS_SAME_RISER_M = 0.35f
        const val STAIR_FOOT_MAX_UP_M = 0.5f
        const val STAIR_FOOT_MIN_M = 0.3f
        const val STAIR_FOOT_REACH_M = 0.05f
        const val TIGHT_CORNER_GAP_M = 0.08f
        const val UNMOVED_M = 0.05f
        const val UNVERIFIED_WARNING = "The map has not re-found itself since tracking dropped \u2013 look back over the corners you tapped, and check these on Review."
        const val WITNESS_PAIR_MIN_M = 0.5f
        const val WITNESS_PAIR_TOLERANCE = 0.05f
        /**
         * Mirrors PARALLEL_DEG; change the two together.
         */
        private val SIN_PARALLEL = Math.sin(Math.toRadians(10.0)).toFloat()
        /**
         * Mirrors INSIDE_READ_MIN_TURN_DEG; change the two together.
         */
        private val SIN_INSIDE_READ_MIN_TURN = Math.sin(Math.toRadians(20.0)).toFloat()
    }
}
