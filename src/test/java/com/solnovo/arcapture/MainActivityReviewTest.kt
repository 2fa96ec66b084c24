/*
 * Runs Review and moisture flows through MainActivity on the tapped box room. A wall is taped to a
 * typed length, once with a refused entry and once with a valid one. A door's style is set through
 * the door dialog. Then a wet line, a fully painted floor and the setup dialog lead to a drying
 * plan. Dialog fields are reached by their child position in the dialog's view, so the asserts
 * depend on that layout order. The snapshot is taken again after each step, so every assert sees
 * the state that step left.
 */
package com.solnovo.arcapture

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Review and moisture through MainActivity, on the stand-in's 4 m x 3 m box room with its corners tapped. */
@RunWith(RobolectricTestRunner::class)
class MainActivityReviewTest {

    private lateinit var activity: MainActivity

    @Before
    fun tapTheBox() {
        activity = boxTapped()
    }

    /**
     * Presses the positive button and then idles the main looper, so that work posted by the click
     * has run before the asserts.
     */
    private fun ok(d: AlertDialog) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun previewLine() = activity.text(R.id.preview_line)
    /**
     * Takes a new snapshot on every call rather than holding on to an old one.
     */
    private fun room() = activity.capture.captureSnapshot().currentRoom

    @Test
    fun tapingAWallToATypedLengthScalesTheRoomAndABadEntryIsRefused() {
        val o = room().outline!!
        val wall = o.uvWallLengthM(0)
        val area = room().dims!!.let { it.widthM * it.depthM }
        // Touching wall 0 at its midpoint opens the tape dialog, and its first child is the length
        // field.
        activity.touchWall(0, wall / 2)
        var dialog = latestDialog()
        ((shadowOf(dialog).view as ViewGroup).getChildAt(0) as EditText).setText("twelve")
        ok(dialog)
        // Non-numeric text is refused, and the first line of the preview echoes the entry back.
        assertEquals(activity.getString(R.string.tape_bad, "twelve"), previewLine().lines().first())

        activity.touchWall(0, wall / 2)
        dialog = latestDialog()
        val box = shadowOf(dialog).view as ViewGroup
        // The typed length is 1.1 × the wall's length, converted to feet by dividing by
        // FeetInches.FEET_TO_M; US locale keeps the decimal point a dot.
        val typed = wall * 1.1f / FeetInches.FEET_TO_M
        (box.getChildAt(0) as EditText).setText(String.format(java.util.Locale.US, "%.3f", typed))
        (box.getChildAt(1) as CheckBox).isChecked = true
        ok(dialog)
        assertEquals(wall * 1.1f, room().outline!!.uvWallLengthM(0), 0.01f)
        // Both sides grow by 1.1, so the area grows by 1.1 × 1.1 = 1.21.
        assertEquals(area * 1.21f, room().dims!!.let { it.widthM * it.depthM }, 0.1f)
    }

    @Test
    fun aDoorStyleSetInTheDoorDialogReachesTheSnapshot() {
        activity.click(R.id.chip_door)
        activity.tapAt(-0.5f, 0f, -1.5f)
        activity.tapAt(0.4f, 0f, -1.5f)
        val door = room().placed.single()
        // The two jamb taps are 0.9 m apart on the north wall, and touching the door's centre
        // opens its style list.
        activity.touchWall(door.edge, door.fromM + door.widthM / 2)
        // Picking by ordinal assumes the list shows DoorType in enum order.
        shadowOf(latestDialog()).clickOnItem(TapSketch.DoorType.POCKET.ordinal)
        assertEquals(TapSketch.DoorType.POCKET, room().placed.single().style!!.type)
    }

    @Test
    fun aWetLineAPaintedFloorAndSetupGiveADryingPlanWithEquipment() {
        activity.click(R.id.chip_wet)
        activity.tapAt(-2f, -0.4f, -0.5f)
        activity.tapAt(-2f, -0.4f, 0.8f)
        var dialog = latestDialog()
        assertEquals(activity.getString(R.string.wet_title, 1), shadowOf(dialog).title)
        var box = shadowOf(dialog).view as ViewGroup
        (box.getChildAt(0) as Spinner).setSelection(Moisture.Material.WOOD_FRAMING.ordinal)
        (box.getChildAt(2) as EditText).setText("4'")
        ok(dialog)
        val line = activity.capture.current.wetLines.single()
        assertEquals(Moisture.Material.WOOD_FRAMING, line.material)
        // "4'" is read as feet: 4 ft is 1.219 m.
        assertEquals(1.219f, line.heightM, 0.01f)

        activity.click(R.id.chip_moisture)
        activity.click(R.id.chip_wet_floor)
        shadowOf(Looper.getMainLooper()).idle()
        activity.click(R.id.preview_paint_all)
        activity.click(R.id.preview_paint_done)
        // Paint-all followed by done fills the floor, which gives more than 400 cells.
        assertTrue(room().floorCells.size > 400)

        activity.click(R.id.chip_wet_setup)
        dialog = latestDialog()
        // The setup dialog's fields sit inside a ScrollView, so they are reached one level down.
        box = (shadowOf(dialog).view as ScrollView).getChildAt(0) as ViewGroup
        (box.getChildAt(6) as Spinner).setSelection(2)
        (box.getChildAt(8) as Spinner).setSelection(DryingPlan.DehumidifierType.DESICCANT.ordinal)
        ok(dialog)
        // Index 2 in the spinner at child 6 gives water class 3.
        assertEquals(3, activity.capture.job.waterClass)
        assertTrue(activity.previewPlan.equipment!!.movers.isNotEmpty())
        // The last preview line names the equipment count, the desiccant dehumidifier and Class 3.
        assertTrue(previewLine(), previewLine().lines().last().matches(Regex("Drying: \\d+ air movers? · \\d+ desiccant .*Class 3.*")))
    }
}
