package com.solnovo.arcapture

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import scrivn.ScrivnServer

/** The walkthrough's end, the claim's room names and a door put on a wall in Review, on the default small screen. */
@RunWith(RobolectricTestRunner::class)
class MainActivityPlanTest {

    private lateinit var activity: MainActivity

    @Before
    fun startWithTheBoxInView() {
        activity = boxStarted()
    }

    /** Start, the box room's corners tapped and the room named [name], Stop, and Send into the claim listed [claim] (0: a new one). */
    private fun sendRoom(claim: Int, name: String? = null) {
        // The order matters: Start, tap the box's corners, name the room, Stop, then Send, which
        // opens the claim picker.
        activity.start()
        activity.tapTheBox()
        activity.capture.current.name = name
        activity.click(R.id.stop_button)
        activity.click(R.id.send_button)
        shadowOf(activity.dialog(R.string.send_pick_title)).clickOnItem(claim)
    }

    @Test
    fun openingThePlanCompletesTheWalkthrough() {
        // Accepting the offer posts work, so the looper is idled before Start so that the
        // walkthrough is running when the taps begin.
        activity.dialog(R.string.walk_offer_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.start()
        activity.tapTheBox()
        // Once the box's corners are tapped, the walkthrough has moved on to its DOOR step.
        assertEquals(Walkthrough.counter(Walkthrough.Step.DOOR), activity.text(R.id.walk_counter))
        activity.click(R.id.mini_map)
        // Opening the mini map ends the walkthrough, and its strip is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.walk_strip).visibility)
    }

    @Test
    fun afterAClaimPickTheRoomNameDialogOffersItsRoomsAndOnePickedNamesTheRoom() {
        val server = ScrivnServer()
        // The server runs locally for the length of this test and is stopped at the end.
        val origin = server.startForDebugBuild()
        server.signUp("ada@example.com", "difference engine", "Ada Lovelace")
        // Pairing happens by scanning a URL that carries the account's pairing code.
        activity.pairByScan("$origin/pair?code=" + server.pairingCode("ada@example.com"))
        sendRoom(0, "Kitchen")
        // The first room goes into a new claim as Kitchen, and the level dialog is accepted.
        activity.dialog(R.string.send_level_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        activity.dialog(R.string.send_done_title)
        // Item 1 is the claim made by the send above; this room is sent unnamed, and its level
        // dialog is declined.
        sendRoom(1)
        activity.dialog(R.string.send_level_title).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        activity.click(R.id.mini_map)
        activity.click(R.id.review_name)
        val names = shadowOf(activity.dialog(R.string.review_name_title))
        // The claim's rooms are offered as names, with Kitchen listed first.
        assertEquals("Kitchen", names.items[0])
        names.clickOnItem(0)
        assertEquals("Kitchen", activity.capture.current.name)
        server.stop()
    }

    @Test
    fun aDoorPutOnAWallFromReviewLandsOnThatWallAtThatPlace() {
        activity.start()
        activity.tapTheBox()
        // Touches wall 1 at 1.2 m along its length.
        activity.touchWall(1, 1.2f)
        (shadowOf(latestDialog()).view as ViewGroup).getChildAt(2).performClick()
        shadowOf(latestDialog()).clickOnItem(0)
        val door = activity.capture.captureSnapshot().currentRoom.placed.single()
        assertEquals(TapSketch.Label.DOOR to 1, door.opening.label to door.edge)
        // fromM plus half the width is the door's centre, which should sit where the wall was
        // touched.
        assertEquals(1.2f, door.fromM + door.widthM / 2, 0.05f)
    }
}
