package com.solnovo.arcapture

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock

/**
 * The phone's attitude from the game rotation vector sensor.
 *
 * A phone with no such sensor never updates [latest]; [start] only logs a warning.
 */
class RotationTracker(context: Context) : SensorEventListener {
    private val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor = manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)

    @Volatile
    private var matrix: FloatArray? = null

    /** The time (ns, SensorEvent timebase) of the last reading, or 0 when there is none. */
    @Volatile
    var updatedAtNs: Long = 0L
        private set

    /** Bumped by every start(), so a view can notice a restart. */
    @Volatile
    var generation: Int = 0
        private set

    /** Timestamped rotations, fed from the sensor callback with the event time and elapsed realtime. */
    val ring = SensorRing()

    /** The latest rotation matrix (a fresh array per reading), or null before the first reading or after stop(). */
    fun latest(): FloatArray? = matrix

    val available: Boolean get() = sensor != null

    fun start() {
        // Bumped even when there is no sensor, so a view still sees the restart.
        generation++
        if (sensor == null) {
            CaptureLog.w(TAG, "no game rotation vector sensor on this phone; tap-to-measure cannot aim")
            return
        }
        manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() {
        manager.unregisterListener(this)
        // Clearing here makes latest() null and updatedAtNs 0 until the next reading after a
        // start().
        matrix = null
        updatedAtNs = 0L
        ring.clear()
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Readings from any other sensor type are ignored.
        if (event.sensor.type != Sensor.TYPE_GAME_ROTATION_VECTOR) return
        // A fresh array per reading, so a caller holding an earlier latest() result never sees it
        // rewritten.
        val rotationMatrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        matrix = rotationMatrix
        updatedAtNs = event.timestamp
        // The ring gets both clocks: the sensor timestamp and elapsed realtime at delivery.
        ring.add(event.timestamp, SystemClock.elapsedRealtimeNanos(), rotationMatrix)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    companion object {
        private const val TAG = "RotationTracker"
    }
}
