package com.solnovo.arcapture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SketchPlanTest {

    // A 4 m x 3 m room, u across and v down the page, with at most one door on the top wall.
    private fun room(door: TapSketch.DoorStyle?, island: List<TapSketch.PlacedCabinet> = emptyList()): TapCapture.CaptureSnapshot {
        val uv = floatArrayOf(0f, 0f, 4f, 0f, 4f, 3f, 0f, 3f)
        val xy = floatArrayOf(0f, 0f, 4f, 0f, 4f, -3f, 0f, -3f)
        val outline = TapSketch.Outline(uv, xy, floatArrayOf(4f, 3f, 4f, 3f), false, BooleanArray(4) { true })
        val sketch = TapSketch()
        fun tap() = sketch.Tap(TapSketch.Label.DOOR, true, TapSketch.Point(0f, 0f, 0f), 0, 1f, false, 0f)
        val placed = if (door == null) emptyList() else listOf(TapSketch.PlacedOpening(
            sketch.Item(TapSketch.Label.DOOR, tap(), tap()), 1, 0, 1f, 0.9f, 0f, 2f, null, style = door))
        val t = TapSketch.Snapshot(emptyList(), emptyList(), emptyList(), null, null, outline, null, null, placed, placedCabinets = island)
        return TapCapture.CaptureSnapshot(listOf(t), listOf("Kitchen"), 0, 0f)
    }

    // Drawn at 100 px/m in 600 x 500 px: the room's inside runs from (100, 100) to (500, 400).
    private fun print(snap: TapCapture.CaptureSnapshot): Bitmap {
        val bmp = Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888)
        SketchPlan(false, 2f, false).drawPrint(Canvas(bmp), snap, 600f, 500f, 100f)
        return bmp
    }

    private fun Bitmap.inked(x: Int, y: Int): Boolean =
        (x - 1..x + 1).any { i -> (y - 1..y + 1).any { j -> Color.alpha(getPixel(i, j)) > 100 } }

    @Test
    fun anIslandIsDrawnOnTheSideItsBackLies() {
        val sketch = TapSketch()
        fun tap(x: Float, y: Float) = sketch.Tap(TapSketch.Label.CABINET, true, TapSketch.Point(x, y, 0f), 0, 1f, false, 0f)
        // A run across the middle of the room, its back tapped 0.5 m up the page (plan y is -v).
        val cab = TapSketch.Cabinet(tap(1.5f, -1.5f), tap(2.5f, -1.5f), TapSketch.Tier.BASE).apply { backTap = tap(2f, -1f) }
        val placed = TapSketch.PlacedCabinet(cab, 1, -1, 0f, 1f, null, cab.p1, cab.p2, 0f, 0f)
        val bmp = print(room(null, listOf(placed)))
        assertTrue(bmp.inked(300, 225)); assertFalse(bmp.inked(300, 275))
    }

    @Test
    fun printExtentIsTheRoomWithItsWalls() {
        val ext = SketchPlan(false, 1f, false).printExtentM(room(null))
        assertArrayEquals(floatArrayOf(4f + 2 * 0.1016f, 3f + 2 * 0.1016f), ext, 1e-3f)
    }

    @Test
    fun wallsStandFourInchesOutsideTheRoomAtTheScale() {
        val bmp = print(room(null))
        // 4 in at 100 px/m is 10 px, outside the inside line.
        for ((x, y) in listOf(95 to 150, 505 to 150, 200 to 95, 200 to 405, 245 to 95)) assertTrue("$x,$y", bmp.inked(x, y))
        for ((x, y) in listOf(85 to 150, 106 to 150, 515 to 150, 200 to 85, 200 to 106, 200 to 415)) assertFalse("$x,$y", bmp.inked(x, y))
    }

    @Test
    fun aDoorOpensItsWallAndSwingsIntoTheRoom() {
        val bmp = print(room(TapSketch.DoorStyle(type = TapSketch.DoorType.SWING, double = false, hingeSecond = false, opensOut = false)))
        // Wall either side of the door, a gap across it.
        assertTrue(bmp.inked(150, 95)); assertTrue(bmp.inked(350, 95))
        assertFalse(bmp.inked(245, 95))
        // The leaf stands 0.9 m into the room from its hinge at (200, 100), its arc swings to the far jamb.
        assertTrue(bmp.inked(200, 150)); assertTrue(bmp.inked(264, 164))
        assertFalse(print(room(null)).inked(264, 164))
    }
}
