package com.solnovo.arcapture

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

class TapSketch {

    private val frames = FrameSet()
    private val wallFixes = LinkedHashMap<String, Float>()
    private val widthFixes = LinkedHashMap<Int, Float>()
    private val scaleWalls = LinkedHashMap<String, Float>()

    class Point(val x: Float, val y: Float, val z: Float)

    private class Resolved(
        val vertices: List<Vertex>,
        val error: String?,
        val errorAt: Int,
        val wrapError: String?,
        val closedByWrap: Boolean
    )

    class TappedCorner(val number: Int, val point: Point)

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
        if (abs(off) > 0.25f) {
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
        corners.mapIndexed { index, tap -> TappedCorner(index + 1, tap.point) }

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
}
