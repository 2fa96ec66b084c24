/*
 * Builds the capture JSON from two rooms tapped into one TapCapture and checks that an island
 * tapped in the second room gets u and v in that room's own outline frame, as
 * outline(capture.theta) gives it. The two cabinet taps at (7, 2) and (8.5, 2) meet in the middle
 * at (7.75, 2), and that point through toU and toV gives the expected values within 0.1.
 */
package com.solnovo.arcapture

import com.solnovo.arcapture.TapSketch.Label
import com.solnovo.arcapture.TapSketch.Point
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The capture file Scrivn reads, built from rooms tapped through TapCapture. */
class TapSketchJsonTest {
    private val capture = TapCapture()

    private fun tap(label: Label, x: Float, y: Float) =
        capture.tap(label, Point(x, y, 1.2f), 2.5f, false, 0f, floorZ = 0f)

    @Test
    fun anIslandIsLaidInTheSameFrameAsItsRoomsCorners() {
        for ((x, y) in listOf(0f to 0f, 4f to 0f, 4f to 3f, 0f to 3f, 0.1f to 0.05f)) tap(Label.CORNER, x, y)
        capture.nextRoom()
        // The second room's first wall runs along y, across the capture's frame.
        for ((x, y) in listOf(5f to 0f, 5f to 4f, 10f to 4f, 10f to 0f, 5.05f to 0.1f)) tap(Label.CORNER, x, y)
        tap(Label.CABINET, 7f, 2f); tap(Label.CABINET, 8.5f, 2f)
        val room = JSONObject(TapSketchJson.build(capture)!!).getJSONArray("rooms").getJSONObject(1)
        val island = room.getJSONArray("islands").getJSONObject(0)
        val o = capture.room(1).outline(capture.theta)!!
        assertEquals(o.toU(7.75f, 2f).toDouble(), island.getDouble("u"), 0.1)
        assertEquals(o.toV(7.75f, 2f).toDouble(), island.getDouble("v"), 0.1)
    }
}
