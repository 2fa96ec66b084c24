package com.solnovo.arcapture

import java.util.Locale
import kotlin.math.*
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Floor-plan sketch built tap by tap: corners, walls, wall ends, openings,
 * peaks, stairs and cabinets, plus the derived polygon and registration data.
 * The value types the engine hands out per tap.
 * The tap sketch model: a stack of taps, a perimeter chain and the floor
 * outline fitted across its corners.
 * Taps are kept raw in the frame of their own capture epoch and mapped
 * through that epoch's frame whenever they are read.
 */
class TapSketch(frames: FrameSet? = null) {
    /** A tapped position; x and y are the plan coordinates. */
    class Point(val x: Float, val y: Float, val z: Float)

    class Correction(val key: String, val metres: Float, val edge: Int)

    /** A width typed in for one opening or cabinet. */
    class WidthCorrection(val label: Label, val number: Int, val metres: Float, val firstTapId: Int)

    /** A ceiling whose shape and heights were typed in rather than measured. */
    class TypedCeiling(val shape: CeilingFit.Shape, val lowM: Float, val peakM: Float)

    /** A ceiling height taken over from another room, with that room's name. */
    class CarriedCeiling(val fromName: String, val lowM: Float)

    /** Supplies a ceiling carried over from another room while this room has none measured. */
    var ceilingCarry: (() -> CarriedCeiling?)? = null

    var awaitingDepth: Cabinet? = null
        private set

    var ceilingTyped: TypedCeiling? = null

    var closed = false
        private set

    var closedWhereItStands = false
        private set

    var insetsOver18 = 0

    var lapTapped = false
        private set

    /** What the last jamb move did, in words for the UI. */
    var lastJambMove: String? = null
        private set

    private var lastTapUnverified = false
    var level: Int = 0
    var name: String? = null

    /** The tap of an entry still being traced, if any. */
    var pending: Tap? = null
        private set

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

    /**
     * Widths typed in, in metres, keyed by the id of the opening's or cabinet's first tap.
     * Width overrides, keyed by the id of a cabinet's first tap. Where one is
     * set it replaces the measured width.
     */
    private val widthFixes = LinkedHashMap<Int, Float>()

    private val scaleWalls = LinkedHashMap<String, Float>()
    private val refindLog = ArrayList<Refind>()
    private val remeasureLog = ArrayList<Remeasure>()
    private val relinkLog = ArrayList<Relink>()

    /**
     * Always the same length as relinkLog; each entry is refindLog's size when the matching relink
     * was logged.
     */
    private val refindsBeforeRelink = ArrayList<Int>()

    var guardSmoothedJambs = true
    private var closingRoot = -1
    private var closingReseat = -1
    val closets = HashSet<Int>()
    val doorStyles = HashMap<Int, DoorStyle>()

    var lastPutOpening = -1
        private set

    private var askedToCheck = -1
    private var cornerUnitFrom = -1

    /**
     * Painted cells of the floor and of the ceiling.
     */
    val floorCells = HashSet<Long>()

    val ceilingCells = HashSet<Long>()

    // Last few space lookups: key = chain followed by each ring behind a -1e30 marker.
    private val sharedKeys = ArrayDeque<Pair<FloatArray, FloatArray?>>()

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
        // A wall holds either a length fix or a scale tape, never both.
        scaleWalls.remove(key)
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

    /**
     * What [resolve] produced: the vertices, the first error and the vertex
     * index it happened at, the error from closing the loop, and whether the
     * loop was closed by a corner between the last and the first wall.
     * Corners worked out from the taken walls, with any error found on the way.
     */
    private class Resolved(
        val vertices: List<Vertex>,
        val error: String?,
        val errorAt: Int,
        val wrapError: String?,
        val closedByWrap: Boolean,
    )

    class TappedCorner(val number: Int, val point: Point)

    /**
     * The free end of a partition wall.
     * The end of a wall at a tap; [p] is the tap's point.
     */
    class WallEnd(val tap: Tap) {
        val p: Point get() = tap.point
    }

    fun clearOpeningCorrection(label: Label, number: Int): String {
        // Numbers are 1-based and count only openings with this label.
        val opening = openings.filter { it.label == label }.getOrNull(number - 1)
            ?: return "There is no ${label.display.lowercase(Locale.US)} $number."
        if (widthFixes.remove(opening.first.id) == null) {
            return "${label.display} $number is the phone's reading already."
        }
        // Looked up after the fix is removed, so the width shown is the phone's own.
        val placed = openingsOnEdges().firstOrNull { it.opening === opening }
        return "${label.display} $number back to the phone's ${feetInches(placed?.widthM ?: opening.extentM)}."
    }

    fun correctCabinet(number: Int, metres: Float): String {
        val cabinet = cabinets.getOrNull(number - 1) ?: return "There is no cabinet $number."
        if (metres.isNaN() || metres < 0.05f) {
            return "Too short for a cabinet \u2013 try 2'8, 32\" or 2.67."
        }
        val placed = cabinetsOnEdges().firstOrNull { it.cabinet === cabinet }
        val phoneRead = placed?.phoneWidthM ?: cabinet.extentM
        // Removing first moves the corrected cabinet to the end of the insertion order.
        widthFixes.remove(cabinet.first.id)
        widthFixes[cabinet.first.id] = metres
        return "${cabinet.tier.word} $number set to ${feetInches(metres)} (phone read ${feetInches(phoneRead)})."
    }

    fun clearCabinetCorrection(number: Int): String {
        val cabinet = cabinets.getOrNull(number - 1) ?: return "There is no cabinet $number."
        if (widthFixes.remove(cabinet.first.id) == null) {
            return "${cabinet.tier.word} $number is the phone's reading already."
        }
        val placed = cabinetsOnEdges().firstOrNull { it.cabinet === cabinet }
        return "${cabinet.tier.word} $number back to the phone's ${feetInches(placed?.widthM ?: cabinet.extentM)}."
    }

    fun clearCorrections(): String {
        // Counted before the maps are cleared.
        val count = wallFixes.size + widthFixes.size + scaleWalls.size
        wallFixes.clear()
        widthFixes.clear()
        scaleWalls.clear()
        // Marked pending even when nothing was cleared.
        frames.registerPending()
        if (count == 0) return "No tape lengths to reset."
        return "Reset $count tape ${if (count == 1) "length" else "lengths"} \u2013 the phone's readings stand."
    }

    fun roomScaleEdges(): List<Int> {
        if (scaleWalls.isEmpty()) return emptyList()
        val outline = outline() ?: return emptyList()
        // Keys whose vertex is gone from the outline are skipped; the order follows insertion.
        return scaleWalls.keys.mapNotNull { key ->
            outline.vertexKeys.indexOf(key).takeIf { it >= 0 }?.let { outline.xyEdgeOfUv(it) }
        }
    }

    /**
     * Returns -1 when the room is not scaled.
     */
    fun roomScaleEdge(): Int = roomScaleEdges().firstOrNull() ?: -1

    val roomScale: Float
        get() = outline()?.scale ?: 1f

    val roomScaleMetres: Float
        get() = scaleWalls.values.firstOrNull() ?: Float.NaN

    fun roomScaleTape(edge: Int): Float {
        val outline = outline() ?: return Float.NaN
        if (edge >= 0 && edge < outline.vertexCount) {
            scaleWalls[outline.vertexKeys[outline.xyEdgeOfUv(edge)]]?.let { return it }
        }
        return Float.NaN
    }

    fun scaleRoomToWall(edge: Int, metres: Float): String {
        // Built unscaled so edge lengths are the phone's readings, not ones already multiplied by
        // an earlier scale.
        val phone = build(scaled = false).first
            ?: return "Close the room first \u2013 there is no wall to set yet."
        if (edge < 0 || edge >= phone.vertexCount) return "There is no wall ${edge + 1}."
        // The NaN test is needed because NaN fails every comparison, including the minimum check.
        if (metres.isNaN() || metres < 0.05f) {
            return "Too short for a wall \u2013 try 8'3, 99\" or 8.25."
        }
        if (phone.uvPhoneReadHeld(edge)) {
            return "Wall ${edge + 1} spans a tracking drop, so its reading is a guess \u2013 scale the room from a wall tapped in one go."
        }
        val phoneLength = phone.uvPhoneLengthM(edge)
        // The ratio compares the tape with the phone's reading: a 3.00 m tape on a 2.50 m wall is
        // 0.20 off and is taken, but 3.50 m is 0.40 off and is refused as 40%.
        val off = metres / phoneLength - 1f
        // A tape more than a quarter off the phone's reading is not taken as a room scale.
        if (abs(off) > ROOM_SCALE_MAX_CHANGE) {
            return "That is ${(abs(off) * 100).roundToInt()}% off the phone's ${feetInches(phoneLength)} for wall ${edge + 1} \u2013 check the tape, or set this wall on its own."
        }
        // The tape is stored under the edge's vertex key rather than its index.
        val key = phone.vertexKeys[phone.xyEdgeOfUv(edge)]
        // A wall holds either a length fix or a scale tape, never both.
        wallFixes.remove(key)
        scaleWalls[key] = metres
        frames.registerPending()
        return scaleLine()
    }

    fun unscaleWall(edge: Int): String {
        val outline = outline() ?: return "The room is the phone's size already."
        if (edge < 0 || edge >= outline.vertexCount) return "There is no wall ${edge + 1}."
        if (scaleWalls.remove(outline.vertexKeys[outline.xyEdgeOfUv(edge)]) == null) {
            return "The room is not scaled to wall ${edge + 1}."
        }
        frames.registerPending()
        if (scaleWalls.isEmpty()) return "Room back to the phone's size."
        return "Wall ${edge + 1} off the room's scale. " + scaleLine()
    }

    fun clearRoomScale(): String {
        if (scaleWalls.isEmpty()) return "The room is the phone's size already."
        scaleWalls.clear()
        frames.registerPending()
        return "Room back to the phone's size."
    }

    private fun scaleLine(): String {
        val phone = build(scaled = false).first
        val outline = outline()
        val edges = roomScaleEdges()
        if (outline == null || phone == null || edges.isEmpty()) return "Room back to the phone's size."
        val factor = String.format(Locale.US, "%.3f", outline.scale)
        if (edges.size == 1) {
            val edge = edges[0]
            return "Room scaled to wall ${edge + 1}'s tape: ${feetInches(roomScaleTape(edge))} (phone read ${feetInches(phone.uvPhoneLengthM(edge))}) \u2013 every wall \u00d7$factor."
        }
        val numbers = edges.map { it + 1 }
        // Joins numbers as "1, 2 and 3".
        val named = numbers.dropLast(1).joinToString(", ") + " and " + numbers.last()
        return "Room scaled to walls $named's tapes \u2013 every wall \u00d7$factor: " +
            edges.joinToString(", ") {
                "wall ${it + 1} ${feetInches(outline.uvWallLengthM(it))} (tape ${feetInches(roomScaleTape(it))})"
            } + "."
    }

    // Forgets every tape correction keyed to the given tap, item, wall end or cabinet.
    private fun dropCorrectionsOf(entry: Any) {
        val keys: List<String> = when (entry) {
            is Tap -> listOf(entry.id.toString())
            is Item -> if (entry.label.isWall) {
                // Wall items are keyed by their first tap's id with a "w" prefix; other items keep
                // widths keyed by the bare int id.
                listOf("w" + entry.first.id)
            } else {
                widthFixes.remove(entry.first.id)
                emptyList()
            }
            is WallEnd -> listOf(entry.tap.id.toString(), "${entry.tap.id}q")
            is Cabinet -> {
                widthFixes.remove(entry.first.id)
                emptyList()
            }
            else -> emptyList()
        }
        for (key in keys) wallFixes.remove(key)
        // Scale tapes use the same keys as wall fixes, so both maps are purged.
        for (key in keys) scaleWalls.remove(key)
    }

    // Moves the scale tape from one wall key to another, keeping the insertion order.
    private fun rekeyScale(before: String, after: String) {
        if (!scaleWalls.containsKey(before)) return
        // Entries are copied out first because clearing the map would empty the live view.
        val entries = scaleWalls.entries.map { it.key to it.value }
        scaleWalls.clear()
        for ((key, value) in entries) {
            // An older tape already held under the target key is dropped, so the moved tape
            // replaces it at the old key's place: order a, b, c moving c to a gives b, a.
            if (key == after) continue
            scaleWalls[if (key == before) after else key] = value
        }
    }

    private fun firstWallStartKey(): String? {
        // With no wall fixes and no scale tapes, the resolve pass is skipped.
        if (wallFixes.isEmpty() && scaleWalls.isEmpty()) return null
        val elements = polygonElements
        // A start key exists only when the element list opens on an Item.
        if (elements.firstOrNull() !is Item) return null
        val resolved = resolve(elements, true)
        if (resolved.vertices.size < 2) return null
        val last = elements.last()
        // The first vertex counts as a wall start only when the outline is closed by wrapping or
        // ends on a tap or wall end.
        if (!resolved.closedByWrap && last !is Tap && last !is WallEnd) return null
        return resolved.vertices[0].key
    }

    private fun rekeyFirstWallFix(before: String?) {
        val after = firstWallStartKey()
        // Nothing moves unless both start keys are known and differ.
        if (before == null || after == null || before == after) return
        // Scale tapes are rekeyed even when no wall fix sits under the old key.
        rekeyScale(before, after)
        if (!wallFixes.containsKey(before)) return
        val entries = wallFixes.entries.map { it.key to it.value }
        wallFixes.clear()
        for ((key, value) in entries) {
            if (key == after) continue
            wallFixes[if (key == before) after else key] = value
        }
    }

    fun movePoint(id: Int, x: Float, y: Float, z: Float) {
        for (tap in taps) {
            if (tap.id == id) {
                // The reference-frame position is mapped back into the frame of the tap's own
                // epoch.
                tap.raw = frames.frameOf(tap.epoch).inverse().apply(Point(x, y, z))
                break
            }
        }
        // Marked pending even when no tap has this id.
        frames.registerPending()
    }

    val currentEpoch: Int
        get() = frames.currentEpoch

    fun frameOf(epoch: Int): Frame = frames.frameOf(epoch)

    fun setEpoch(epoch: Int) {
        frames.setEpoch(epoch)
    }

    fun beginReseatEpoch(epoch: Int, seed: Frame? = null) {
        frames.beginReseatEpoch(epoch, seed)
    }

    fun beginLoneBreak(epoch: Int): Boolean = frames.beginLoneBreak(epoch)

    val frameTheta: Float
        get() = frames.frameTheta

    val frameTx: Float
        get() = frames.frameTx

    val frameTy: Float
        get() = frames.frameTy

    val frameThetaDeg: Float
        get() = frames.frameThetaDeg

    val frameIsIdentity: Boolean
        get() = frames.frameIsIdentity

    fun setFrame(theta: Float, tx: Float, ty: Float) {
        frames.setFrame(theta, tx, ty)
    }

    fun resetFrame() {
        frames.resetFrame()
    }

    fun toReference(raw: Point): Point = frames.toReference(raw)

    fun lastTappedCorners(): List<TappedCorner> =
        polygonElements.filterIsInstance<Tap>().mapIndexed { index, tap -> TappedCorner(index + 1, tap.point) }

    private fun cornerPoint(number: Int): Point? = corners.getOrNull(number - 1)?.point

    fun anyCornerAligned(): Boolean = corners.any { frames.isAligned(it.epoch) }

    fun waitsForLink(): Boolean {
        val current = frames.currentEpoch
        // True only while the current epoch is unchecked and some corner was tapped in a checked
        // one.
        return frames.isUnchecked(current) && corners.any { !frames.isUnchecked(it.epoch) }
    }

    private fun cornerEpoch(number: Int): Int? = corners.getOrNull(number - 1)?.epoch

    fun cornerTap(number: Int): Tap? = corners.getOrNull(number - 1)

    /**
     * One corner-check leg. [epoch] is -1 when not given.
     */
    class CheckPair(
        val cornerNumber: Int, val raw: Point,
        /* the lap index when the corner was tapped. -1 = unbound. */
        val epoch: Int = -1,
    )

    class RefindFit(val frame: Frame, val worstM: Float)

    enum class RefindRefusal(val json: String) {
        NO_CORNER("no_corner"),
        SHORT("short"),
        LOSS("loss"),
        GAP("gap"),
        RESIDUAL("residual")
    }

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
        if (refGap < MIN_CHECK_BASELINE_M) return false
        if (Math.abs(refGap - planDistance(aRaw, bRaw)) > CHECK_OK_M) return false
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

    /** Every relink logged, refusals included, in the order they were judged. */
    val relinks: List<Relink> get() = relinkLog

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

    /** How far the tapped gap may differ from the reference gap: a share of that gap. */
    private fun refindGapTolerance(refGap: Float): Float = refGap * REFIND_GAP_SHARE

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
            if (fit.worstM > REFIND_RESIDUAL_M) return refused(RefindRefusal.RESIDUAL, fit)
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

    class AnchorNow(val tapId: Int, val x: Float, val y: Float, val z: Float)

    /** The relink's ask note. */
    class AskNote(
        val why: RelinkAsk.Why,
        val newMap: Boolean,
        val misses: Int,
        val askedS: Float,
        val outcome: RelinkAsk.Outcome?,
    )

    /** The relink's candidate fits. */
    enum class Candidate(val json: String) {
        COPY("copy"), SEED("seed"), ANCHORS("anchors")
    }

    /**
     * An item reference: a label and its number.
     * A label and its number, e.g. for display or for JSON.
     */
    class ItemHit(val label: Label, val number: Int) {
        /**
         * Label and number are joined by one space, so number 3 gives the label's display text
         * followed by " 3".
         */
        val display get() = label.display + " " + number
        val json get() = label.json + " " + number
    }

    /** A ceiling tap; its height above the floor is the ceiling height there. */
    class Peak(val tap: Tap) {
        val heightM: Float get() = tap.aboveFloorM
    }

