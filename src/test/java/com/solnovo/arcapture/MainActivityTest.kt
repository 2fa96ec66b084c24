/*
 * Drives MainActivity under Robolectric through the session's run and pause, a refused camera,
 * starting and stopping a capture, and the fit, reticle and coaching for a box room turned round
 * by StandIn. Each test takes its activity from started() or boxStarted(), then calls the
 * renderer, clicks buttons or changes StandIn directly. The asserts read the activity's state
 * fields, status line and views afterwards.
 */
package com.solnovo.arcapture

import android.Manifest
import android.content.pm.PackageManager
import android.widget.ImageView
import android.widget.TextView
import com.google.ar.core.StandIn
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.SessionPausedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsTheSessionWithTheActivityAndAsksAgainWhenTheCameraIsRefused() {
        val controller = started()
        val activity = controller.get()
        activity.renderer.onDrawFrame(null)
        // No account is paired: once the store has answered, the idle line says so.
        waitFor { activity.status().takeIf { it == activity.getString(R.string.line_idle_unpaired) } }
        // After pause() the next frame draw must raise SessionPausedException, so the earlier
        // onDrawFrame(null) shows the renderer draws only while the session runs.
        controller.pause()
        assertThrows(SessionPausedException::class.java) { activity.renderer.onDrawFrame(null) }

        // Denying CAMERA on the application shadow comes after the first activity is set up, so
        // the refusal is tried on a freshly built activity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val refused = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Request code 1 and a single DENIED result are handed in directly; the activity must
        // answer with an alert titled camera_needed_title, read back as the latest alert dialog.
        refused.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(refused.getString(R.string.camera_needed_title), dialog.title)
    }

    @Test
    fun startSketchOnlyStartsACaptureAndStopEndsIt() {
        val activity = started().get()
        // start() alone must set state.capturing and a captureId; stopping goes through the stop
        // button's click, and must clear capturing and show line_stopped.
        activity.start()
        assertTrue(activity.state.capturing)
        assertNotNull(activity.captureId)
        activity.click(R.id.stop_button)
        assertFalse(activity.state.capturing)
        assertEquals(activity.getString(R.string.line_stopped), activity.status())
    }

    @Test
    fun aBoxRoomScannedRoundIsFittedWithAGreenReticleAndCoachedAndATrackingDropTurnsItRed() {
        val activity = boxStarted()
        activity.start()
        // 72 turnRound steps sweep the room; dimU and dimV are sorted so a 3 by 4 m fit passes
        // within 0.1 m whichever axis is which.
        activity.turnRound(72)
        // The mini map's snapshot sits in the private field snap, read here by reflection.
        val snap = MiniMapView::class.java.getDeclaredField("snap").apply { isAccessible = true }
            .get(activity.findViewById(R.id.mini_map)) as OccupancyMap.Snapshot
        val dims = listOf(snap.model!!.dimU, snap.model!!.dimV).sorted()
        assertEquals(3f, dims[0], 0.1f)
        assertEquals(4f, dims[1], 0.1f)
        val reticle = activity.findViewById<ImageView>(R.id.reticle)
        assertEquals(activity.getColor(R.color.ring_green), reticle.imageTintList!!.defaultColor)
        // The stand-in's camera image is plain grey: the coach says so.
        val prompt = activity.findViewById<TextView>(R.id.tap_prompt)
        assertEquals(Coach.PLAIN_PROMPT, prompt.text)

        // With tracking PAUSED for two steps, the reticle must turn ring_red, its hint must read
        // reticle_red and the prompt must clear; TRACKING is set back before the asserts.
        StandIn.trackingState = TrackingState.PAUSED
        activity.turnRound(2)
        StandIn.trackingState = TrackingState.TRACKING
        assertEquals(activity.getColor(R.color.ring_red), reticle.imageTintList!!.defaultColor)
        assertEquals(activity.getString(R.string.reticle_red), activity.findViewById<TextView>(R.id.reticle_hint).text)
        assertEquals("", prompt.text.toString())
    }
}
