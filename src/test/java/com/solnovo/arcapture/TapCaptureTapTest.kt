/*
 * Taps rooms, doors and stairs into one TapCapture per test and reads each returned line through
 * Copy.line, as the screen shows it. undo, nextRoom and previousRoom are checked against corner
 * counts, the closed flag and room counts. Feet and inches in the expected lines follow from the
 * metres tapped.
 */
package com.solnovo.arcapture

import com.solnovo.arcapture.TapSketch.Label
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Chip taps as MainActivity makes them, through TapCapture.tap and undo, read as Copy shows them. */
class TapCaptureTapTest {

    private val capture = TapCapture()

    private fun tap(label: Label, x: Float, y: Float, z: Float = 1.2f): String =
        capture.tap(label, TapSketch.Point(x, y, z), 2.5f, false, 0f, floorZ = 0f)!!

    /** A 4 m x 3 m room: four corners, then corner 1 again. */
    private fun room(): String {
        for ((x, y) in listOf(0f to 0f, 4f to 0f, 4f to 3f, 0f to 3f)) tap(Label.CORNER, x, y)
        // The fifth tap, 0.1 m and 0.05 m off corner 1, closes the room rather than adding a fifth
        // corner, and its close line is returned.
        return tap(Label.CORNER, 0.1f, 0.05f)
    }

    @Test
    fun fourCornersCloseARoomAndReportItsSize() {
        tap(Label.CORNER, 0f, 0f)
        // 4 m is 13.12 ft, and 0.12 ft is about 1.5 in, so it reads 13'1"; 3 m is 9.84 ft, or
        // 9'10".
        assertEquals("Corner 2 · wall 1: 13'1\"", Copy.line(tap(Label.CORNER, 4f, 0f)))
        tap(Label.CORNER, 4f, 3f); tap(Label.CORNER, 0f, 3f)
        val line = Copy.line(tap(Label.CORNER, 0.1f, 0.05f))
        assertTrue(line, line.startsWith("Room closed · 13'1\" × 9'10\" · 4 corners"))
        assertTrue(capture.current.closed)
        assertEquals("Room 1 · 13'1\" x 9'10\"", capture.summary())
    }

    @Test
    fun undoTakesBackTheLastCorner() {
        room()
        // The first undo takes back the closing tap and reopens the room; the second removes
        // corner 4, leaving three.
        assertEquals("Removed corner 5. The room is open again.", capture.undo())
        assertFalse(capture.current.closed)
        assertEquals("Corner 4 · removed", Copy.line(capture.undo()!!))
        assertEquals(3, capture.current.cornerCount)
    }

    @Test
    fun aDoorsTwoJambTapsPlaceItOnItsWall() {
        room()
        // The 1.2 m tap, 0.2 m from the first jamb, only prompts for the other jamb; the 1.9 m tap
        // makes a 0.9 m door, 2.95 ft, shown as 2'11".
        assertEquals("Door 1 · now the other jamb", Copy.line(tap(Label.DOOR, 1f, 0f)))
        assertEquals("Aim at the other jamb", Copy.line(tap(Label.DOOR, 1.2f, 0f)))
        assertEquals("Door 1 · 2'11\"", Copy.line(tap(Label.DOOR, 1.9f, 0f)))
        val placed = capture.current.openingsOnEdges().single()
        assertTrue(placed.edge >= 0)
        assertEquals(0.9f, placed.widthM, 0.02f)
    }

    @Test
    fun stairsTakeFourTaps() {
        room()
        // The first two taps are at 0.2 m, the last two at 2.6 m; the set stairs are 1 m wide
        // (3'3") with a 1.5 m run (4'11").
        val lines = listOf(1f to 1f, 2f to 1f, 2f to 2.5f, 1f to 2.5f).mapIndexed { i, (x, y) ->
            tap(Label.STAIRS, x, y, z = if (i < 2) 0.2f else 2.6f)
        }
        assertEquals(listOf("Stairs · now its other end", "Stairs · now the far riser, same side",
            "Stairs · now its other end, back across"), lines.take(3).map(Copy::line))
        assertTrue(lines[3], lines[3].startsWith("Stairs set: 3'3\" wide, 4'11\" run, up from where you started."))
        assertEquals(1, capture.current.stairs.size)
    }

    @Test
    fun refusedTapsGiveLinesTipsCounts() {
        room()
        val watcher = Tips.Watcher()
        // The same refused corner inside the closed room is tapped three times; only the third
        // refusal gives the watcher's CLOSED_ROOM tip.
        val tips = (1..3).map { watcher.refused(tap(Label.CORNER, 2f, 1.5f))?.kind }
        assertEquals(listOf(null, null, Tips.Kind.CLOSED_ROOM), tips)
        // A jamb read through the gap, beyond every wall, is refused until tapped again there.
        assertEquals(Tips.Kind.THROUGH_OPENING, Tips.kindOf(tap(Label.DOOR, 2f, -1.5f)))
        assertEquals("Door 1 · now the other jamb", Copy.line(tap(Label.DOOR, 2f, -1.5f)))
    }

    @Test
    fun nextRoomIsRefusedWhileAnEarlierRoomIsOpenAgain() {
        room()
        capture.nextRoom()
        // A second 4 x 3 m room from x = 5, closed by its fifth tap.
        for ((x, y) in listOf(5f to 0f, 9f to 0f, 9f to 3f, 5f to 3f, 5.1f to 0.05f)) tap(Label.CORNER, x, y)
        capture.previousRoom()
        // Back to two corners: no outline, so room 1 is open again.
        repeat(3) { capture.undo() }
        // nextRoom must refuse while room 1 is open, so the count stays at the two rooms already
        // made.
        val line = capture.nextRoom()
        assertTrue(line, line.startsWith("Close this room first"))
        assertEquals(2, capture.roomCount)
    }
}