    class Placement(val epoch: Int, val result: ChainPlacement.Result) {
        val frame: Frame get() = result.frame
        fun line(): String = result.line()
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
                val hit = if (e.label.isWall) {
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
            val number = if (p.label.isWall) nextWallNumber() else countOf(p.label) + 1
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

    /** What [afterLink] took back: the retaken corners, the item cleared, the line to show. */
    class AfterLink(val retaken: List<Int>, val itemCleared: String?, val line: String, val takenBack: Int = 0)

    /**
     * The break guard: reads the tapped point through each candidate frame (the one copied from
     * the epoch before the break, the epoch's own seed, and the asked corner's anchors) and links
     * on the reading that lands nearest a tapped corner within [RELINK_MAX_M]. It refuses when
     * the nearest thing is an item, nothing is near, the readings disagree on the corner, or it
     * is another corner than the one asked for (corner 1 may close the lap; another chip names
     * the corner it took).
     */
    private fun judgeRelink(pair: CheckPair, ask: LinkAsk?): Relink {
        val epoch = if (pair.epoch >= 0) pair.epoch else currentEpoch
        val fromEpoch = ask?.fromEpoch ?: -1
        val chip = ask?.chip ?: Label.CORNER
        val asked = cornerTap(pair.cornerNumber)
            ?: return Relink(pair, epoch, false, null, Float.NaN, null, RelinkRefusal.NO_CORNER,
                fromEpoch = fromEpoch, chip = chip)
        if (frames.rigidWith(asked.epoch, epoch))
            return Relink(pair, epoch, false, null, Float.NaN, null, RelinkRefusal.NOT_NEEDED,
                fromEpoch = fromEpoch, chip = chip)
        val gauges = listOf(
            Candidate.COPY to (if (fromEpoch >= 0) frames.frameOf(fromEpoch) else null),
            Candidate.SEED to frames.frameOf(epoch),
            Candidate.ANCHORS to ask?.sinceNs?.let { frames.anchorsFrameFor(asked, it) },
        )
        val things = itemPoints()
        val readings = gauges.mapNotNull { (candidate, frame) ->
            if (frame == null) return@mapNotNull null
            val through = frame.apply(pair.raw)
            val askedM = planDistance(through, asked.point)
            val near = corners.indices.minByOrNull { planDistance(through, corners[it].point) } ?: 0
            val nearM = planDistance(through, corners[near].point)
            val hit = things.minByOrNull { planDistance(through, it.second) }
            val itemM = hit?.let { planDistance(through, it.second) } ?: Float.POSITIVE_INFINITY
            Reading(candidate, frame, through, askedM, pair.cornerNumber, askedM, near + 1, nearM,
                hit?.first, itemM, hit != null && itemM < nearM, minOf(nearM, itemM) <= RELINK_MAX_M,
                nearM <= NAME_CLEAR_M, itemM <= NAME_CLEAR_M)
        }
        val best = readings.minByOrNull { it.landedM }!!
        val other = best.near.takeIf { it != pair.cornerNumber && !best.landedOnItem }
        // A gauge's miss from the corner it is judged against; NaN where the gauge has no frame.
        fun missOf(candidate: Candidate, corner: Int): Float =
            readings.firstOrNull { it.candidate == candidate }
                ?.let { planDistance(it.through, corners[corner - 1].point) } ?: Float.NaN
        val target = other ?: pair.cornerNumber
        val refusal = when {
            best.landedOnItem && best.itemM <= RELINK_MAX_M -> RelinkRefusal.ITEM
            best.landedM > RELINK_MAX_M -> RelinkRefusal.FAR
            readings.any { it.couldTake && !it.landedOnItem && it.near != best.near } -> RelinkRefusal.AMBIGUOUS
            other != null && chip.isCorner && other != 1 -> RelinkRefusal.OTHER_CORNER
            else -> null
        }
        return Relink(
            pair, epoch, refusal == null, if (refusal == null) best.frame else null,
            missOf(Candidate.SEED, target), other, refusal, missOf(Candidate.COPY, target),
            if (refusal == null) best.candidate else null,
            refusal == null && best.candidate == Candidate.COPY && best.nearM <= CONFIRM_M, fromEpoch,
            hit = if (refusal == RelinkRefusal.ITEM) best.item else null,
            askedCopyMissM = missOf(Candidate.COPY, pair.cornerNumber),
            askedSeedMissM = missOf(Candidate.SEED, pair.cornerNumber),
            chip = chip,
            anchorsMissM = missOf(Candidate.ANCHORS, target),
            askedAnchorsMissM = missOf(Candidate.ANCHORS, pair.cornerNumber),
            named = if (refusal == RelinkRefusal.ITEM) best.itemNamed else best.nearNamed,
        )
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
        val base = if (ask.chip.isCorner) "Back on the map \u2013 carry on."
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
                ?: pending?.takeIf { it.label.isWall }
                ?: return null
            // Only an item begun before the break is cleared; one started at or after breakEpoch
            // stays.
            if (first.epoch >= breakEpoch) return null
            if (pending?.label?.isWall == true) undo()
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
                p.label.isCabinet -> (p.tier?.word ?: "Cabinet") + " $n from its left end"
                p.label.isWall -> "Wall ${nextWallNumber()} from its first point"
                else -> "${p.label.display} $n from its first jamb"
            }
            return p.label.json + " " + n to RelinkAsk.restartLine(redo)
        }
        if (chip.isCornerUnit) {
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
        if (chip.isOpenSpan && openSpanRun == 1) {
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
                if (!last.label.isWall ||
                    (last.first.id !in blind && last.second.id !in blind)
                ) break
                undo()
                // A wall whose first point came back as pending goes too
                if (pending?.label?.isWall == true) {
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

    /** One tap's polygon-registration outcome. [outlierName] names the most-disagreeing corner, if any. */
    class Registration(val epoch: Int, val result: PolygonRegistration.Result, val outlierName: String?) {
        /**
         * Read from result on every access rather than stored, so it always matches the result.
         */
        val frame get() = result.frame
        fun line() = result.line(outlierName)
    }

    class Ring(val corners: List<RingCorner>, val lapComplete: Boolean)

    /**
     * camX and camY stay NaN when no camera position is given.
     */
    class RingCorner(val id: Int, val epoch: Int, val x: Float, val y: Float,
                     val camX: Float = Float.NaN, val camY: Float = Float.NaN)

    /** True once the sketch is closed or the last entry does not leave a corner or wall open. */
    internal val lapComplete: Boolean
        get() {
            if (closed) return true
            return when (val last = entries.lastOrNull()) {
                null -> false
                is WallEnd -> false
                is Tap -> !last.label.isCorner
                is Item -> !last.label.isWall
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
            if (e is Item && e.label.isWall && e.first.epoch == e.second.epoch) {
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
        taps.any { it.epoch == epoch && (it.label.isCorner || it.label.isWall || it.label.isWallEnd) }

    internal fun shapingTapCount(epoch: Int): Int =
        taps.count { it.epoch == epoch && (it.label.isCorner || it.label.isWall || it.label.isWallEnd) }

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
        get() = items.filter { it.label.isWall }

    val openings: List<Item>
        get() = items.filter { it.label.isOpening }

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
        get() = entries.filter { it is Tap || (it is Item && it.label.isWall) || it is WallEnd }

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
                val trailingUnit = last is Tap && last.label.isCornerUnit &&
                    Companion.planDistance(last.point, first.point) >= TIGHT_CORNER_GAP_M
                if (
                    last is Tap &&
                    last !== first &&
                    !lastIsRightTap &&
                    !trailingUnit &&
                    Companion.planDistance(last.point, first.point) < CLOSE_GAP_M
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
        get() = taps.filter { !it.label.isPeak && !it.ceilingM.isNaN() }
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
                own.samples, false, false, from = below.fromName,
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

    /** How a door opens, with its JSON name and the word shown for it. */
    enum class DoorType(val json: String, val display: String) {
        SWING("swing", "Swing"), BIFOLD("bifold", "Bifold"), POCKET("pocket", "Pocket"), SLIDING("sliding", "Sliding"),
    }

    /** A door's kind, its leaves, which jamb it hinges on (the second tapped or the first) and its swing. */
    data class DoorStyle(
        val type: DoorType,
        val double: Boolean = false,
        val hingeSecond: Boolean = false,
        val opensOut: Boolean = false,
    )

    /**
     * The style a door left alone goes over with: a swing door, a closet door a bifold, and
     * either one [DOUBLE_DOOR_MIN_IN] inches or wider a pair, hinged at the span's start. Other
     * openings have none.
     */
    private fun defaultDoorStyle(label: Label, widthM: Float, firstAtFrom: Boolean): DoorStyle? {
        val type = when (label) {
            Label.DOOR -> DoorType.SWING
            Label.CLOSET_DOOR -> DoorType.BIFOLD
            else -> return null
        }
        return DoorStyle(type, widthM >= DOUBLE_DOOR_MIN_IN * 0.0254f, hingeSecond = !firstAtFrom)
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
        if (maxW < MIN_OPENING_M) return "Wall ${edge + 1} is too short for a doorway."
        val widthWanted = widthM.coerceIn(MIN_OPENING_M, maxW)
        // Example: a 3.0 m wall with a 1.0 m opening lets the centre range from 0.6 to 2.4.
        val centre = centreM.coerceIn(widthWanted / 2 + PUT_END_M, len - PUT_END_M - widthWanted / 2)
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
        tapCamera = null; tapReadKind = PUT_READ        // placed from the plan, not read from the camera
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
        label.isWet -> wetLines.size
        else -> items.count { it.label == label }
    }

    /** Walls count from 1 whether or not the chain opens on a corner. */
    private val edgeNumberOffset: Int
        get() = if (elements.isNotEmpty() && elements.first() !is Item) 0 else 1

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

    /** Shape of a cabinet block, with its on-screen name and its JSON name. */
    enum class BlockShape(val display: String, val json: String) {
        RECTANGLE("Block", "rectangle"),
        TRIANGLE("Corner unit", "triangle"),
    }

    /** Counts the open-span taps at the end of the log; 1 while a span has only one end tapped. */
    val openSpanRun: Int get() {
        /**
          * This local shadows the field only within this method.
          */
        val entries = entries
        var run = 0
        loop@ for (index in entries.indices.reversed()) {
            val item = entries[index]
            if (item is Tap && item.label.isOpenSpan) {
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
            if (a.label.isOpenSpan && b.label.isOpenSpan) {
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

    /**
     * Overall plan size of the room so far.
     * Floor width and depth, in metres.
     */
    class Dims(val widthM: Float, val depthM: Float)

    /** The outline's width along its first wall and its depth across it; null without an outline. */
    fun dims(): Dims? {
        val o = outline() ?: return null
        val us = o.uv.filterIndexed { i, _ -> i % 2 == 0 }
        val vs = o.uv.filterIndexed { i, _ -> i % 2 == 1 }
        return Dims(us.max() - us.min(), vs.max() - vs.min())
    }

    /** Marks where in the log the current corner unit begins. */
    fun startCornerUnit() {
        // Entries from this index on belong to the current corner unit. It stays −1 until the first
        // call.
        cornerUnitFrom = entries.size
    }

    /** Corner-unit corners tapped since [startCornerUnit]; 0 when no unit is under way. */
    private val cornerUnitRun: Int
        get() = if (cornerUnitFrom < 0) 0 else entries.drop(cornerUnitFrom).count { it is Tap && it.label.isCornerUnit }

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

    /**
     * Records one tap under [label] and returns the line to show. [raw] is in the frame of
     * [epoch]; [camera] and [alt] are where the phone stood and the corner's other read. A tap
     * of another kind drops stairs half traced; [lastTapId] is the tap kept, -1 when none was.
     */
    fun tap(
        label: Label,
        raw: Point,
        distanceM: Float,
        estimated: Boolean,
        tS: Float,
        floorZ: Float = Float.NaN,
        ceilingM: Float = Float.NaN,
        epoch: Int = currentEpoch,
        tier: Tier = Tier.BASE,
        camera: Point? = null,
        shape: BlockShape = BlockShape.RECTANGLE,
        readKind: String? = null,
        alt: Point? = null,
    ): String? {
        tapCamera = camera; tapReadKind = readKind; tapAlt = alt
        lastTapId = -1
        val est = if (estimated) " est." else ""
        val dropped = pendingStairs.size
        val stairsNote = if (label.isStairs || dropped == 0) "" else
            "Stairs – $dropped tap${if (dropped == 1) "" else "s"} cleared, nothing kept. "
        if (stairsNote.isNotEmpty()) pendingStairs.clear()
        // Corrections keyed to the first wall's start follow it when a tap moves that start.
        val firstKey = firstWallStartKey()
        val line = when {
            label.isCorner -> tapCorner(label, raw, epoch, distanceM, estimated, tS, floorZ, ceilingM, est)
            closed && (label.isWall || label.isWallEnd) -> CLOSED_REFUSAL
            label.isWall -> tapWall(raw, epoch, distanceM, estimated, tS, floorZ, ceilingM, est)
            label.isWallEnd -> tapWallEnd(raw, epoch, distanceM, estimated, tS, floorZ, ceilingM)
            label.isOpening -> tapJamb(label, raw, epoch, distanceM, estimated, tS, floorZ, ceilingM, est)
            label.isStairs -> tapStairs(raw, epoch, distanceM, estimated, tS, floorZ, ceilingM, est)
            label.isCabinet -> tapCabinet(raw, epoch, distanceM, estimated, tS, floorZ, ceilingM, est, tier, shape)
            label.isPeak -> tapPeak(raw, epoch, distanceM, estimated, tS, floorZ, ceilingM)
            else -> tapWet(raw, epoch, distanceM, estimated, tS, floorZ, ceilingM, est)
        }
        rekeyFirstWallFix(firstKey)
        frames.registerPending()
        if (lastTapId < 0) return stairsNote + line
        // Said once per drop: the first tap kept in an epoch the map has not re-found.
        val unverified = frames.isUnverified(epoch)
        val warn = unverified && !lastTapUnverified
        lastTapUnverified = unverified
        return (if (warn) "$UNVERIFIED_WARNING " else "") + stairsNote + line
    }

    /**
     * CORNER, CORNER_UNIT and OPEN_SPAN: one tap a corner. Back within reach of corner 1, or on
     * the first wall's line when the room began with walls, the lap closes and the room, squared
     * by [build], reports its size. A tap on a corner already set is refused.
     */
    private fun tapCorner(
        label: Label,
        raw: Point,
        frameEpoch: Int,
        distanceM: Float,
        estimated: Boolean,
        tS: Float,
        floorZ: Float,
        ceilingM: Float,
        est: String,
    ): String {
        if (closed) return if (label.isOpenSpan) OPEN_SPAN_CLOSED_REFUSAL else CLOSED_REFUSAL
        if (label.isCornerUnit && cornerUnitRun >= CORNER_UNIT_MAX_TAPS) {
            return "Corner unit – $CORNER_UNIT_MAX_TAPS corners is the most one unit can have. Press Corner for the rest of the room."
        }
        // A corner drops any half-taken wall, opening or cabinet.
        pending = null
        val plan = frameOf(frameEpoch).apply(raw)
        // A corner unit's own corners may stand inches apart.
        val gap = if (label.isCornerUnit) TIGHT_CORNER_GAP_M else MIN_CORNER_GAP_M
        val before = elements
        val last = before.lastOrNull()
        val end = resolve(before, false).vertices.lastOrNull()
        if (end != null && planDistance(Point(end.x, end.y, 0f), plan) < gap) return when {
            last is WallEnd -> "That is the same end – aim at the next corner along the far side."
            !end.tapped -> "That corner is already worked out from its walls – aim at the next one."
            else -> "That is the same corner – aim at the next one."
        }
        val tap = newTap(label, true, raw, frameEpoch, distanceM, estimated, tS, floorZ, ceilingM)
        entries.add(tap)
        lapTapped = false
        // [polygonElements] drops a last tap that closes the lap at corner 1.
        if (polygonElements.lastOrNull() !== tap) {
            val o = outline()
            if (o == null) {
                entries.remove(tap); lastTapId = -1
                return outlineError() ?: CLOSED_REFUSAL
            }
            closed = true; lapTapped = true
            closingRoot = corners.first().epoch; closingReseat = tap.epoch
            return "Back at corner 1 – room closed with ${o.vertexCount} corners.${closedSize(o)} Now the openings, or Add room."
        }
        val again = corners.indexOfFirst { it !== tap && planDistance(it.point, plan) < gap }
        if (again >= 0) {
            entries.remove(tap); lastTapId = -1
            return "That is corner ${again + 1} again, already set – aim at the next one."
        }
        val n = cornerCount
        val msg = StringBuilder("Corner $n set (${metres(distanceM)}$est).")
        // A lone Can't-reach wall before a corner meets no other wall, so it makes no corner.
        val lone = last is Item && before.getOrNull(before.size - 2) !is Item
        val vs = resolve(elements, false).vertices
        if (lone) {
            msg.append(" Wall ${wallNumber(last as Item)} made no corner – Undo and tap the other wall there if you need that corner.")
        } else if (vs.size >= 2) {
            val a = vs[vs.size - 2]; val b = vs.last()
            val wall = vs.size - 1 + edgeNumberOffset
            msg.append(" Wall $wall: ${wallRead(distance(a, b), heldBetween(a, b))}.")
        }
        val w1 = elements.first() as? Item
        if (w1 != null && !lone && vs.size >= 3) {
            val dx = w1.p2.x - w1.p1.x; val dy = w1.p2.y - w1.p1.y
            val off = abs((plan.x - w1.p1.x) * dy - (plan.y - w1.p1.y) * dx) / max(hypot(dx, dy), 1e-4f)
            val o = if (off < MIN_CORNER_GAP_M) outline() else null
            if (o != null) {
                closed = true
                return msg.append(" That is where the last wall meets the first – room closed with ${o.vertexCount} corners.")
                    .append(closedSize(o)).toString()
            }
        }
        when {
            label.isCornerUnit -> msg.append(' ').append(cornerUnitLine(cornerUnitRun))
            label.isOpenSpan && openSpanRun == 1 -> msg.append(" Open span – now its other end, going the same way round.")
            label.isOpenSpan -> msg.append(" Open span – no wall between corners ${n - 1} and $n.")
        }
        return msg.toString()
    }

    /** The size a closing line gives, while no wall of [o] is held. */
    private fun closedSize(o: Outline): String {
        val d = dims() ?: return ""
        return if (o.anyHeld) "" else " ${feetInches(d.widthM)} x ${feetInches(d.depthM)}."
    }

    /**
     * DOOR, OPENING, CLOSET_DOOR: the left jamb, then the right; WINDOW: the bottom of its left
     * edge, then the top of its right. The second tap commits the opening. A jamb read off every
     * wall is put on its wall along the ring's line; one read through the gap beyond a wall is
     * refused, unless tapped again on the same spot.
     */
    private fun tapJamb(
        label: Label,
        raw: Point,
        frameEpoch: Int,
        distanceM: Float,
        estimated: Boolean,
        tS: Float,
        floorZ: Float,
        ceilingM: Float,
        est: String,
    ): String {
        val first = pending?.takeIf { it.label == label }
        val n = countOf(label) + 1
        val plan = frameOf(frameEpoch).apply(raw)
        if (first != null && planDistance(first.point, plan) < MIN_OPENING_M) {
            return "That is ${metres(planDistance(first.point, plan))} from the first jamb – aim at the OTHER jamb."
        }
        val jamb = newTap(label, first == null, raw, frameEpoch, distanceM, estimated, tS, floorZ, ceilingM)
        lastJambMove = null
        val what = "${label.display} $n's ${if (first == null) "first" else "second"} jamb"
        if (!moveOntoItsWall(jamb, first, what) && guardSmoothedJambs && throughAnOpening(plan) &&
            refusedJamb?.let { planDistance(it, plan) <= JAMB_INSIST_M } != true
        ) {
            refusedJamb = plan; lastTapId = -1
            return "The ring is looking through an opening – aim a hand-width onto the wall beside it, or tap the same spot again to keep it."
        }
        refusedJamb = null
        if (first == null) {
            pending = jamb
            return if (label == Label.WINDOW) "Window $n – bottom-left set (${metres(distanceM)}$est). Now the TOP of its right edge."
            else "${label.display} $n – left jamb set (${metres(distanceM)}$est). Now its right jamb."
        }
        val opening = Item(label, first, jamb)
        entries.add(opening)
        pending = null
        lastPutOpening = -1
        val placed = openingsOnEdges().firstOrNull { it.opening === opening }
        val where = when {
            placed == null -> "."
            placed.edge < 0 -> " – off every wall, so not on the plan yet."
            else -> " on wall ${placed.edge + 1} ✓"
        }
        return "${label.display} $n: ${metres(opening.extentM)}$where"
    }

    /** Whether [plan] lies outside the room and more than [PLACE_MAX_M] off every wall. */
    private fun throughAnOpening(plan: Point): Boolean {
        val o = outlineAsRead() ?: return false
        if (o.vertexCount < 3 || insideRing(o.xy, plan.x, plan.y)) return false
        return (nearestEdge(o, plan, plan)?.distM ?: 0f) > PLACE_MAX_M
    }

    /**
     * Takes back the last tap: a half-taken item's first tap or the last stairs tap, else the
     * newest entry whole. Taking back a corner or wall reopens a closed room. Null when there is
     * nothing to take back.
     */
    fun undo(): String? {
        lastTapId = -1
        refusedJamb = null
        val p = pending
        if (p != null) {
            pending = null
            return when {
                p.label.isWall -> "Wall ${nextWallNumber()} – first point cleared."
                p.label.isOpening -> "${p.label.display} ${countOf(p.label) + 1} – first jamb cleared."
                p.label.isCabinet -> "${p.tier?.word ?: "Cabinet"} ${cabinets.size + 1} – left end cleared."
                else -> "Wet line ${wetLines.size + 1} – first end cleared."
            }
        }
        if (pendingStairs.isNotEmpty()) {
            val n = pendingStairs.size
            pendingStairs.removeAt(n - 1)
            return "Stairs – tap $n of 4 cleared."
        }
        val last = entries.lastOrNull() ?: return null
        val line = when (last) {
            is Tap -> "Removed corner $cornerCount."
            is WallEnd -> "Removed wall end ${wallEnds.size}."
            is Item -> if (last.label.isWall) "Removed wall ${wallNumber(last)}."
                else "Removed ${last.label.display.lowercase(Locale.US)} ${countOf(last.label)}."
            is Peak -> "Removed ceiling tap ${peaks.size}."
            is Stairs -> "Removed stairs ${stairs.size}."
            is Cabinet -> "Removed ${last.tier.word.lowercase(Locale.US)} ${cabinets.size}."
            else -> "Removed wet line ${wetLines.size}."
        }
        val firstKey = firstWallStartKey()
        entries.removeAt(entries.lastIndex)
        rekeyFirstWallFix(firstKey)
        dropCorrectionsOf(last)
        if (last === awaitingDepth) awaitingDepth = null
        if (last is Item && last.first.id == lastPutOpening) lastPutOpening = -1
        val shaped = last is Tap || last is WallEnd || (last is Item && last.label.isWall)
        val reopened = closed && shaped
        if (reopened) {
            closed = false; lapTapped = false; closedWhereItStands = false
        }
        frames.registerPending()
        return if (reopened) "$line The room is open again." else line
    }

    /** The room in one line: its size once closed, else its corners so far, then what is on it. */
    fun summary(): String {
        if (isEmpty) return ""
        val d = if (closed && outline() != null) dims() else null
        val parts = arrayListOf(
            if (d != null) "${feetInches(d.widthM)} x ${feetInches(d.depthM)}"
            else "$cornerCount corner${if (cornerCount == 1) "" else "s"}"
        )
        val counts = listOf(Label.DOOR, Label.WINDOW, Label.OPENING, Label.CLOSET_DOOR, Label.STAIRS,
            Label.CABINET).map { it to countOf(it) } + (Label.WET to wetLines.size)
        for ((label, c) in counts) {
            if (c > 0) parts += "$c ${(if (c == 1) label.display else label.plural).lowercase(Locale.US)}"
        }
        return parts.joinToString(" \u00B7 ")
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
        if (a != null && a.label.isWall) {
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
        if (above.isNaN() || above < PEAK_MIN_M) {
            lastTapId = -1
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
                    TapSketch.planDistance(pendingStairs[n - 1].point, plan) < STAIRS_MIN_RISER_M ->
                return "Further along the riser – that is too close to its other end. Tap the " +
                              (if (n == 1) "bottom riser's RIGHT" else "top riser's LEFT") + " end."
            // The two ends of one riser should be level: refuse a tap much higher or lower than
            // the last one, measured against each tap's own floor.
            (n == 1 || n == 3) && !floorZ.isNaN() && !plan.z.isNaN() &&
                    !pendingStairs[n - 1].floorZ.isNaN() -> {
                // Each end's height is measured above its own floor. Example: (1.10 − 0.20) − (0.75 −
                // 0.10) = 0.25 m, which is within 0.35.
                val drop = (plan.z - floorZ) - (pendingStairs[n - 1].point.z - pendingStairs[n - 1].floorZ)
                if (Math.abs(drop) > STAIRS_SAME_RISER_M) {
                    return "That is ${metres(Math.abs(drop))} higher or lower than the other end of that " +
                                  "riser – the rail, or a step along. Aim at the " +
                                  (if (n == 1) "bottom riser's RIGHT" else "top riser's LEFT") + " end, " +
                                  "level with the last tap."
                }
            }
            // n == 2 is the first tap of the far riser. It is checked against the near riser's second
            // end and must be at least 0.6 m away.
            n == 2 && TapSketch.planDistance(pendingStairs[1].point, plan) < STAIRS_MIN_RUN_M ->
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
        return if (a != null && a.label.isCabinet) {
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
            if (tier.isFixture) {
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
        if (tier.isFixture) tier.word else "Island"

    /** A cabinet or fixture run from its two end taps; an island's back tap gives its depth. */
    class Cabinet(val first: Tap, val second: Tap, val tier: Tier) {
        val p1: Point get() = first.point
        val p2: Point get() = second.point
        var shape: BlockShape = BlockShape.RECTANGLE
        var backTap: Tap? = null
        val extentM: Float get() = planDistance(p1, p2)

        /** The back tap's distance from the run's line; NaN without a back tap. */
        val measuredDepthM: Float
            get() {
                val back = backTap?.point ?: return Float.NaN
                val len = extentM
                if (len < 1e-4f) return planDistance(p1, back)
                return abs((p2.x - p1.x) * (back.y - p1.y) - (p2.y - p1.y) * (back.x - p1.x)) / len
            }

        /** The measured depth, else the tier's. */
        val depthM: Float get() = measuredDepthM.takeUnless { it.isNaN() } ?: tier.depthM

        /** Where the back lies: the back tap, else the first end mirrored away from the camera that took it. */
        val backPoint: Point?
            get() = backTap?.point ?: first.camera?.let {
                // Mirrors the camera through p1, giving 2·p1 − camera. A camera at (0, 3) with p1
                // = (1, 1) gives (2, -1).
                Point(p1.x * 2 - it.x, 2 * p1.y - it.y, 0f)
            }
    }

    class StairFoot(val edge: Int, val fromM: Float, val widthM: Float)

    /** A note for each stair whose far riser was read at a stretched distance from the near one. */
    fun stairNotes(): List<String> = stairsOnOutline()
        .filter { !it.stretchedFromM.isNaN() }
        .map { s ->
            "Stairs: the far riser read ${feetInches(s.stretchedFromM)} from the near " +
            "one, too steep for ${feetInches(s.riseM)} of rise – run on to the end of " +
            "the stairwell, ${feetInches(s.runM)}"
        }

    /**
     * The stairs laid on the outline through [StairsSnap.snap], fed bottom riser first; a stair
     * that snaps to no wall stays as tapped. The laid corners keep the taps' order.
     */
    fun stairsOnOutline(): List<Stairs> {
        val o = outline() ?: return stairs
        return stairs.map { s ->
            val q = s.points
            val snap = StairsSnap.snap(o.xy, FloatArray(8) { if (it % 2 == 0) q[it / 2].x else q[it / 2].y }, s.riseM)
            if (!snap.snapped) return@map s
            val out = List(4) { Point(snap.points[it * 2], snap.points[it * 2 + 1], q[it].z) }
            // The rectangle runs bottom-A, bottom-B, top-B, top-A; each top corner goes back to the
            // tap it stands nearest.
            val top = if (planDistance(out[2], q[2]) <= planDistance(out[3], q[2])) 2 else 3
            val laid = listOf(out[0], out[1], out[top], out[5 - top]).mapIndexed { i, p -> Point(p.x, p.y, q[i].z) }
            Stairs(s.taps, if (s.bottomFirst) laid else listOf(laid[2], laid[3], laid[0], laid[1]), snap.stretchedFromM)
        }
    }

    /** Where snapped stairs meet an outline edge: the edge, and the start and width along it.
     * A foot with an opening over any part of that span is left out. */
    fun stairFeetOnEdges(): List<StairFoot> {
        val o = outline() ?: return emptyList()
        if (o.vertexCount < 3) return emptyList()
        val openings = openingsOnEdges().filter { it.edge >= 0 }
        return stairsOnOutline().mapNotNull { s ->
            if (!s.snapped) return@mapNotNull null
            // An entry more than half a metre up is not a foot on this floor.
            if (!s.entryUpM.isNaN() && s.entryUpM > STAIR_FOOT_MAX_UP_M) return@mapNotNull null
            val e = nearestEdge(o, s.entryRiser.first, s.entryRiser.second, STAIR_FOOT_REACH_M, true)
                ?: return@mapNotNull null
            // A tighter reach than the 0.5 m default. Needed because nearestEdge can return an
            // edge beyond reach.
            if (e.distM > STAIR_FOOT_REACH_M) return@mapNotNull null
            if (e.edgeLenM.isNaN()) return@mapNotNull null // no ring edge to place it on
            val from = maxOf(0f, e.fromM)
            val to = minOf(e.edgeLenM, e.fromM + e.widthM)
            val span = to - from
            // For example, widthM 1.0 and fromM -0.2 give from 0, to 0.8 and span 0.8, which is at
            // least 0.5, so the foot is kept.
            if (span < maxOf(STAIR_FOOT_MIN_M, e.widthM * 0.5f)) return@mapNotNull null
            // The spans are half-open, so an opening that only touches the foot's end does not
            // remove it.
            if (openings.any { it.edge == e.edge && it.fromM < to && from < it.fromM + it.widthM })
                null else StairFoot(e.edge, from, span)
        }
    }

    /** The outline edge nearest the chord p1–p2: the closest one within [reachM] that runs
     * roughly parallel to the chord, else the closest one overall. The chord is used as given
     * when [inRoom], otherwise as [Outline.roomRun] maps it. */
    private fun nearestEdge(o: Outline, p1: Point, p2: Point, reachM: Float = 0.5f, inRoom: Boolean = false): OnEdge? {
        val n = o.vertexCount
        val (a, b) = if (inRoom) p1 to p2 else o.roomRun(p1, p2)
        val ax = o.toU(a.x, a.y); val ay = o.toV(a.x, a.y)
        val bx = o.toU(b.x, b.y); val by = o.toV(b.x, b.y)
        val midX = (ax + bx) / 2f; val midY = (ay + by) / 2f // opening midpoint
        val dx = bx - ax; val dy = by - ay
        val chord = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
        var best: OnEdge? = null
        var bestD = Float.MAX_VALUE
        var nearest: OnEdge? = null // closest edge overall
        var nearestD = Float.MAX_VALUE
        for (k in 0 until n) {
            val c1x = o.uv[k * 2]; val c1y = o.uv[k * 2 + 1]
            val c2x = o.uv[((k + 1) % n) * 2]; val c2y = o.uv[((k + 1) % n) * 2 + 1]
            val ex = c2x - c1x; val ey = c2y - c1y
            val len = Math.sqrt((ex * ex + ey * ey).toDouble()).toFloat()
            if (len < 1e-4f) continue
            val ux = ex / len; val uy = ey / len // axis along this edge
            // Clamping t measures the distance to the edge segment rather than to its infinite
            // line.
            val t = ((midX - c1x) * ux + (midY - c1y) * uy).coerceIn(0f, len) // opening midpoint
            val cpx = c1x + ux * t; val cpy = c1y + uy * t // nearest point from that midpoint
            val dist = Math.sqrt(((midX - cpx) * (midX - cpx) + (midY - cpy) * (midY - cpy)).toDouble()).toFloat()
            // The chord ends' positions along this edge.
            val s1 = (ax - c1x) * ux + (ay - c1y) * uy
            val s2 = (bx - c1x) * ux + (by - c1y) * uy
            // s1 and s2 are not clamped, so fromM can be negative or fromM + widthM can pass the
            // edge's length. trimToWall and slideOntoWall deal with that overhang.
            val e = OnEdge(k, minOf(s1, s2), Math.abs(s2 - s1), dist, s1, s2, len)
            if (nearest == null || dist < nearestD) { nearest = e; nearestD = dist }
            // Only a chord of at least 0.3 m, within reach and at most about 35° off the edge, is picked.
            if (!(chord >= 0.3f && dist <= reachM)) continue
            // |dx·ux + dy·uy| / chord is the cosine of the angle between chord and edge, taken
            // either way round, and 0.819 is about cos 35°. The 0.3 m test above skips short
            // chords first, so this never divides by zero.
            if (!(kotlin.math.abs(dx * ux + dy * uy) / chord >= ALONG_MIN_COS)) continue
            if (dist < bestD) { bestD = dist; best = e }
        }
        // This falls back to the closest edge even when it is out of reach or at a steep angle, so
        // callers must check distM themselves. It returns null only when every edge is shorter
        // than 1e-4.
        return best ?: nearest
    }

    /** Openings as placed along the room outline; an unplaced one has edge -1. */
    fun openingsOnEdges(): List<PlacedOpening> =
        openingsOnEdges(outline())

    private fun openingsOnEdges(outline: Outline?): List<PlacedOpening> {
        val o = outline ?: return emptyList()
        if (o.vertexCount < 3) return emptyList()
        val count = HashMap<Label, Int>()
        val raw = openings.map { op ->
            // Openings are numbered per label, in order.
            val n = (count[op.label] ?: 0) + 1
            count[op.label] = n
            val part = nearestEdge(o, op.p1, op.p2)
            // Whether the first jamb lies at the start of the span along the edge.
            val firstAtFrom = part == null || part.t2 >= part.t1
            val fix = widthFixes[op.first.id]
            // Sill and head heights above the lower of the two jambs' floors.
            val fz = op.first.floorZ; val fzb = op.second.floorZ
            // Uses whichever jamb floor is known. When both are NaN, the sill and head heights are
            // NaN.
            val floor = when {
                fz.isNaN() -> fzb; fzb.isNaN() -> fz; else -> minOf(fz, fzb)
            }
            val sill = if (floor.isNaN()) Float.NaN else op.first.point.z - floor
            val sillB = if (floor.isNaN()) Float.NaN else op.second.point.z - floor
            // The sill is the lower jamb height and the head the higher. Both are NaN if either
            // jamb height is unknown.
            val sillM = if (sill.isNaN() || sillB.isNaN()) Float.NaN else minOf(sill, sillB)
            val head = if (sill.isNaN() || sillB.isNaN()) Float.NaN else maxOf(sill, sillB)
            when {
                // More than half a metre off every edge: left unplaced.
                part == null || part.distM > 0.5f -> PlacedOpening(
                    op, n, -1, part?.fromM ?: 0f, fix ?: (part?.widthM ?: 0f), sillM, head,
                    "${op.label.display} $n sits ${metres(part?.distM ?: Float.MAX_VALUE)} off every wall – unplaced",
                    corrected = fix != null, phoneWidthM = part?.widthM ?: 0f,
                    firstAtFrom = firstAtFrom
                )
                // Split across tracking epochs, or with a fixed width: laid from the first
                // jamb at that width, and trimmed to the wall unless the width is fixed.
                op.splitAcrossEpochs || fix != null -> {
                    val w = if (op.splitAcrossEpochs) op.asTappedWidthM else part.widthM
                    val width = fix ?: w
                    // When the first jamb is at the far end, the span runs back from it. For
                    // example, t1 = 2.0, t2 = 1.2 and a fixed width of 0.9 give from = 1.1.
                    val from = if (part.t2 >= part.t1) part.t1 else part.t1 - width
                    var note = if (op.splitAcrossEpochs)
                        "${op.label.display} $n: tracking dropped between its jambs – width as tapped (${metres(w)})"
                        else null
                    val pos = if (fix == null) trimToWall(from, width, part.edgeLenM) else null
                    if (pos != null) {
                        // When the span is trimmed, the overhang note replaces the tracking note.
                        note = overhangNote(op, n, width, pos.second)
                    }
                    PlacedOpening(
                        op, n, part.edge, pos?.first ?: from, pos?.second ?: width, sillM, head,
                        null, note, fix != null, w, firstAtFrom
                    )
                }
                // Otherwise trimmed to the wall, or slid onto it whole when both ends of the
                // wall were tapped in another epoch than the jambs.
                else -> {
                    val trim = trimToWall(part.fromM, part.widthM, part.edgeLenM)
                    // A slide is only tried where a trim would apply. If the width does not fit on
                    // the edge, slideOntoWall returns null and the trim is used.
                    val slide = if (trim != null && acrossADropFromItsWall(op, o, part.edge))
                        slideOntoWall(part.fromM, part.widthM, part.edgeLenM) else null
                    if (trim == null) {
                        PlacedOpening(
                            op, n, part.edge, part.fromM, part.widthM,
                            sillM, head, null, firstAtFrom = firstAtFrom
                        )
                    } else if (slide != null) {
                        val movedM = Math.abs(slide - part.fromM)
                        PlacedOpening(
                            op, n, part.edge, slide, part.widthM, sillM, head,
                            null, slidNote(op, n, movedM),
                            phoneWidthM = part.widthM, firstAtFrom = firstAtFrom
                        )
                    } else {
                        PlacedOpening(op, n, part.edge, trim.first, trim.second, sillM, head,
                            null, overhangNote(op, n, part.widthM, trim.second),
                            phoneWidthM = part.widthM, firstAtFrom = firstAtFrom)
                    }
                }
            }
        }
        // A door style set for the opening wins over the default one.
        return raw.map { item ->
            val explicit = doorStyles[item.opening.first.id]
            // defaultDoorStyle may give null, and then the item is left unstyled.
            val style = explicit ?: defaultDoorStyle(item.opening.label, item.widthM, item.firstAtFrom)
            if (style != null) item.styled(style, explicit != null)
            else item
        }
    }

    /** [from]/[width] (metres along the edge) clipped to an edge of length [edgeLenM]: the new
     * start and width. Null when it overhangs by at most 0.1 m at each end, when less than half
     * of it would remain, or when [edgeLenM] is NaN or not positive. */
    private fun trimToWall(from: Float, width: Float, edgeLenM: Float): Pair<Float, Float>? {
        if (edgeLenM.isNaN() || edgeLenM <= 0f) return null
        val start = maxOf(0f, from)
        val reach = from + width
        val end = minOf(edgeLenM, reach)
        // An overhang of up to 0.1 m at both ends is left as tapped. For example, from = -0.05,
        // width = 1.0, edge 3.0 gives null.
        if (start - from <= OVERHANG_TOLERANCE_M && reach - end <= OVERHANG_TOLERANCE_M) return null
        val span = end - start
        // For example, from = -0.3, width = 1.0, edge 3.0 gives start 0 and span 0.7, which is at
        // least 0.5, so (0, 0.7) is returned.
        if (span < width * 0.5f) return null
        return start to span
    }

    /** Whether both jambs of [op] share one tracking epoch while both ends of [edge] were
     * tapped in another. */
    private fun acrossADropFromItsWall(op: Item, o: Outline, edge: Int): Boolean {
        val epoch = op.first.epoch
        if (op.second.epoch != epoch) return false
        // The edge runs from vertex edge to vertex edge + 1, wrapping to 0. An unreadable key or
        // an unknown tap gives false, so no slide is made.
        for (v in intArrayOf(edge, (edge + 1) % o.vertexCount)) {
            // Vertex keys carry the tap id, as "w<id>" with an optional "q" suffix.
            val id = o.vertexKeys[o.uvVertexOfXy(v)].removePrefix("w").removeSuffix("q")
                .toIntOrNull() ?: return false
            val tap = taps.firstOrNull { it.id == id } ?: return false
            if (tap.epoch == epoch) return false
        }
        return true
    }

    /** A start that puts the whole [width] on an edge of length [edgeLenM], or null when it
     * does not fit. */
    private fun slideOntoWall(from: Float, width: Float, edgeLenM: Float): Float? {
        if (width > edgeLenM + 1e-4f) return null
        // For example, from = 2.6, width 0.9, edge 3.0 gives 2.1. maxOf keeps the upper bound at
        // least 0 when the width exceeds the edge by under 1e-4.
        return from.coerceIn(0f, maxOf(0f, edgeLenM - width))
    }

    private fun slidNote(op: Item, number: Int, movedM: Float): String =
        "${op.label.display} $number was tapped after tracking dropped and came in " +
        "${feetInches(movedM)} past the end of its wall – moved onto it whole"

    private fun overhangNote(op: Item, number: Int, readM: Float, laidM: Float): String =
        "${op.label.display} $number ran past the end of its wall – laid ${feetInches(laidM)} " +
        "to the wall (its jambs read ${feetInches(readM)})"

    /** The wall side of the placed opening whose first tap is [openingFirstTapId], in plan
     * coordinates, with a point on the room side of it. Null when there is no outline, no
     * such opening, or the opening is unplaced. */
    fun anchorSide(openingFirstTapId: Int): RoomAnchor.Side? {
        // Edge numbers come from this outline, the one passed to openingsOnEdges below.
        val o = outlineAsRead() ?: return null
        if (o.vertexCount < 3) return null
        val op = openingsOnEdges(o).firstOrNull {
            it.opening.first.id == openingFirstTapId
        } ?: return null
        if (op.edge < 0) return null
        val n = o.vertexCount; val m = op.edge; val nX = (m + 1) % n
        val m0x = o.toPlanX(o.uv[m * 2], o.uv[m * 2 + 1])
        val m0y = o.toPlanY(o.uv[m * 2], o.uv[m * 2 + 1])
        val m1x = o.toPlanX(o.uv[nX * 2], o.uv[nX * 2 + 1])
        val m1y = o.toPlanY(o.uv[nX * 2], o.uv[nX * 2 + 1])
        var cx = 0f; var cy = 0f
        // The fallback room point is the plain average of the vertices, not the area centroid.
        for (i in 0 until n) { cx += o.xy[i * 2]; cy += o.xy[i * 2 + 1] }
        cx /= n; cy /= n
        val dx = m1x - m0x
        val dy = m1y - m0y
        val len = hypot(dx, dy)
        // Position of a point along the wall.
        fun along(p: Point): Float {
            if (len <= 1e-6f) return 0f
            return ((p.x - m0x) * (m1x - m0x) + (p.y - m0y) * (m1y - m0y)) / len
        }
        val tA = op.opening.first; val tB = op.opening.second
        // along only orders the jambs. On a zero-length wall both read 0 and the first tap counts
        // as near.
        val aIsFirst = along(tA.point) <= along(tB.point)
        val near = if (aIsFirst) tA else tB
        val far = if (aIsFirst) tB else tA
        // Step 5 cm to either side of the opening's middle; when exactly one side is inside
        // the ring, that point replaces the outline's centroid as the room point.
        if (len > 1e-6f) {
            val mid = op.fromM + op.widthM / 2f
            val px = dx / len * mid + m0x
            val py = m0y + dy / len * mid
            // A 0.05 m step perpendicular to the wall, to the left going from m0 to m1.
            val sx = -dy / len * 0.05f
            val sy = dx / len * 0.05f
            val inside = insideRing(o.xy, px + sx, py + sy)
            // When both probes fall on the same side of the ring, the vertex average is kept as
            // the room point.
            if (inside != insideRing(o.xy, px - sx, py - sy)) {
                cy = if (inside) py + sy else py - sy
                cx = if (inside) px + sx else px - sx
            }
        }
        return RoomAnchor.Side(
            m0x, m0y, m1x, m1y, op.fromM, op.widthM, cx, cy,
            near.estimated, far.estimated
        )
    }

    /**
     * A wet line laid out along a wall edge.
     * A wet line's stretch along one wall: edge -1 when it sits on none.
     */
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

    private class WallCrossing(val u: Float, val v: Float, val edge: Int)

    // Even-odd ray cast against the ring's edges.
    private fun insideRing(xy: FloatArray, x: Float, y: Float): Boolean {
        val n = xy.size / 2
        var inside = false
        var j = n - 1
        for (i in 0 until n) {
            val xi = xy[2 * i]; val yi = xy[2 * i + 1]
            val xj = xy[2 * j]; val yj = xy[2 * j + 1]
            // The half-open test counts a vertex on the ray once. It also skips horizontal edges,
            // so yj - yi is never zero here.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
                inside = !inside
            j = i
        }
        return inside
    }

    /** Openings on a wall whose anchor side is at least 0.6 m long. */
    fun anchorCandidates(): List<PlacedOpening> {
        val outline = outlineAsRead() ?: return emptyList()
        if (outline.vertexCount < 3) return emptyList()
        return openingsOnEdges(outline).filter { opening ->
            opening.edge >= 0 &&
                (anchorSide(opening.opening.first.id)?.edgeLengthM ?: 0f) >= 0.6f
        }
    }

    /** Planar polygon area in m². Zero before the room is closed. */
    fun areaM2(): Float {
        val o = outlineAsRead() ?: return 0f
        return kotlin.math.abs(area2Of(o.xy)) / 2f
    }

    // A jamb read off every wall is moved along the camera's line of sight
    // to where that line crosses a wall.
    private fun moveOntoItsWall(jamb: Tap, first: Tap?, what: String): Boolean {
        if (!guardSmoothedJambs || !frames.isAligned(jamb.epoch)) return false
        val outline = outlineAsRead() ?: return false
        if (outline.vertexCount < 3) return false
        val edge = nearestEdge(outline, jamb.point, jamb.point)
        // A jamb already within 0.5 m of a wall is left as read.
        if (edge != null && edge.distM <= 0.5f) return false
        val camera = jamb.camera ?: return false
        val point = jamb.point
        val cu = outline.toU(camera.x, camera.y)
        val cv = outline.toV(camera.x, camera.y)
        val du = outline.toU(point.x, point.y) - cu
        val dv = outline.toV(point.x, point.y) - cv
        val reach = sqrt(du * du + dv * dv)
        // Under 0.2 m from the camera the sight direction is unreliable, and reach is a divisor
        // just below.
        if (reach < JAMB_MIN_REACH_M) return false
        val dirU = du / reach
        val dirV = dv / reach
        val firstEdge = first
            ?.let { nearestEdge(outline, it.point, it.point) }
            ?.takeIf { it.distM <= 0.5f }
            ?.edge
        val skip = openSpans().toSet()
        var crossing: WallCrossing? = null
        // The wall the first jamb sits on is tried first, so both jambs land on one wall. Only if
        // that fails is every wall tried, except open spans.
        if (firstEdge != null) {
            crossing = crossing(outline, cu, cv, dirU, dirV, reach, firstEdge, skip)
        }
        if (crossing == null) {
            crossing = crossing(outline, cu, cv, dirU, dirV, reach, null, skip) ?: return false
        }
        val moved = Point(
            outline.toPlanX(crossing.u, crossing.v),
            outline.toPlanY(crossing.u, crossing.v), point.z
        )
        // The moved point is in plan coordinates. The raw tap is stored in its own epoch's frame,
        // hence the inverse.
        jamb.raw = frames.frameOf(jamb.epoch).inverse().apply(moved)
        lastJambMove = what + " read " + metres(edge?.distM ?: Float.MAX_VALUE) +
            " off every wall - put on edge " + (crossing.edge + 1) + " where the ring's line crosses it, " +
            metres(planDistance(point, jamb.point)) + " from the read"
        return true
    }

    // Nearest wall the ray from (cu, cv) along (du, dv) crosses, meeting it
    // at no less than 25 degrees; only picks one edge, else skips the given ones.
    private fun crossing(
        o: Outline, cu: Float, cv: Float, du: Float, dv: Float, reach: Float,
        only: Int?, skip: Set<Int>
    ): WallCrossing? {
        val n = o.vertexCount
        val minSin = sin(Math.toRadians(JAMB_MIN_CROSSING_DEG.toDouble())).toFloat()
        var best: WallCrossing? = null
        var bestT = Float.MAX_VALUE
        for (i in 0 until n) {
            if (only != null && i != only) continue
            if (only == null && i in skip) continue
            val a = i * 2
            val ax = o.uv[a]
            val ay = o.uv[a + 1]
            val b = (i + 1) % n * 2
            val bx = o.uv[b]
            val by = o.uv[b + 1]
            val ex = bx - ax
            val ey = by - ay
            val len = sqrt(ex * ex + ey * ey)
            if (len < 0.0001f) continue
            val tx = ex / len
            val ty = ey / len
            // Both directions are unit vectors, so denom is the sine of the angle between ray and
            // wall. Below sin 25° (about 0.42) the hit is rejected, and near-parallel edges never
            // divide by a tiny number.
            val denom = du * ty - dv * tx
            if (abs(denom) < minSin) continue
            val wx = ax - cu
            val wy = ay - cv
            val t = (ty * wx - tx * wy) / denom
            val s = (wx * dv - wy * du) / denom
            // t is the distance along the unit ray and s the distance along the edge. A crossing
            // counts from 0.2 m out to 1.2 m past the read point, and up to 0.15 m beyond either
            // corner. With reach 3 m, t may run from 0.2 to 4.2 m.
            if (t < JAMB_MIN_REACH_M || t > reach + JAMB_MAX_IN_FRONT_M || s < -JAMB_WALL_MARGIN_M || s > len + JAMB_WALL_MARGIN_M) continue
            if (t < bestT) {
                best = WallCrossing(du * t + cu, dv * t + cv, i)
                bestT = t
            }
        }
        return best
    }

    fun closeLap(): String {
        if (closed) return "This room is closed already \u2013 go on with the openings, or Add room."
        if (hasPending) return "Finish what is half tapped first \u2013 or Undo it."
        // This is set before outline() and cleared again when no outline results, so a failed
        // close leaves it false.
        closedWhereItStands = true
        val outline = outline()
        if (outline == null) {
            closedWhereItStands = false
            var why = outlineError()!!
            // An empty reason would make why[0] throw.
            if (why.isNotEmpty()) {
                why = why[0].lowercase(Locale.US) + why.substring(1)
            }
            return "Not a room yet \u2013 $why"
        }
        closed = true
        val dims = dims()
        // Size is left out of the message while anyHeld is set.
        val size = if (dims != null && !outline.anyHeld) {
            " " + feetInches(dims.widthM) + " x " + feetInches(dims.depthM) + "."
        } else {
            ""
        }
        if (outline.builtOff) {
            return "Room closed along the walls already tapped, with " + outline.vertexCount + " corners." + size +
                " Now the openings, or Export."
        }
        return "Room closed where you stand, with " + outline.vertexCount + " corners." + size +
            " Now the openings, or Export."
    }

    private fun islandReachM(cab: Cabinet): Float {
        val outline = outline() ?: return 0f
        if (outline.vertexCount < 3) return 0f
        return nearestEdge(outline, cab.p1, cab.p2, cab.tier.depthM + 0.5f)?.distM ?: 0f
    }

    // Index of a run of the same kind already lying along this one and
    // overlapping it by more than half, or -1.
    private fun runAlreadyThere(run: Cabinet): Int {
        val dx = run.p2.x - run.p1.x
        val dy = run.p2.y - run.p1.y
        val len = sqrt(dx * dx + dy * dy)
        // A run shorter than 0.3 m has no usable direction, and len is a divisor below.
        if (len < 0.3f) return -1
        val ux = dx / len
        val uy = dy / len

        // Fixtures match only their own tier. Every other non-wall tier counts as base.
        fun kind(tier: Tier): Any = when {
            tier == Tier.WALL -> Tier.WALL
            tier.isFixture -> tier
            else -> Tier.BASE
        }

        val runKind = kind(run.tier)
        for ((i, cabinet) in cabinets.withIndex()) {
            if (kind(cabinet.tier) != runKind) continue
            val cx = cabinet.p2.x - cabinet.p1.x
            val cy = cabinet.p2.y - cabinet.p1.y
            val cabLen = sqrt(cx * cx + cy * cy)
            if (cabLen < 0.3f) continue
            // 0.819 is about cos 35°, so only runs within roughly 35° of parallel are compared.
            if (abs(cx * ux + cy * uy) / cabLen < ALONG_MIN_COS) continue
            // This is the perpendicular distance of the cabinet's midpoint from the run's line.
            val offset = abs(
                ((cabinet.p1.x + cabinet.p2.x) / 2f - run.p1.x) * uy -
                    ((cabinet.p1.y + cabinet.p2.y) / 2f - run.p1.y) * ux
            )
            if (offset > 0.4f) continue
            val a = (cabinet.p1.x - run.p1.x) * ux + (cabinet.p1.y - run.p1.y) * uy
            val b = (cabinet.p2.x - run.p1.x) * ux + (cabinet.p2.y - run.p1.y) * uy
            // This is the overlap of the cabinet's projection with [0, len], and it must exceed
            // half the shorter run. With len 2 and a cabinet of length 1.8 projecting to 1.2..3.0,
            // the overlap is 0.8, which is not over 0.9, so there is no match.
            if (min(max(a, b), len) - max(min(a, b), 0f) > min(len, cabLen) * 0.5f) return i
        }
        return -1
    }

    fun isIsland(cab: Cabinet): Boolean {
        val outline = outline() ?: return false
        if (outline.vertexCount < 3) return false
        // An island has no wall within its depth plus 0.5 m.
        val reach = cab.tier.depthM + 0.5f
        val edge = nearestEdge(outline, cab.p1, cab.p2, reach)
        return edge == null || edge.distM > reach
    }

    val wetLines: List<WetLine> get() = entries.filterIsInstance<WetLine>()

    val hasMoisture: Boolean
        get() = wetLines.isNotEmpty() || floorCells.isNotEmpty() ||
            ceilingCells.isNotEmpty() || insetsOver18 > 0

    private fun tapWet(
        raw: Point, epoch: Int, distanceM: Float, estimated: Boolean, tS: Float, floorZ: Float,
        ceilingM: Float, est: String
    ): String {
        // The line is only added on its second tap, so both taps report the same number.
        val number = wetLines.size + 1
        if (outline() == null) return "Close the room first \u2013 a wet line goes on its walls."
        val pending = this.pending
        if (pending != null && pending.label.isWet) {
            val tap = newTap(Label.WET, false, raw, epoch, distanceM, estimated, tS, floorZ, ceilingM)
            // The pending end is kept, so the next tap can still complete the line.
            if (planDistance(pending.point, tap.point) < MIN_WET_M) {
                lastTapId = -1
                return "That is " + metres(planDistance(pending.point, tap.point)) +
                    " from the first end \u2013 tap the OTHER end of the wet line."
            }
            val line = WetLine(pending, tap)
            entries.add(line)
            this.pending = null
            val placed = wetOnEdges().filter { it.line === line }
            // Success is reported only when every piece of this line sits on a wall.
            if (placed.isNotEmpty() && placed.all { it.edge >= 0 }) {
                val heightReadM = line.heightReadM
                val height = if (heightReadM.isNaN()) "height not read" else "wet to " + feetInches(heightReadM)
                val walls = placed.joinToString(" and ") { "wall " + (it.edge + 1) }
                val lengthM = placed.sumOf { it.lengthM.toDouble() }
                return "Wet line " + number + ": " + metres(lengthM.toFloat()) + " on " + walls + ", " + height + " \u2713"
            }
            return "Wet line " + number + ": off every wall \u2013 Undo it and tap the wet line where it meets the wall."
        }
        this.pending = newTap(Label.WET, true, raw, epoch, distanceM, estimated, tS, floorZ, ceilingM)
        return "Wet line " + number + " \u2013 one end set (" + metres(distanceM) + est +
            "). Now the top of the wet line at its other end."
    }

    // Places each wet line on one wall, or split across a corner when its
    // ends sit on two neighbouring walls.
    fun wetOnEdges(o: Outline? = outline()): List<PlacedWet> {
        if (o == null || o.vertexCount < 3) return emptyList()
        val n = o.vertexCount
        val list = ArrayList<PlacedWet>()
        var number = 0
        for (line in wetLines) {
            number++
            val heightM = line.heightM
            val edge = nearestEdge(o, line.p1, line.p2)
            if (edge != null && edge.distM <= 0.5f && wetEndsOn(o, line, edge.edge)) {
                // The stretch is clipped to the edge's length. An empty result adds nothing.
                val from = max(0f, edge.fromM)
                val to = min(edge.edgeLenM, edge.fromM + edge.widthM)
                if (to > from) {
                    list.add(PlacedWet(line, number, edge.edge, from, to, heightM))
                }
            } else {
                val a = nearestEdge(o, line.p1, line.p1)
                val b = nearestEdge(o, line.p2, line.p2)
                if (a != null && b != null && !(a.distM > 0.5f) && !(b.distM > 0.5f)) {
                    // Edge i ends at the vertex where edge i+1 starts. Ordering the pair this way
                    // makes the first piece run to the end of its edge and the second start at 0.
                    // Ends on non-adjacent walls get edge -1.
                    val (before, after) = when {
                        (a.edge + 1) % n == b.edge -> a to b
                        (b.edge + 1) % n == a.edge -> b to a
                        else -> {
                            list.add(PlacedWet(line, number, -1, 0f, 0f, heightM))
                            continue
                        }
                    }
                    val tail = before.t1.coerceIn(0f, before.edgeLenM)
                    val head = after.t1.coerceIn(0f, after.edgeLenM)
                    // Slivers of 1 mm or less at the corner are dropped.
                    if (before.edgeLenM - tail > 0.001f) {
                        list.add(PlacedWet(line, number, before.edge, tail, before.edgeLenM, heightM))
                    }
                    if (head > 0.001f) {
                        list.add(PlacedWet(line, number, after.edge, 0f, head, heightM))
                    }
                } else {
                    list.add(PlacedWet(line, number, -1, 0f, 0f, heightM))
                }
            }
        }
        return list
    }

    // Both ends lie on this edge, or no other edge is clearly nearer.
    private fun wetEndsOn(o: Outline, w: WetLine, edge: Int): Boolean {
        for (point in listOf(w.p1, w.p2)) {
            val near = nearestEdge(o, point, point) ?: return false
            // Another edge must be more than 5 cm nearer before this end counts as off the edge.
            if (near.edge != edge && near.distM < nearestEdgeDistance(o, point, edge) - 0.05f) return false
        }
        return true
    }

    /** Distance in outline units from the room-run point of [p] to edge [edge]. */
    private fun nearestEdgeDistance(o: Outline, p: Point, edge: Int): Float {
        val n = o.vertexCount
        // Passing p as both ends collapses the run to one point; only its first end is used.
        val (ra) = o.roomRun(p, p)
        val pu = o.toU(ra.x, ra.y)
        val pv = o.toV(ra.x, ra.y)
        val au = o.uv[edge * 2];
        val av = o.uv[edge * 2 + 1]
        val bu = o.uv[((edge + 1) % n) * 2];
        val bv = o.uv[((edge + 1) % n) * 2 + 1]
        val du = bu - au;
        val dv = bv - av
        val len2 = du * du + dv * dv
        // Projects onto the edge, clamped to its ends. An edge shorter than about 1e-4 is treated
        // as its start vertex.
        val t = if (len2 < 1e-8f) 0f else (((pu - au) * du + (pv - av) * dv) / len2).coerceIn(0f, 1f)
        val cu = au + du * t;
        val cv = av + dv * t
        return kotlin.math.sqrt((cu - pu) * (cu - pu) + (cv - pv) * (cv - pv))
    }

    /**
     * How far [p] sits from the nearest wall, or MAX_VALUE when there is no
     * outline of at least three corners or no edge near it.
     */
    fun wallDistanceM(p: Point): Float {
        val o = outline() ?: return Float.MAX_VALUE
        if (o.vertexCount < 3) return Float.MAX_VALUE
        return nearestEdge(o, p, p)?.distM ?: Float.MAX_VALUE
    }

    /**
     * Adds [cells] to (when [wet]) or removes them from the ceiling or floor
     * set, and returns how many actually changed.
     */
    fun paint(cells: Collection<Long>, ceiling: Boolean, wet: Boolean): Int {
        val target = if (ceiling) ceilingCells else floorCells
        var n = 0
        // add and remove return true only on a change, so repeated or absent cells are not
        // counted.
        for (c in cells) if (if (wet) target.add(c) else target.remove(c)) n++
        return n
    }

    /**
     * Free-standing cabinets as islands: squared to the room and centred half
     * their depth from their run, on the side their back lies, in the outline laid at [theta].
     */
    fun islands(theta: Float): List<Island> {
        val o = outline(theta) ?: return emptyList()
        val out = ArrayList<Island>()
        cabinets.forEachIndexed { i, cab ->
            if (cab.tier == Tier.WALL || !isIsland(cab)) return@forEachIndexed
            val (ra, rb) = o.roomRun(cab.p1, cab.p2)
            val au = o.toU(ra.x, ra.y);
            val av = o.toV(ra.x, ra.y)
            val bu = o.toU(rb.x, rb.y);
            val bv = o.toV(rb.x, rb.y)
            val theta = Math.toDegrees(
                atan2((bv - av).toDouble(), (bu - au).toDouble())
            ).toFloat()
            val quad = squaredToTheRoom(o, theta)
            val depth = islandDepthM(o, cab, quad)
            // Unit normal of the squared run.
            val fu = -sin(Math.toRadians(quad.toDouble())).toFloat()
            val fv = cos(Math.toRadians(quad.toDouble())).toFloat()
            var cu = (au + bu) / 2f
            var cv = (av + bv) / 2f
            val back = cab.backPoint
            if (back != null) {
                // This is the back's signed offset from p1 along the squared normal. Its sign
                // picks the side the centre moves to.
                val reach = (o.toU(back.x, back.y) - o.toU(cab.p1.x, cab.p1.y)) * fu +
                        (o.toV(back.x, back.y) - o.toV(cab.p1.x, cab.p1.y)) * fv
                // A back on the run line leaves the centre on the run.
                if (Math.abs(reach) > 0.0001f) {
                    val shift = if (reach > 0f) depth / 2f else -depth / 2f
                    cu += fu * shift
                    cv += fv * shift
                }
            }
            out += Island(
                i + 1,
                cu,
                cv,
                widthFixes[cab.first.id] ?: cab.extentM, depth, quad, cab.tier,
                !cab.measuredDepthM.isNaN(),
                cab.shape,
                theta
            )
        }
        return out
    }

    /**
     * An island's depth. Without a back tap, or when it comes out under 0.2,
     * it is the tier's depth. When both ends were measured alike it is the
     * measured depth; otherwise it is the back tap's distance from the
     * measured end across the run squared to [squaredDeg].
     */
    internal fun islandDepthM(o: Outline, cab: Cabinet, squaredDeg: Float): Float {
        val back = cab.backTap ?: return cab.tier.depthM
        // Equal estimated flags mean no end is better than the other. When they differ, the end
        // that was not estimated is measured from.
        if (cab.first.estimated == cab.second.estimated) {
            // A NaN or shallow measured depth falls back to the tier's depth.
            return if (cab.measuredDepthM.isNaN() || cab.measuredDepthM < MIN_ISLAND_DEPTH_M)
                cab.tier.depthM else cab.measuredDepthM
        } else {
            val far = if (cab.first.estimated) cab.p2 else cab.p1
            val fu = -sin(Math.toRadians(squaredDeg.toDouble())).toFloat()
            val fv = cos(Math.toRadians(squaredDeg.toDouble())).toFloat()
            val depth = Math.abs(
                (o.toU(back.point.x, back.point.y) - o.toU(far.x, far.y)) * fu +
                        (o.toV(back.point.x, back.point.y) - o.toV(far.x, far.y)) * fv
            )
            return if (depth < MIN_ISLAND_DEPTH_M) cab.tier.depthM else depth
        }
    }

    /** Island depth at the room-squared angle of the cabinet's current run. */
    private fun islandDepthNow(cab: Cabinet): Float {
        // Without an outline this is measuredDepthM, which may be NaN.
        val o = outline() ?: return cab.measuredDepthM
        val (ra, rb) = o.roomRun(cab.p1, cab.p2)
        val angle = Math.toDegrees(
            atan2(
                (o.toV(rb.x, rb.y) - o.toV(ra.x, ra.y)).toDouble(),
                (o.toU(rb.x, rb.y) - o.toU(ra.x, ra.y)).toDouble(),
            )
        ).toFloat()
        return islandDepthM(o, cab, squaredToTheRoom(o, angle))
    }

    /**
     * Squares [angleDeg] to the room: every edge votes with its length for its
     * offset from the angle, and the heaviest offset of at most 12 degrees is
     * taken off. Without one the angle is returned as it is.
     */
    private fun squaredToTheRoom(o: Outline, angleDeg: Float): Float {
        // Offsets are folded into (-45, 45]; ones within 1 degree share a bucket.
        val n = o.vertexCount
        var buckets = mutableListOf<Float>();
        var weights = mutableListOf<Float>()
        for (i in 0 until n) {
            val u = o.uv[i * 2]
            val v = o.uv[i * 2 + 1]
            val du = o.uv[((i + 1) % n) * 2] - u
            val dv = o.uv[((i + 1) % n) * 2 + 1] - v
            val len = kotlin.math.sqrt(du * du + dv * dv)
            // Edges under 1 outline unit get no vote.
            if (len < 1f) continue
            var rel = (angleDeg - Math.toDegrees(
                Math.atan2(dv.toDouble(), du.toDouble())
            ).toFloat()) % 90f
            if (rel > 45f) rel -= 90f
            if (rel <= -45f) rel += 90f
            // A bucket keeps the first offset that opened it and is never averaged, so which
            // offsets join depends on edge order.
            val hit = buckets.indexOfFirst { kotlin.math.abs(it - rel) <= 1f }
            if (hit >= 0) weights[hit] += len else {
                buckets += rel;
                weights += len
            }
        }
        var index = -1
        for (i in buckets.indices) {
            if (kotlin.math.abs(buckets[i]) > 12f) continue
            // The strict > keeps the earlier bucket on a tie.
            if (index < 0 || weights[i] > weights[index]) index = i
        }
        // For example, an angle of 93 whose heaviest bucket is 3 squares to 90.
        return if (index >= 0) angleDeg - buckets[index] else angleDeg
    }

    /** A placement fitted onto its wall, with how far it moved and how much was trimmed. */
    private class OnWall(val on: OnEdge, val movedM: Float, val trimmedM: Float)

    /**
     * Slides a run that hangs past an end of its wall back onto it and trims
     * one longer than the wall to it. A run that is less than half on its wall
     * is left as it is.
     */
    private fun onTheWall(on: OnEdge): OnWall {
        val n = on.edgeLenM
        val span = kotlin.math.abs(on.t2 - on.t1)
        if (n.isNaN() || n <= 0f || span <= 0f) return OnWall(on, 0f, 0f)
        val a = minOf(on.t1, on.t2);
        val b = maxOf(on.t1, on.t2)
        /**
         * This is the overlap of [a, b] with [0, n]. With n = 3, t1 = -1 and t2 = 1, the overlap
         * is 1, which is not under half the span of 2, so the run is shifted by 1 to 0..2.
         */
        if (minOf(b, n) - maxOf(a, 0f) < span / 2f) return OnWall(on, 0f, 0f)
        val shift = when {
            // A run longer than its wall is not slid; both ends are clamped instead. With n = 2,
            // t1 = -0.5 and t2 = 2.5, it becomes 0..2 with 1 trimmed.
            span > n -> 0f
            a < 0f -> -a
            b > n -> n - b
            else -> 0f
        }
        /**
         * c1 and c2 keep the t1-to-t2 direction, so width may be negative; the abs below gives the
         * size.
         */
        val c1 = (on.t1 + shift).coerceIn(0f, n);
        val c2 = (on.t2 + shift).coerceIn(0f, n)
        val width = c2 - c1
        return OnWall(
            OnEdge(
                on.edge,
                minOf(c1, c2),
                kotlin.math.abs(width),
                on.distM,
                c1,
                c2,
                n,
            ),
            kotlin.math.abs(shift),
            maxOf(0f, span - kotlin.math.abs(width)),
        )
    }

    /**
     * Every cabinet pinned to the wall edge nearest it, with the span it
     * occupies. One further than its depth plus 0.5 from every edge is listed
     * with edge -1 and a description of it as an island.
     */
    fun cabinetsOnEdges(): List<PlacedCabinet> {
        val o = outline() ?: return emptyList()
        val n = o.vertexCount
        if (n < 3) return emptyList()
        val result = ArrayList<PlacedCabinet>()
        cabinets.forEachIndexed { i, cab ->
            val on = nearestEdge(o, cab.p1, cab.p2, cab.depthM + 0.5f)
            val fixedWidth = widthFixes[cab.first.id]
            // Both "no edge within reach" and "edge too far" make the cabinet an island, listed
            // with edge -1.
            if (on == null || on.distM > cab.depthM + 0.5f) {
                val depthNote = if (cab.measuredDepthM.isNaN()) {
                    "${cab.tier.display} deep, not measured"
                } else {
                    "measured"
                }
                val (ra, rb) = o.roomRun(cab.p1, cab.p2)
                val right = if (on != null) on.fromM else 0f
                val width = fixedWidth ?: (on?.widthM ?: 0f)
                result += PlacedCabinet(
                    cab, i + 1, -1,
                    right, width,
                    "${islandWord(cab.tier)} ${i + 1}: ${metres(fixedWidth ?: cab.extentM)} x ${metres(if (cab.backTap != null) islandDepthNow(cab) else cab.depthM)} ($depthNote)",
                    ra,
                    rb,
                    0f,
                    0f,
                    fixedWidth != null,
                    on?.widthM ?: 0f,
                )
                return@forEachIndexed
            }
            val wall = onTheWall(on)
            val detached = wall.on
            val note = when {
                wall.trimmedM > CABINET_OVERHANG_M -> "${cab.tier.word} ${i + 1} is ${metres(wall.trimmedM)} longer than its wall – trimmed to it."
                wall.movedM > CABINET_OVERHANG_M -> "${cab.tier.word} ${i + 1} hung ${metres(wall.movedM)} past the end of its wall – moved onto it."
                else -> null
            }
            val e = detached.edge
            val pu = o.uv[e * 2]
            val pv = o.uv[e * 2 + 1]
            val ru = o.uv[((e + 1) % n) * 2]
            val rv = o.uv[((e + 1) % n) * 2 + 1]
            val ru2 = ru - pu;
            val ru3 = rv - pv
            val len = kotlin.math.sqrt(ru2 * ru2 + ru3 * ru3)
            val eu = ru2 / len;
            val ev = ru3 / len
            // A fixed width keeps the start and moves the far end.
            val width = fixedWidth ?: detached.widthM
            val end = if (fixedWidth != null) {
                // The fixed width runs from t1 in the run's own direction.
                if (detached.t2 >= detached.t1) detached.t1 + width else detached.t1 - width
            } else {
                detached.t2
            }
            // right is the lower end along the edge, whichever way the run points.
            val right = minOf(detached.t1, end)
            val roomA =
                Point(o.toPlanX(pu + eu * detached.t1, pv + ev * detached.t1), o.toPlanY(pu + eu * detached.t1, pv + ev * detached.t1), 0f)
            val roomB =
                Point(o.toPlanX(pu + eu * end, pv + ev * end), o.toPlanY(pu + eu * end, pv + ev * end), 0f)
            result += PlacedCabinet(
                cab,
                i + 1,
                e,
                right,
                width,
                note,
                roomA,
                roomB,
                o.toPlanX(-ev, eu),
                o.toPlanY(-ev, eu),
                fixedWidth != null,
                detached.widthM,
            )
        }
        return result
    }

    /**
     * Turns walls, taps and wall ends into outline vertices: a corner where two
     * walls in a row meet, a vertex per tap, and a vertex plus a cap per wall
     * end. With [cyclic] the last wall is also joined to the first.
     */
    private fun resolve(elements: List<Any>, cyclic: Boolean): Resolved {
        val n = elements.size
        val pts = ArrayList<Vertex>(n + 2)
        // The first failure wins.
        var error: String? = null
        var errorAt = -1
        var wrapError: String? = null
        var closedByWrap = false
        for (i in 0 until n) {
            val e = elements[i]
            if (e is Item && i > 0) {
                val prev = elements[i - 1]
                if (prev is Item) {
                    val (c, why) = crossing(prev, e)
                    when {
                        c != null -> pts += c
                        error == null -> {
                            error = "Walls ${wallNumber(prev)} and ${wallNumber(e)} $why – they need a corner between them"
                            // This is the index where the missing corner would have gone.
                            errorAt = pts.size
                        }
                    }
                }
            }
            if (e is Tap) {
                pts += Vertex(e.point.x, e.point.y, true, false, e.id.toString(), listOf(e))
            }
            if (e is WallEnd) {
                val q = e.p
                // This is taken before the end vertex is added, so the cap joins the vertex before
                // it to this end. A wall end that opens the list gets no cap.
                val previousVertex = pts.lastOrNull()
                pts += Vertex(q.x, q.y, true, false, e.tap.id.toString(), listOf(e.tap))
                previousVertex?.let {
                    val cap = capOf(pts, it, q)
                    pts += Vertex(
                        cap.x,
                        cap.y,
                        false,
                        true,
                        "${e.tap.id}q",
                        listOf(e.tap),
                    )
                }
            }
        }
        if (cyclic && n >= 2) {
            val first = elements[0];
            val last = elements[n - 1]
            when {
                // Closing by a corner needs at least three elements and three vertices.
                first is Item && last is Item && n >= 3 && pts.size >= 3 -> {
                    val (c, why) = crossing(last, first)
                    when {
                        c != null -> {
                            // Inserting at 0 shifts every index, so errorAt moves with it.
                            pts.add(0, c);
                            if (errorAt >= 0) errorAt++
                            closedByWrap = true
                        }
                        else -> {
                            wrapError = "Not closed yet – walls ${wallNumber(last)} and ${wallNumber(first)} $why"
                        }
                    }
                }
                first is Item && (last is Tap || last is WallEnd) && pts.size >= 2 -> {
                    // Move the trailing vertex to the front so the walk starts there.
                    pts.add(0, pts.removeAt(pts.size - 1))
                    if (errorAt >= 0) errorAt++
                }
            }
        }
        return Resolved(pts, error, errorAt, wrapError, closedByWrap)
    }

    private fun capOf(chain: List<Vertex>, prev: Vertex, p: Point): Point {
        // Moves p 11.5 cm sideways off the run prev -> p. The side follows the
        // chain's turn direction (its signed area, else its last bend), and is
        // -1 when neither decides.
        val turn = when {
            3 <= chain.size -> {
                // This is the shoelace sum (twice the signed area) over the closed chain, where
                // the last corner links back to the first. A positive sum means the corners run
                // counter-clockwise.
                val area = (0 until chain.size).fold(0f) { sum, i ->
                    val a = chain[i]; val b = chain[(i + 1) % chain.size]
                    sum + (a.x * b.y - b.x * a.y)
                }
                // The tolerance makes a collinear or zero-area chain count as undecided, so the
                // last bend decides instead.
                if (1e-6f < area) 1 else if (area < -1e-6f) -1 else 0
            }
            else -> 0
        }
        val bend = when {
            turn != 0 -> turn
            3 <= chain.size -> {
                // The last bend is judged from the final three corners only.
                val before = chain[chain.size - 3]; val corner = chain[chain.size - 2]
                val cross = (corner.x - before.x) * (chain.last().y - corner.y) -
                    (corner.y - before.y) * (chain.last().x - corner.x)
                if (1e-6f < cross) 1 else if (cross < -1e-6f) -1 else 0
            }
            else -> 0
        }
        val side = if (bend != 0) bend else -1
        val na = sqrt((p.x - prev.x) * (p.x - prev.x) +
            (p.y - prev.y) * (p.y - prev.y))
        /**
         * On a zero-length run there is no direction, so p stays put. Its z is still set to 0.
         */
        return if (na < 1e-6f) Point(p.x, p.y, 0f) else {
            val off = 0.115f
            // The offset is the run's unit direction turned a quarter clockwise, times side and
            // 0.115. For example, prev (0,0) and p (2,0) with side 1 give (2, -0.115).
            Point(p.x + side * ((p.y - prev.y) / na) * off, p.y - side * ((p.x - prev.x) / na) * off, 0f)
        }
    }

    /** Where two elements' lines meet, for corner welding.
     *  Near-parallel lines or an implausibly distant crossing are refused
     *  with a reason. */
    private fun crossing(a: Item, b: Item): Crossing {
        val ax = a.p1.x; val ay = a.p1.y; val adx = a.p2.x - ax; val ady = a.p2.y - ay
        val bx = b.p1.x; val by = b.p1.y; val bdx = b.p2.x - bx; val bdy = b.p2.y - by
        val na = sqrt(adx * adx + ady * ady)
        val nb = sqrt(bdx * bdx + bdy * bdy)
        val cross = adx * bdy - ady * bdx
        // Degenerate segments, or lines within 10 degrees of parallel.
        if (na < 1e-4f || nb < 1e-4f || abs(cross) < na * nb * SIN_PARALLEL) {
            // The NaN overshoots mark that no crossing was computed.
            return Crossing(null, "run the same way", Float.NaN, Float.NaN, na, nb)
        }
        // t is where the crossing lies along a, measured in lengths of a, with 0 at a.p1 and 1 at
        // a.p2.
        val t = ((bx - ax) * bdy - (by - ay) * bdx) / cross
        val cx = ax + adx * t; val cy = ay + ady * t
        // u projects the crossing onto b, measured in lengths of b.
        val u = ((cx - bx) * bdx + (cy - by) * bdy) / (nb * nb)
        // How far beyond each segment's ends the crossing lands.
        val capA = beyond(t, na)
        val capB = beyond(u, nb)
        if (MAX_EXTRAPOLATION_M < capA || MAX_EXTRAPOLATION_M < capB) {
            return Crossing(null, "would only meet far outside the room", capA, capB, na, nb)
        }
        return Crossing(
            Vertex(cx, cy, false,
                key = "w" + b.first.id,
                taps = listOf(a.first, a.second, b.first, b.second)),
            null, capA, capB, na, nb)
    }

    /**
     * Two walls' crossing, or why there is none; capA and capB are how far it lands beyond
     * each wall's taps, na and nb the walls' tapped lengths.
     */
    private data class Crossing(
        val vertex: Vertex?, val why: String?, val capA: Float, val capB: Float, val na: Float, val nb: Float,
    ) {
        /** The larger overshoot that is more than [FAR_CROSSING_RATIO] times its wall's taps apart; NaN when none is. */
        val far: Float
            get() = listOf(capA to na, capB to nb).filter { (cap, n) -> cap > FAR_CROSSING_RATIO * n }
                .maxOfOrNull { it.first } ?: Float.NaN
    }

    /** Metres beyond a segment of length [len] that the point at [t] (0 and 1 its ends) lies; 0 on it. */
    private fun beyond(t: Float, len: Float): Float = when {
        t < 0f -> -t * len
        t > 1f -> (t - 1f) * len
        else -> 0f
    }

    private fun distance(a: Vertex, b: Vertex) =
        sqrt((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y))

    private fun edgeLengths(xy: FloatArray): FloatArray =
        FloatArray(xy.size / 2) { e ->
            val b = (e + 1) % (xy.size / 2)
            val dx = xy[2 * b] - xy[2 * e]
            val dy = xy[2 * b + 1] - xy[2 * e + 1]
            sqrt(dx * dx + dy * dy)
        }

    /** The room's outline, its first wall along u unless [f] gives the angle; null until it closes. */
    fun outline(f: Float = Float.NaN): Outline? = build(theta = f).first

    /** Why there is no outline yet; null when there is one. */
    fun outlineError(): String? = build().second

    /** The outline as the phone read it, without the taped corrections. */
    fun outlineAsRead(): Outline? = build(correct = false).first

    /** The outline before squaring, scaling and shifting. */
    fun outlineRaw(): Outline? = build(square = false, scaled = false).first

    /** The outline, or null and the reason nothing can be drawn yet. */
    private fun build(
        square: Boolean = squareUp,
        correct: Boolean = true,
        theta: Float = Float.NaN,
        scaled: Boolean = true,
    ): Pair<Outline?, String?> {
        val resolved = resolve(polygonElements, true)
        if (null != resolved.error) return null to resolved.error
        val shape = inLapOrder(resolved.vertices)
        // A lone wall can still be drawn when it builds off the rooms before.
        if (2 == shape.size && leansOnRoomsBefore(shape.size, resolved.closedByWrap)) {
            val seedTapped = booleanArrayOf(shape[0].tapped, shape[1].tapped)
            val seedKeys = arrayOf(shape[0].key, shape[1].key)
            // The held flag is kept only for the edge between the two seed corners. The closing
            // edge is never held.
            val held = booleanArrayOf(heldBetween(shape[0], shape[1]), false)
            val seedXY = floatArrayOf(shape[0].x, shape[0].y, shape[1].x, shape[1].y)
            val pulled = builtOffRoomsBefore(seedXY, seedTapped, seedKeys,
                held, BooleanArray(2), edgeLengths(seedXY))
            if (null != pulled) return finish(pulled.xy, pulled.tapped, pulled.keys, pulled.held,
                pulled.corrected, pulled.phone,
                pulled.shared, false, Float.NaN, 1f, 0f, 0f, 0f, 0f, theta) to null
        }
        // The lone-wall case is tried first, and only if it fails is the corner count reported.
        if (3 > shape.size) return null to
            "Tap at least 3 corners – ${shape.size} so far"
        // A wrap error is reported only once there are enough corners.
        if (null != resolved.wrapError) return null to resolved.wrapError

        var xy = FloatArray(2 * shape.size)
        var tapped = BooleanArray(shape.size)
        var keys = Array(shape.size) { i -> shape[i].key }
        for (i in shape.indices) {
            xy[2 * i] = shape[i].x; xy[2 * i + 1] = shape[i].y
            tapped[i] = shape[i].tapped
        }
        // Corners read inside the room stand at their alternative point.
        for ((i, tap) in insideReads(shape)) {
            val p = tap.altPoint!!; xy[2 * i] = p.x; xy[2 * i + 1] = p.y
        }
        var held = BooleanArray(shape.size)
        // held[i] belongs to the edge from corner i to corner i+1, and the last edge wraps back to
        // corner 0.
        for (i in shape.indices) held[i] = heldBetween(shape[i], shape[(i + 1) % shape.size])
        var phone = Float.NaN
        val squared: Boolean
        if (square) {
            val axis = frames.houseAxisRadians
            phone = if (axis.isNaN()) Float.NaN
                    else Math.toDegrees(axis).toFloat()
            val corners = SquareUp.squareUp(xy, phone)
            phone = corners.axisDeg
            squared = corners.squared
            // The squared corners are adopted only when squaring succeeded. The doorway pull-back
            // below runs either way.
            if (squared) xy = corners.xy
            xy = DoorwayLine.pullBack(xy, openings
                .filter { it.label == Label.DOOR || it.label == Label.OPENING ||
                    it.label == Label.CLOSET_DOOR }
                .map { DoorwayLine.Doorway(it.p1.x, it.p1.y, it.p2.x, it.p2.y) })
        } else {
            squared = false
        }

        // These lengths are measured before scaling, shifting and stretching, and they are what
        // finish receives unless the rooms-before step replaces them.
        var segLengths = edgeLengths(xy)
        var corrected = BooleanArray(shape.size)
        var sx = 0f; var sy = 0f; var scaleFit = 1f
        // Walls with a taped length that are part of this outline.
        val rooms = if (correct && scaled)
            scaleWalls.keys.mapNotNull { key ->
                val i = keys.indexOf(key)
                // Zero-length walls are left out, so the divisor is never zero.
                if (i >= 0 && 1e-4f < segLengths[i]) i else null
            }
        else emptyList()
        if (rooms.isNotEmpty()) {
            // Least-squares scale of the drawn lengths onto the taped ones,
            // applied about the scale centre.
            var taped = 0f
            var drawn = 0f
            for (i in rooms) {
                val len = segLengths[i]
                // The scale is Σ(taped·drawn) / Σ(drawn²). For example, drawn 2 and 4 with taped
                // 2.2 and 4.4 give (4.84+17.6)/(4+16) = 1.122.
                taped += scaleWalls[keys[i]]!! * len
                drawn += len * len
            }
            scaleFit = taped / drawn
            val (cx, cy) = scaleCentre(xy)
            sx = cx; sy = cy
            val fitted = FloatArray(2 * shape.size)
            for (i in fitted.indices)
                // Even slots hold x and odd slots hold y, each scaled about its own centre
                // coordinate.
                fitted[i] = if (0 == i % 2) sx + (xy[i] - sx) * scaleFit
                            else sy + (xy[i] - sy) * scaleFit
            for (i in rooms) corrected[i] = true
            xy = fitted
        }

        var shiftX = 0f
        var shiftY = 0f
        if (correct && scaled) {
            val (dx, dy) = hostShift()
            if (0f != dx || 0f != dy) {
                shiftX = dx; shiftY = dy
                val shifted = FloatArray(2 * shape.size)
                for (i in shifted.indices) shifted[i] = xy[i] + if (0 == i % 2) dx else dy
                xy = shifted
            }
        }
        // Single taped walls not covered by the scale fit are stretched on their own.
        if (correct && wallFixes.isNotEmpty()) for ((key, measured) in wallFixes) {
            val i = keys.indexOf(key)
            // Walls already in the scale fit are skipped, so no wall is corrected twice.
            if (0 <= i && i !in rooms) {
                // Stretches run after the scale and the shift, so each one works on already-fitted
                // corners.
                xy = Corrections.stretch(xy, i, measured).xy
                corrected[i] = true
            }
        }
        var absorbed = BooleanArray(shape.size)
        if (leansOnRoomsBefore(shape.size, resolved.closedByWrap)) {
            val x = builtOffRoomsBefore(xy, tapped, keys, held, corrected, segLengths)
            if (null != x) {
                xy = x.xy; tapped = x.tapped; keys = x.keys; held = x.held
                corrected = x.corrected; segLengths = x.phone; absorbed = x.shared
            }
        }
        return finish(xy, tapped, keys, held, corrected, segLengths, absorbed, squared, phone,
            scaleFit, sx, sy, shiftX, shiftY, theta) to null
    }

    /** Corners tapped in one lap (one tap each, one epoch) whose chain
     *  crosses itself are re-ordered around the camera centre; the new order
     *  is kept only if it draws a simple ring around that centre. */
    private fun inLapOrder(vs: List<Vertex>): List<Vertex> {
        val size = vs.size
        // Three corners cannot cross themselves, so there is nothing to reorder.
        if (size < 4) return vs
        if (!vs.all { it.tapped && !it.cap && it.taps.size == 1 }) return vs
        if (vs.map { it.taps[0].epoch }.distinct().size != 1) return vs
        if (ChainPlacement.isSimple(FloatArray(size) { vs[it].x }, FloatArray(size) { vs[it].y })) return vs
        val cameras = vs.mapNotNull { it.taps[0].camera }
        // The centre is the mean camera position, or the mean corner when no tap recorded a
        // camera.
        val cx = (if (cameras.isNotEmpty()) cameras.map { it.x } else vs.map { it.x }).average().toFloat()
        val cy = (if (cameras.isNotEmpty()) cameras.map { it.y } else vs.map { it.y }).average().toFloat()
        val around = vs.indices.sortedBy { atan2(vs[it].y - cy, vs[it].x - cx) }
        // The angular order is rotated so that the first tapped corner stays first.
        val start = around.indexOf(0)
        var order = List(size) { around[(start + it) % size] }
        // Keep the original direction of travel from the first corner.
        if (order[size - 1] == 1) order = listOf(0) + order.drop(1).reversed()
        val xs = FloatArray(size) { vs[order[it]].x }
        val ys = FloatArray(size) { vs[order[it]].y }
        if (!ChainPlacement.isSimple(xs, ys)) return vs
        val ring = FloatArray(2 * size) { if (it % 2 == 0) xs[it / 2] else ys[it / 2] }
        if (!SpotPlanner.inside(ring, cx, cy)) return vs
        return order.map { vs[it] }
    }

    private fun finish(
        xy: FloatArray, tapped: BooleanArray, keys: Array<String>, held: BooleanArray,
        corrected: BooleanArray, phoneLengths: FloatArray, shared: BooleanArray, squared: Boolean,
        axisDeg: Float, scale: Float, scaleX: Float, scaleY: Float, shiftX: Float, shiftY: Float,
        yaw: Float = Float.NaN,
    ): Outline {
        val n = xy.size / 2
        val lengths = edgeLengths(xy)
        // Unless a yaw is given, the first wall (corner 0 to corner 1) sets the angle, so xy needs
        // at least two vertices.
        val theta = if (!yaw.isNaN()) yaw else atan2((xy[3] - xy[1]).toDouble(), (xy[2] - xy[0]).toDouble()).toFloat()
        val ca = cos(-theta); val sa = sin(-theta)
        val rot = FloatArray(n * 2)
        for (i in 0 until n) {
            val px = xy[i * 2]; val py = xy[i * 2 + 1]
            rot[i * 2] = ca * px - sa * py
            // Negating y after the rotation mirrors the outline, which reverses its winding. The
            // check below evens this out.
            rot[i * 2 + 1] = -(px * sa + py * ca)
        }
        var cross = 0.0f
        for (i in 0 until n) {
            val j = (i + 1) % n
            cross += rot[i * 2] * rot[j * 2 + 1] - rot[j * 2] * rot[i * 2 + 1]
        }
        // A negative signed area means the outline runs the other way. Reversing the order makes
        // it positive, and old vertex n - 1 becomes vertex 0. A zero area (collinear points) is
        // left unflipped.
        val flipped = cross < 0
        if (flipped) {
            val mirrored = FloatArray(n * 2)
            for (i in 0 until n) {
                mirrored[i * 2] = rot[(n - 1 - i) * 2]
                mirrored[i * 2 + 1] = rot[(n - 1 - i) * 2 + 1]
            }
            System.arraycopy(mirrored, 0, rot, 0, n * 2)
        }
        return Outline(rot, xy, lengths, flipped, tapped, theta, squared, corrected, phoneLengths, keys, axisDeg, held, scale, scaleX, scaleY, shiftX, shiftY, shared)
    }

    /** A room's ring completed against the rooms before it, with its per-corner and per-wall flags. */
    private class BuiltOff(
        val xy: FloatArray, val tapped: BooleanArray, val keys: Array<String>, val held: BooleanArray,
        val corrected: BooleanArray, val phone: FloatArray, val shared: BooleanArray,
    )

    // Built-off room: when this room's chain starts and ends on walls of rooms placed before it on the
    // same level, the space the chain closes against those rooms gives the room's full outline, with
    // the walls past the chain's last corner as the free ones. null when no such frame exists.
    private fun builtOffRoomsBefore(
        xy: FloatArray, tapped: BooleanArray, keys: Array<String>, held: BooleanArray,
        corrected: BooleanArray, phone: FloatArray,
    ): BuiltOff? {
        // Only rooms ahead of this one in roomList, on the same level, that have an outline count.
        val placed = frames.roomList.takeWhile { it !== this }.filter { it.level == level }.mapNotNull { it.outline()?.xy }
        if (placed.isEmpty()) return null
        val n = xy.size / 2
        // Both ends of the chain must stand on a placed room's wall.
        if (!standsAt(xy[0], xy[1], placed) || !standsAt(xy[(n - 1) * 2], xy[(n - 1) * 2 + 1], placed)) return null
        // A space no bigger than the chain's own polygon adds no wall.
        var space = spaceAgainst(xy, placed) ?: return null
        val sn = space.size / 2
        if (n >= 3) {
            val spaceArea = abs(area2Of(space)) / 2f
            // The tolerance is the larger of 0.093 and 10% of the space's area. With a space of 20
            // and a chain polygon of 18.5, the difference of 1.5 is within 2.0, so there is no
            // claim.
            if (abs(spaceArea - abs(area2Of(xy)) / 2f) <= maxOf(SHARED_MIN_CHANGE_M2, spaceArea * 0.10f)) return null
        }
        // Map the chain's corners onto the space's vertices (same coords, tiny numeric noise); the two
        // chain ends may instead match the nearest free vertex within 0.35 m.
        var match = IntArray(sn) { -1 }
        // Each space vertex takes the first chain corner within 0.02.
        for (sv in 0 until sn) for (c in 0 until n) if (hypot(space[sv * 2] - xy[c * 2], space[sv * 2 + 1] - xy[c * 2 + 1]) < SAME_CORNER_M) { match[sv] = c; break }
        for (endCorner in intArrayOf(0, n - 1)) {
            if (endCorner in match) continue
            var best = SHARED_REACH_M; var bestV = -1
            for (sv in 0 until sn) {
                if (match[sv] >= 0) continue
                val d = hypot(space[sv * 2] - xy[endCorner * 2], space[sv * 2 + 1] - xy[endCorner * 2 + 1])
                if (d < best) { best = d; bestV = sv }
            }
            if (bestV < 0) return null
            match[bestV] = endCorner
        }
        if ((0 until n).any { it !in match }) return null           // a mis-located chain corner → no claim
        // Corner 1 must come right after corner 0 in the space's order. With sn = 6, corner 0 at
        // index 2 and corner 1 at index 3 gives (6 + 1) % 6 = 1. Corner 1 at index 1 gives 5, so
        // the space is walked in reverse.
        if ((sn + (match.indexOf(1) - match.indexOf(0))) % sn != 1) {
            // Mirrored match (corner 1 sits just before corner 0): walk the space the other way so it
            // runs in this room's own order.
            val reversedSpace = space
            val reversedMatch = match
            space = FloatArray(reversedSpace.size) { reversedSpace[(sn - 1 - it / 2) * 2 + it % 2] }
            match = IntArray(sn) { reversedMatch[sn - 1 - it] }
        }
        val f = match.indexOf(0)
        val rotatedSpace = space
        val rotatedMatch = match
        // This rotates the space so corner 0 is vertex 0. With f = 2 and sn = 6, vertex 0 here is
        // space vertex 2.
        val goodRoom = FloatArray(rotatedSpace.size) { rotatedSpace[(it / 2 + f) % sn * 2 + it % 2] }
        val mapped = IntArray(sn) { rotatedMatch[(it + f) % sn] }
        if ((0 until n).any { mapped[it] != it }) return null        // alignment slip
        // These are the walls that close the room beyond the chain. With n = 4 and sn = 6, walls
        // 3, 4 and 5 are built off, and wall 5 returns to corner 0.
        val builtOff = BooleanArray(sn) { it >= n - 1 }              // walls past the chain's last corner
        val goodWalls = edgeLengths(goodRoom)
        // Only corners that matched within 0.02 count. An end corner matched by the 0.35 m
        // fallback is false here, so its walls take the space's measured length instead of the
        // phone's.
        val goodOn = BooleanArray(n) { c -> hypot(goodRoom[c * 2] - xy[c * 2], goodRoom[c * 2 + 1] - xy[c * 2 + 1]) < SAME_CORNER_M }
        val goodTapped = BooleanArray(sn) { k -> if (k < n) tapped[k] else false }
        val goodKeys = Array(sn) { k -> if (k < n) keys[k] else "s$k" }
        val goodHeld = BooleanArray(sn) { it < n - 1 && held[it] }
        val goodDiag = BooleanArray(sn) { it < n - 1 && corrected[it] && goodOn[it] && goodOn[it + 1] }
        val goodPhone = FloatArray(sn) { if (it < n - 1 && goodOn[it] && goodOn[it + 1]) phone[it] else goodWalls[it] }
        return BuiltOff(goodRoom, goodTapped, goodKeys, goodHeld, goodDiag, goodPhone, builtOff)
    }

    // Whether (x, y) lies within 0.35 m of any edge of the given closed rings.
    private fun standsAt(x: Float, y: Float, rings: List<FloatArray>): Boolean {
        for (ring in rings) {
            val n = ring.size / 2
            for (c in 0 until n) {
                val c2 = (c + 1) % n
                val ax = ring[c * 2]; val ay = ring[c * 2 + 1]
                val bx = ring[c2 * 2]; val by = ring[c2 * 2 + 1]
                val edx = bx - ax; val edy = by - ay
                val len2 = edx * edx + edy * edy
                // The projection is clamped to the segment. A zero-length edge measures from its
                // first end.
                val u = if (len2 > 0f) (((x - ax) * edx + (y - ay) * edy) / len2).coerceIn(0f, 1f) else 0f
                if (hypot(ax + u * edx - x, ay + u * edy - y) <= SHARED_REACH_M) return true
            }
        }
        return false
    }

    private fun area2Of(ring: FloatArray): Float {
        val n = ring.size / 2
        var s = 0f
        for (i in 0 until n) {
            val j = (i + 1) % n
            s += ring[i * 2] * ring[j * 2 + 1] - ring[j * 2] * ring[i * 2 + 1]
        }
        return s
    }

    // The space the chain closes against the placed rooms' rings, cached for the last four inputs.
    private fun spaceAgainst(chain: FloatArray, rings: List<FloatArray>): FloatArray? {
        var count = 0
        for (r in rings) count += r.size + 1
        val small = FloatArray(chain.size + count)
        System.arraycopy(chain, 0, small, 0, chain.size)
        var o = chain.size
        // The marker keeps ring boundaries in the key, so the same coordinates split differently
        // between rings give different keys. A null result is cached too, so a failed lookup is
        // not recomputed.
        for (r in rings) { small[o++] = -1e30f; System.arraycopy(r, 0, small, o, r.size); o += r.size }
        val cached = sharedKeys.firstOrNull { it.first.contentEquals(small) }
        if (cached != null) return cached.second
        val space = SharedWalls.spaceClosedBy(chain, rings)
        sharedKeys.addFirst(small to space)
        // New entries go to the front and the oldest is dropped past four. A cache hit does not
        // move its entry.
        while (sharedKeys.size > SHARED_ANSWERS_KEPT) sharedKeys.removeLast()
        return space
    }

    // How far the host's placed outline moves the midpoint of the host's anchor side; zero when there
    // is no applied anchor, no anchor side, or the host is not placed.
    internal fun hostShift(): Pair<Float, Float> {
        val a = frames.anchorOf(this)
        if (a == null) return 0f to 0f
        if (!a.applied) return 0f to 0f
        val s = a.host.anchorSide(a.hostTapId) ?: return 0f to 0f
        val ho = a.host.outline() ?: return 0f to 0f
        if (!ho.placed) return 0f to 0f
        val t = s.midpoint()
        val now = ho.room(t)
        return now.x - t.x to now.y - t.y
    }

    // Tapped corners read from outside that have an alternative point, where the completed lap turns
    // by at least 20° (signed by the lap's winding): candidates for the alternative read.
    private fun insideReads(vs: List<Vertex>): List<Pair<Int, Tap>> {
        val size = vs.size
        if (size < 3 || !lapComplete) return emptyList()
        var area = 0f
        for (i in 0 until size) {
            val j = (i + 1) % size
            area += vs[i].x * vs[j].y - vs[j].x * vs[i].y
        }
        if (abs(area) < 0.0001f) return emptyList()
        // With near-zero area there is no winding to sign the turns, so nothing is offered.
        val sign = if (area > 0f) 1f else -1f
        val reads = ArrayList<Pair<Int, Tap>>()
        for (i in 0 until size) {
            val v = vs[i]
            val tap = v.taps.singleOrNull()
            if (tap != null && v.tapped && !v.cap && tap.label == Label.CORNER && tap.readOutside && tap.altPoint != null) {
                val prev = vs[(i - 1 + size) % size]
                val next = vs[(i + 1) % size]
                val inX = v.x - prev.x; val inY = v.y - prev.y
                val outX = next.x - v.x; val outY = next.y - v.y
                val inLen = sqrt(inX * inX + inY * inY)
                val outLen = sqrt(outX * outX + outY * outY)
                // The cross product over both lengths is the sine of the turn. A 90° turn gives 1,
                // which passes the threshold of sin 20°.
                if (!(inLen < 0.0001f) && !(outLen < 0.0001f) &&
                    !((inX * outY - inY * outX) * sign / (inLen * outLen) < SIN_INSIDE_READ_MIN_TURN)
                ) {
                    reads.add(i to tap)
                }
            }
        }
        return reads
    }

    internal fun insideReadTapIds(): Set<Int> {
        val r = resolve(polygonElements, true)
        return if (r.error != null || r.wrapError != null) emptySet()
        else insideReads(inLapOrder(r.vertices)).map { it.second.id }.toSet()
    }

    // Scale centre: the midpoint of this room's anchor side when it is anchored, else the vertex centroid.
    private fun scaleCentre(xy: FloatArray): Pair<Float, Float> {
        val a = frames.anchorOf(this)
        // Without an anchor side this falls back to the centroid.
        if (a != null) anchorSide(a.myTapId)?.let { val p = it.midpoint(); return p.x to p.y }
        val n = xy.size / 2
        var cx = 0f; var cy = 0f
        for (i in 0 until n) { cx += xy[i * 2]; cy += xy[i * 2 + 1] }
        return cx / n to cy / n
    }

    // Whether the frames hold the length of the wall between a and b.
    private fun heldBetween(a: Vertex, b: Vertex): Boolean = frames.lengthHeld(a.taps + b.taps)

    // Whether any wall whose taps fall on both sides of the break epoch has its length held.
    fun wallHeldAcross(breakEpoch: Int): Boolean {
        val r = if (closed) resolve(polygonElements, true) else resolve(elements, false)
        // An open chain with an error counts only the vertices before the error.
        val vs = if (!closed && r.errorAt >= 0) r.vertices.subList(0, r.errorAt)
                 else if (closed) inLapOrder(r.vertices) else r.vertices
        val m = vs.size
        if (m < 2) return false
        // A closed lap of three or more vertices includes the closing wall.
        val edges = if (closed && m >= 3) m else m - 1
        for (k in 0 until edges) {
            val ts = vs[k].taps + vs[(k + 1) % m].taps
            // A wall's epoch is its earliest tap. It crosses the break only if some tap is at or
            // after the break.
            val wallEp = ts.minOfOrNull { it.epoch } ?: continue     // a wall with no taps
            if (wallEp < breakEpoch && ts.any { it.epoch >= breakEpoch } && frames.lengthHeld(ts)) return true
        }
        return false
    }

    // Display text for a wall length; a held wall is shown as still being checked.
    private fun wallRead(metres: Float, held: Boolean): String {
        val m = feetInches(metres)
        return if (held) "checking ($m as tapped, across an unlinked tracking break)" else m
    }

    /** A note naming the walls whose length is held across an unlinked tracking break; null when none is. */
    fun heldWallNote(o: Outline): String? {
        val held = (0 until o.vertexCount).filter { o.uvEdgeHeld(it) }.map { it + 1 }
        return when (held.size) {
            0 -> null
            1 -> "Wall ${held[0]} is as tapped, across an unlinked tracking break – check it with a tape."
            else -> "Walls ${held.dropLast(1).joinToString(", ")} and ${held.last()} are as tapped, " +
                "across an unlinked tracking break – check them with a tape."
        }
    }

    // Planar rigid transform: rotate by theta, then translate by (tx, ty).
    class Frame(theta: Float, val tx: Float, val ty: Float) {
        val theta: Float = normaliseAngle(theta)

        val thetaDeg: Float get() = Math.toDegrees(theta.toDouble()).toFloat()

        /**
         * cos and sin are computed once from the normalised theta. This is possible because every
         * field is immutable.
         */
        private val cos = Math.cos(this.theta.toDouble()).toFloat()
        private val sin = Math.sin(this.theta.toDouble()).toFloat()

        /**
         * Exact zero test. line() relies on it to leave out an anchor move that did nothing.
         */
        val isIdentity: Boolean get() = theta == 0f && tx == 0f && ty == 0f

        fun apply(p: Point): Point = Point(
            cos * p.x - sin * p.y + tx,
            sin * p.x + cos * p.y + ty,
            p.z,
        )

        /**
         * Inverse translation is -R(-theta)·t, so the inverse maps apply(p) back to p. Example:
         * Frame(90°, 1, 0) inverts to about (-90°, 0, 1), which sends (1, 0) back to (0, 0).
         */
        fun inverse(): Frame = Frame(
            -theta,
            -(cos * tx + sin * ty),
            sin * tx - cos * ty,
        )

        /**
         * Applies this frame first, then next. Example: a translation (1, 0) followed by a 90°
         * rotation gives theta 90° and t about (0, 1). Swapping the order gives a different frame.
         */
        fun then(next: Frame): Frame = Frame(
            theta + next.theta,
            next.cos * tx - next.sin * ty + next.tx,
            next.sin * tx + next.cos * ty + next.ty,
        )

        /**
         * The angle gap goes through normaliseAngle, the same as theta. The degree tolerance is
         * converted to radians. Each translation axis is checked on its own, not as a Euclidean
         * distance.
         */
        fun differsFrom(other: Frame, metres: Float, degrees: Float): Boolean =
            abs(normaliseAngle(theta - other.theta)) > Math.toRadians(degrees.toDouble()) ||
                abs(tx - other.tx) > metres ||
                abs(ty - other.ty) > metres

        /**
         * Exact float equality with no tolerance. Use differsFrom when small drift should count as
         * equal.
         */
        fun sameAs(other: Frame): Boolean =
            theta == other.theta && tx == other.tx && ty == other.ty

        /**
         * Locale.US keeps '.' as the decimal separator on every device.
         */
        override fun toString(): String =
            "theta %.1f deg t (%.2f, %.2f)".format(Locale.US, thetaDeg, tx, ty)

        companion object {
            val IDENTITY = Frame(0f, 0f, 0f)
        }
    }

    class EpochWitness(
        val epoch: Int,
        val n: Int,
        val maxMovedM: Float,
        val rigidResidualM: Float,
        val decision: Decision,
        val move: Frame?,
        val frame: Frame,
        val bridge: Boolean = false,
        val registered: Boolean = false,
        val registration: Registration? = null,
        val placed: Boolean = false,
        val placement: Placement? = null,
    ) {
        val thetaDeg: Float get() = frame.thetaDeg
        val tx: Float get() = frame.tx
        val ty: Float get() = frame.ty

        fun line(): String = buildString {
            append("epoch $epoch n=$n")
            append(" moved %.2f m".format(Locale.US, maxMovedM))
            // A NaN residual is left out of the line rather than printed.
            if (!rigidResidualM.isNaN()) {
                append(" rigid residual %.2f m".format(Locale.US, rigidResidualM))
            }
            append(" -> ${decision.name} $frame")
            if (move != null && !move.isIdentity) append(", anchors $move")
            if (bridge) append(" [bridge]")
            // The flag and the registration are separate. A set flag with a null registration
            // prints an empty bracket body.
            if (registered) append(" [registered to the polygon: ${registration?.line() ?: ""}]")
            if (placed) append(" [placed by the polygon: ${placement?.line() ?: ""}]")
        }
    }

    class LinkAsk(
        val fromEpoch: Int,
        val breakEpoch: Int = fromEpoch + 1,
        val blindIds: Set<Int> = emptySet(),
        val chip: Label = Label.CORNER,
        val sinceNs: Long? = null,
    )

    inner class Item(
        val label: Label,
        val first: Tap,
        val second: Tap,
    ) {
        val p1: Point get() = first.point
        val p2: Point get() = second.point
        val extentM: Float get() = planDistance(p1, p2)

        /**
         * Taps from different epochs count as split only when frames are not continuous between
         * those epochs.
         */
        val splitAcrossEpochs: Boolean
            get() = first.epoch != second.epoch &&
                !frames.continuousBetween(first.epoch, second.epoch)

        /**
         * Uses raw rather than point, unlike extentM.
         */
        val asTappedWidthM: Float get() = planDistance(first.raw, second.raw)
    }

    class Island(
        val number: Int,
        val u: Float,
        val v: Float,
        val widthM: Float,
        val depthM: Float,
        val angleDeg: Float,
        val tier: Tier,
        val depthMeasured: Boolean,
        val shape: BlockShape = BlockShape.RECTANGLE,
        val tappedAngleDeg: Float = angleDeg,
    )

    enum class Decision {
        UNMOVED,
        APPLIED,
        REJECTED,
        HELD,
        TOO_FEW,
    }

    enum class Label(val display: String, val plural: String, val json: String) {
        CORNER("Corner", "Corners", "corner"),
        WALL("Wall", "Walls", "wall"),
        DOOR("Door", "Doors", "door"),
        OPENING("Opening", "Openings", "opening"),
        WINDOW("Window", "Windows", "window"),
        CLOSET_DOOR("Closet door", "Closet doors", "closet_door"),
        WALL_END("Wall end", "Wall ends", "wall_end"),
        STAIRS("Stairs", "Stairs", "stairs"),
        CABINET("Cabinet", "Cabinets", "cabinet"),
        PEAK("Ceiling", "Ceilings", "peak"),
        CORNER_UNIT("Corner unit", "Corner units", "corner_unit"),
        OPEN_SPAN("Open span", "Open spans", "open_span"),
        WET("Wet line", "Wet lines", "wet");

        /**
         * CORNER_UNIT and OPEN_SPAN also count as corners.
         */
        val isCorner: Boolean get() = this == CORNER || this == CORNER_UNIT || this == OPEN_SPAN
        val isCornerUnit: Boolean get() = this == CORNER_UNIT
        val isOpenSpan: Boolean get() = this == OPEN_SPAN
        val isWall: Boolean get() = this == WALL
        val isOpening: Boolean get() = this == DOOR || this == OPENING || this == WINDOW || this == CLOSET_DOOR
        val isWallEnd: Boolean get() = this == WALL_END
        val isWet: Boolean get() = this == WET
        val isStairs: Boolean get() = this == STAIRS
        val isCabinet: Boolean get() = this == CABINET
        val isPeak: Boolean get() = this == PEAK
    }

    private class OnEdge(
        val edge: Int,
        val fromM: Float,
        val widthM: Float,
        val distM: Float,
        val t1: Float,
        val t2: Float,
        val edgeLenM: Float = Float.NaN,
    )

    class Outline(
        val uv: FloatArray,
        val xy: FloatArray,
        val wallLengthsM: FloatArray,
        val reversed: Boolean,
        val vertexTapped: BooleanArray,
        /** Radians; [toU]/[toV] and [toPlanX]/[toPlanY] rotate by its negative. */
        val theta: Float = 0f,
        val squared: Boolean = false,
        val correctedEdges: BooleanArray = BooleanArray(uv.size / 2),
        val phoneLengthsM: FloatArray = wallLengthsM,
        val vertexKeys: Array<String> = Array(uv.size / 2) { "" },
        /** NaN where there is no axis to measure edges against. */
        val axisDeg: Float = Float.NaN,
        val heldEdges: BooleanArray = BooleanArray(uv.size / 2),
        /** Uniform scale about the anchor (scaleX, scaleY), followed by a shift. */
        val scale: Float = 1f,
        val scaleX: Float = 0f,
        val scaleY: Float = 0f,
        val shiftX: Float = 0f,
        val shiftY: Float = 0f,
        val sharedEdges: BooleanArray = BooleanArray(uv.size / 2),
    ) {
        val builtOff: Boolean get() = sharedEdges.any { it }
        // Scale 1 with no shift is the identity, whatever the anchor.
        val placed: Boolean get() = scale != 1f || shiftX != 0f || shiftY != 0f
        fun uvEdgeShared(k: Int): Boolean = sharedEdges[xyEdgeOfUv(k)]

        /** Identity while the outline is not placed. */
        fun room(p: Point): Point =
            if (!placed) p else Point(roomX(p.x), roomY(p.y), p.z)
        // For scale 2, anchor 1, shift 0.5 and x=3: 1 + 2·(3-1) + 0.5 = 5.5.
        fun roomX(x: Float): Float = if (!placed) x else scaleX + scale * (x - scaleX) + shiftX
        fun roomY(y: Float): Float = if (!placed) y else scaleY + scale * (y - scaleY) + shiftY

        /** Moves the run's midpoint into room space, keeping its length and direction. */
        fun roomRun(p1: Point, p2: Point): Pair<Point, Point> {
            if (!placed) return p1 to p2
            // Only x and y of the midpoint are mapped; each end keeps its own z.
            val mid = room(Point((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f, 0f))
            val hx = (p2.x - p1.x) / 2f
            val hy = (p2.y - p1.y) / 2f
            return Point(mid.x - hx, mid.y - hy, p1.z) to Point(mid.x + hx, mid.y + hy, p2.z)
        }
        val vertexCount: Int get() = uv.size / 2

        /** uv-order reads map through [reversed] onto the xy-order arrays. */
        fun uvVertexTapped(k: Int): Boolean =
            vertexTapped[if (reversed) vertexCount - 1 - k else k]

        val hasCorrections: Boolean get() = correctedEdges.any { it }

        // Reversed uv edge k joins xy vertices n-1-k and n-2-k, so it is xy edge n-2-k. The double
        // modulo keeps the result in 0..n-1, because Kotlin's % keeps the dividend's sign. For n=4
        // and k=3: -1 % 4 = -1, then +4 and % 4 give 3.
        fun xyEdgeOfUv(k: Int): Int =
            if (reversed) ((vertexCount - 2 - k) % vertexCount + vertexCount) % vertexCount else k
        fun uvVertexOfXy(j: Int): Int = if (reversed) vertexCount - 1 - j else j

        /** -1 where no vertex has this key. */
        fun uvVertexOfKey(key: String): Int =
            vertexKeys.indexOf(key).takeIf { it >= 0 }?.let { uvVertexOfXy(it) } ?: -1
        fun uvWallLengthM(k: Int): Float = wallLengthsM[xyEdgeOfUv(k)]
        fun uvPhoneLengthM(k: Int): Float = phoneLengthsM[xyEdgeOfUv(k)]
        fun uvEdgeCorrected(k: Int): Boolean = correctedEdges[xyEdgeOfUv(k)]
        /** Held and not corrected. */
        fun uvEdgeHeld(k: Int): Boolean {
            val j = xyEdgeOfUv(k)
            // uvPhoneReadHeld below ignores corrections; this one does not.
            return heldEdges[j] && !correctedEdges[j]
        }

        fun uvPhoneReadHeld(k: Int): Boolean = heldEdges[xyEdgeOfUv(k)]
        val anyHeld: Boolean get() =
            heldEdges.indices.any { heldEdges[it] && !correctedEdges[it] }

        /** Degrees the edge sits off the nearest multiple of 90° from [axisDeg];
         *  0 when there is no axis or the edge has no length. */
        fun uvEdgeOffAxisDeg(k: Int): Float {
            val ax = axisDeg
            if (ax.isNaN()) return 0f
            val j = xyEdgeOfUv(k)
            val n = vertexCount
            // Edge j runs from vertex j to vertex j+1, and the last edge wraps to vertex 0.
            val dx = xy[((j + 1) % n) * 2] - xy[j * 2]
            val dy = xy[((j + 1) % n) * 2 + 1] - xy[j * 2 + 1]
            // A near-zero edge has no direction to measure.
            if (abs(dx) < 1e-6f && abs(dy) < 1e-6f) return 0f
            val ang = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())) - ax
            // Distance to the nearest multiple of 90°, always 0..45. For an edge at 100° with axis
            // 0: rint(100/90)=1, so the result is 10.
            return abs(ang - Math.rint(ang / 90.0) * 90.0).toFloat()
        }
        // Edges more than 16° off the axis count as slanted.
        fun uvEdgeSlanted(k: Int): Boolean = uvEdgeOffAxisDeg(k) > 16f

        fun toU(x: Float, y: Float): Float = c * x - s * y
        fun toV(x: Float, y: Float): Float = -(s * x + c * y)
        fun toPlanX(u: Float, v: Float): Float = c * u - s * v
        fun toPlanY(u: Float, v: Float): Float = -s * u - c * v
        // Declared after the functions that use them, which is fine because they are read only at
        // call time. toPlanX/toPlanY invert toU/toV exactly, including the sign flip on v.
        private val c = cos(-theta)
        private val s = sin(-theta)
    }

    class PlacedCabinet(
        val cabinet: Cabinet,
        val number: Int,
        val edge: Int,
        val fromM: Float,
        val widthM: Float,
        val note: String?,
        val a: Point,
        val b: Point,
        val inX: Float,
        val inY: Float,
        val corrected: Boolean = false,
        val phoneWidthM: Float = widthM,
    ) {
        val tier: Tier get() = cabinet.tier
        val depthM: Float get() = cabinet.depthM
    }

    class PlacedOpening(
        val opening: Item,
        val number: Int,
        val edge: Int,
        val fromM: Float,
        val widthM: Float,
        val sillM: Float,
        val headM: Float,
        val note: String?,
        val caveat: String? = null,
        val corrected: Boolean = false,
        val phoneWidthM: Float = widthM,
        val firstAtFrom: Boolean = true,
        val style: DoorStyle? = null,
        val styleSet: Boolean = false,
    ) {
        /** True where no style is set. */
        val hingeAtFrom: Boolean get() = style?.let { it.hingeSecond != firstAtFrom } ?: true
        fun styled(style: DoorStyle?, set: Boolean) =
            PlacedOpening(opening, number, edge, fromM, widthM, sillM, headM, note, caveat, corrected, phoneWidthM, firstAtFrom, style, set)
    }

    private class Reading(
        val candidate: Candidate,
        val frame: Frame,
        val through: Point,
        val askedM: Float,
        val corner: Int, val missM: Float,
        val near: Int, val nearM: Float,
        val item: ItemHit?, val itemM: Float,
        val onItem: Boolean,
        val couldTake: Boolean,
        val nearNamed: Boolean,
        val itemNamed: Boolean,
    ) {
        val landedM: Float get() = minOf(nearM, itemM)
        /**
         * On a tie the near corner wins, because the comparison is strict.
         */
        val landedOnItem: Boolean get() = item != null && itemM < nearM
    }

    /** One refind's outcome: the fitted frame and its worst miss, or the refusal. */
    class Refind(
        val pairs: List<CheckPair>,
        val epochs: List<Int>, val ok: Boolean, val frame: Frame?, val worstM: Float,
        val refusal: RefindRefusal?, val early: Boolean,
    )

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

    /** What there is to draw, with the outline laid at [theta] (NaN: along its first wall). */
    fun snapshot(theta: Float): Snapshot {
        val o = outline(theta)
        val chain = resolve(elements, false).vertices
        val shifted = insideReadTapIds()
        return Snapshot(
            corners.map { it.point }, items, walls, pending?.point, pendingLabel, o,
            if (o == null) outlineError() else null, dims(), openingsOnEdges(o),
            FloatArray(chain.size * 2) { if (it % 2 == 0) chain[it / 2].x else chain[it / 2].y },
            BooleanArray(chain.size) { chain[it].tapped },
            frames.frameTheta, frames.frameTx, frames.frameTy,
            BooleanArray(corners.size) { corners[it].id in shifted },
            wallEnds.map { w ->
                val cap = chain.firstOrNull { it.key == "${w.tap.id}q" }
                WallEndPoints(w.p, cap?.let { Point(it.x, it.y, 0f) } ?: w.p, w.tap.id.toString())
            },
            stairsOnOutline(), pendingStairs.map { it.point }, cabinets, cabinetsOnEdges(), hasCorrections,
            corners.map { it.id.toString() },
            BooleanArray(maxOf(chain.size - 1, 0)) { heldBetween(chain[it], chain[it + 1]) },
            closets.toSet(), if (o != null) wetOnEdges(o) else emptyList(), floorCells.toSet(), ceilingCells.toSet(),
        )
    }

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

    enum class Tier(val json: String, val depthM: Float) {
        BASE("base", 0.61f),
        WALL("wall", 0.305f),
        FULL("full", 0.61f),
        TUB("tub", 0.76f),
        SHOWER("shower", 0.91f),
        FRIDGE("fridge", 0.76f),
        RANGE("range", 0.66f);

        /**
         * Only the label changes: WALL shows as "upper" but is still written as "wall".
         */
        val display: String get() = when (this) {
            WALL -> "upper"
            else -> json
        }

        val word: String get() = when (this) {
            TUB -> "Tub"
            SHOWER -> "Shower"
            FRIDGE -> "Fridge"
            RANGE -> "Range"
            else -> "Cabinet"
        }

        /**
         * Must stay in step with the loops in next() and with word, which calls every non-fixture
         * "Cabinet".
         */
        val isFixture: Boolean get() = this == TUB || this == SHOWER || this == FRIDGE || this == RANGE

        /** Cycles cabinets among cabinets and fixtures among fixtures. */
        fun next(): Tier = when (this) {
            WALL -> FULL
            TUB -> SHOWER
            SHOWER -> FRIDGE
            FRIDGE -> RANGE
            RANGE -> TUB
            BASE -> WALL
            FULL -> BASE
        }
    }

    internal class Vertex(
        val x: Float,
        val y: Float,
        val tapped: Boolean,
        val cap: Boolean = false,
        val key: String = "",
        val taps: List<Tap> = emptyList()
    )

    /**
     * Inner class, so it keeps a reference to its TapSketch and needs an instance to be built.
     */
    inner class WetLine(val first: Tap, val second: Tap) {
        val p1: Point get() = first.point
        val p2: Point get() = second.point

        var heightTypedM: Float? = null
        var reading: Float? = null   // meter value of the last measurement, if any
        var material: Moisture.Material = Moisture.Material.DRYWALL

        /** The typed height when set, else the tap level. */
        val heightM: Float get() = heightTypedM ?: heightReadM

        /** Tap level: meters above the floor, the higher of the two ends. */
        val heightReadM: Float get() {
            val a = first.aboveFloorM; val b = second.aboveFloorM
            // maxOf returns NaN if either side is NaN, so an end with no floor level is skipped
            // and the other end is used. When both ends are NaN, the result is NaN.
            return when { a.isNaN() -> b; b.isNaN() -> a; else -> maxOf(a, b) }
        }
    }

    class WitnessReport(
        val epochs: List<EpochWitness>,
        val changed: Boolean,
        val bridgeEpoch: Int = -1,
        val registeredEpochs: List<Int> = emptyList(),
        val placedEpochs: List<Int> = emptyList(),
        val reseatedEpochs: List<Int> = emptyList(),
        val reseatSeed: Frame? = null,
        val sightedEpochs: List<Int> = emptyList(),
        val undecidedEpochs: List<Int> = emptyList(),
        val splitEpochs: List<Int> = emptyList(),
        val doubtSinceNs: Long = 0L
    ) {
        /**
         * True once at least one epoch is listed.
         */
        val registered: Boolean get() = registeredEpochs.isNotEmpty()
        val placed: Boolean get() = placedEpochs.isNotEmpty()
        val reseated: Boolean get() = reseatedEpochs.isNotEmpty()
        val split: Boolean get() = splitEpochs.isNotEmpty()

        fun lines(): List<String> = epochs.map { it.line() }
        override fun toString(): String = "bridge $bridgeEpoch; " + lines().joinToString("; ") +
                (if (registered) "; registered $registeredEpochs" else "") +
                (if (placed) "; placed $placedEpochs" else "") +
                (if (undecidedEpochs.isNotEmpty()) "; undecided $undecidedEpochs" else "") +
                (if (split) "; split $splitEpochs" else "")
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
         * The cross product equals na·nb·sin(angle), so comparing against na·nb·sin 10° (about
         * 0.174) is a test on the angle alone, whatever the segment lengths.
         */
        private val SIN_PARALLEL = Math.sin(Math.toRadians(PARALLEL_DEG.toDouble())).toFloat()
        // Minimum signed turn (as a sine) at a corner for an inside read to be offered.
        private val SIN_INSIDE_READ_MIN_TURN = Math.sin(Math.toRadians(INSIDE_READ_MIN_TURN_DEG.toDouble())).toFloat()

        /** Distance between two points in plan, height left out. */
        fun planDistance(a: Point, b: Point): Float = hypot(b.x - a.x, b.y - a.y)

        /** A length in metres with its feet and inches: 2.40 m (7'10"). */
        fun metres(m: Float): String = String.format(Locale.US, "%.2f m (%s)", m, feetInches(m))

        /** A length in feet and whole inches: 7'10". */
        fun feetInches(m: Float): String {
            val inches = Math.round(m / 0.0254f)
            return "${inches / 12}'${inches % 12}\""
        }

        /** An angle in radians brought into (-π, π]. */
        fun normaliseAngle(a: Float): Float {
            var r = a % (2 * Math.PI.toFloat())
            if (r > Math.PI) r -= 2 * Math.PI.toFloat()
            if (r <= -Math.PI) r += 2 * Math.PI.toFloat()
            return r
        }
    }
}
