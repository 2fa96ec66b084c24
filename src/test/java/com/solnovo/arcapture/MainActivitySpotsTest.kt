package com.solnovo.arcapture

import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.TextureView
import android.view.View
import com.google.ar.core.Pose
import com.google.ar.core.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import java.io.File
import kotlin.math.sqrt

/** Spot photos, the wide spin, the photo walk, through MainActivity on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainActivitySpotsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))
    /**
     * A single sensor instance per test, which aim names on every event it sends.
     */
    private val sensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR)
    /**
     * Raised by about 33 ms on each aim, so the sensor's timestamps keep increasing.
     */
    private var sensorNs = 1_000_000_000_000L
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Registered before the activity is built.
        sensors.addSensor(sensor)
        activity = boxStarted()
    }

    /**
     * Points the phone along [headingDeg] and [pitchDeg] (SpotPose's angles) for ARCore and for the
     * rotation sensor alike, and gives the sensor a reading 33 ms after the last.
     */
    private fun aim(headingDeg: Float, pitchDeg: Float) {
        val f = SpotTargets.direction(headingDeg, pitchDeg)
        // The right vector is the horizontal vector at right angles to f, which is (-f.z, 0, f.x)
        // normalised; looking north along (0, 0, -1), it is (1, 0, 0).
        val r = floatArrayOf(-f[2], 0f, f[0]).let { v -> val n = sqrt(v[0] * v[0] + v[2] * v[2]); floatArrayOf(v[0] / n, 0f, v[2] / n) }
        // up = right × forward; for f = (0, 0, -1) and r = (1, 0, 0), this gives (0, 1, 0).
        val u = floatArrayOf(r[1] * f[2] - r[2] * f[1], r[2] * f[0] - r[0] * f[2], r[0] * f[1] - r[1] * f[0])
        // The phone's axes in the world as columns: right, up, and back (it looks out of -z).
        val device = floatArrayOf(r[0], u[0], -f[0], r[1], u[1], -f[1], r[2], u[2], -f[2])
        // The stand-in's camera pose is its display-oriented pose turned a quarter left.
        val q = SpotPose.matrixToQuat(SpotPose.mul(device, SpotPose.deviceToCamera(270)))
        // The camera stays at the origin, and only its turn changes.
        StandIn.cameraPose = Pose(floatArrayOf(0f, 0f, 0f), q)
        sensorNs += 33_333_333L
        // The sensor's reading is the same device turn, expressed through SpotPose.M's transpose.
        val s = SpotPose.matrixToQuat(SpotPose.mul(SpotPose.transpose(SpotPose.M), device))
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(sensorNs)
            .setValues(floatArrayOf(s[0], s[1], s[2], s[3])).build())
    }

    /** [frames] camera frames with the phone held along the given angles. */
    private fun hold(headingDeg: Float, pitchDeg: Float, frames: Int) = repeat(frames) {
        aim(headingDeg, pitchDeg)
        activity.renderer.onDrawFrame(null)
    }

    @Test
    fun aSpotTurnedRoundItsDotsKeepsItsPhotosAndEnds() {
        activity.start()
        // Fifteen level frames facing heading 0 come before the spot chip is tapped.
        hold(0f, 0f, 15)
        activity.click(R.id.chip_spot)
        hold(0f, 0f, 3)
        // The dots are laid out for heading 0, the way the phone faces when the spot starts.
        val dots = SpotTargets(0f).targets
        for ((i, t) in dots.withIndex()) {
            // Each grab waits for one of FrameGrabber's two buffers, which the JPEG writer hands back.
            repeat(200) { if (activity.spots.count(1) == i) { hold(t.headingDeg, t.pitchDeg, 1); Thread.sleep(2) } }
        }
        ShadowLooper.idleMainLooper()
        // The done line reports the number of dots.
        assertEquals(activity.getString(R.string.line_spot_done, dots.size), activity.status())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.spot_dots).visibility)
        assertTrue(activity.awaitPhotos())
        // Every photo belongs to spot 1.
        assertEquals(List(dots.size) { 1 }, activity.shots().map { it.spot })
    }

    @Test
    fun aWideSpinWithItsSlotsTakenKeepsItsStillsAndResumesTheSession() {
        // Robolectric's camera2 opens the camera and configures the session, but never completes a capture:
        // the stills the plan asks for are handed to the spin's listener here.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // A back-facing camera "0" and a surface texture are what the spin needs to open its
        // camera.
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        activity.findViewById<TextureView>(R.id.spin_view).setSurfaceTexture(SurfaceTexture(false))
        activity.start()
        hold(0f, 0f, 5)
        // A long press on the spot chip starts the wide spin rather than a spot.
        activity.findViewById<View>(R.id.chip_spot).performLongClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.spin_view).visibility)
        val settling = activity.getString(R.string.line_spin_settling)
        val until = System.currentTimeMillis() + 5000
        // Ticks for up to 5 s while the spin is still settling.
        while (activity.status() == settling && System.currentTimeMillis() < until) { tick(0f, 0f); Thread.sleep(5) }
        assertNotEquals("the camera's session came up", settling, activity.status())

        val plan = SpinPlan()
        for (slot in 0 until plan.slots) {
            // The first plan.level slots are 30° apart; later slots start again at 0° in steps of
            // 60°, so slot plan.level + 1 sits at 60°.
            val heading = if (slot < plan.level) slot * 30f else (slot - plan.level) * 60f
            // 25 ticks, about 825 ms of looper time, at the slot's angle bring up the hold line.
            repeat(25) { tick(heading, plan.pitchOf(slot)) }
            assertEquals(activity.getString(R.string.line_spin_hold), activity.status())
            activity.spinListener.onSpinFrame(WideSpin.Frame(slot, byteArrayOf(1, 2, 3), 1440, 1920, sensorNs, null, 100, 1L, null))
            ShadowLooper.idleMainLooper()
        }
        assertEquals(activity.getString(R.string.line_spin_step_done, plan.slots), activity.status())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.spin_view).visibility)
        // After the spin, one renderer frame is drawn.
        activity.renderer.onDrawFrame(null)
        assertTrue(activity.awaitPhotos())
        // One photo is kept for each slot.
        assertEquals(plan.slots, activity.shots().size)
    }

    private fun tick(headingDeg: Float, pitchDeg: Float) {
        aim(headingDeg, pitchDeg)
        // Advances only the looper's clock and posted work; no renderer frame is drawn.
        ShadowLooper.idleMainLooper(33, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    @Test
    fun aPhotoWalkKeepsKeyframesThatTheLineUpReportLists() {
        activity.start(1)
        // 60 steps of 0.02 m each, at level pitch.
        activity.turnRound(60, stepM = 0.02f, pitchDeg = 0.0)
        val kept = activity.keyframes.count
        assertTrue(kept >= 3)
        // Stop writes the line-up report in the background, so the test polls the file for up to
        // 10 s.
        activity.click(R.id.stop_button)
        val report = File(activity.filesDir, MainActivity.LINE_UP_FILE)
        val until = System.currentTimeMillis() + 10_000
        fun listed() = if (report.exists()) report.readLines().filter { it.startsWith("keyframe ") } else emptyList()
        while (listed().size < kept && System.currentTimeMillis() < until) Thread.sleep(20)
        // Keyframe lines come in order, as in "keyframe 2 frame_002.jpg", and are compared up to "
        // t ".
        assertEquals((0 until kept).map { "keyframe $it frame_%03d.jpg".format(it) }, listed().map { it.substringBefore(" t ") })
    }
}
