package com.solnovo.arcapture

import android.Manifest
import android.content.pm.PackageManager
import android.widget.TextView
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

    private fun started() = Robolectric.buildActivity(MainActivity::class.java).also {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        it.setup()
        it.get().renderer.onSurfaceCreated(null, null)
        it.get().renderer.onSurfaceChanged(null, 1080, 1920)
    }

    @Test
    fun startsTheSessionWithTheActivityAndAsksAgainWhenTheCameraIsRefused() {
        val controller = started()
        val activity = controller.get()
        activity.renderer.onDrawFrame(null)
        assertEquals(activity.getString(R.string.line_idle), activity.findViewById<TextView>(R.id.status).text)
        controller.pause()
        assertThrows(SessionPausedException::class.java) { activity.renderer.onDrawFrame(null) }

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val refused = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        refused.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(refused.getString(R.string.camera_needed_title), dialog.title)
    }

    @Test
    fun startSketchOnlyStartsACaptureAndStopEndsIt() {
        val activity = started().get()
        activity.findViewById<TextView>(R.id.start_button).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertTrue(activity.state.capturing)
        assertNotNull(activity.captureId)
        activity.findViewById<TextView>(R.id.stop_button).performClick()
        assertFalse(activity.state.capturing)
        assertEquals(activity.getString(R.string.line_stopped), activity.findViewById<TextView>(R.id.status).text)
    }
}
