// Stand-in for ARCore's Session, Config, CameraConfig, CameraConfigFilter and Anchor
// (com.google.ar.core), written for this app's build: the session's frames show what StandIn holds.
package com.google.ar.core

import android.content.Context
import android.util.Range
import android.util.Size
import com.google.ar.core.exceptions.SessionPausedException
import java.util.EnumSet

class Session(@Suppress("UNUSED_PARAMETER") context: Context) {
    private var resumed = false
    private var config = Config(this)
    private var timestampNs = 0L
    private var rotation = 0
    private var geometryChanged = false
    private var depthFrame: Frame? = null
    var cameraConfig: CameraConfig = CONFIGS[0]

    fun getSupportedCameraConfigs(filter: CameraConfigFilter): List<CameraConfig> =
        CONFIGS.filter { c -> filter.wanted.any { it.fps == c.fpsRange.upper } }

    fun isDepthModeSupported(mode: Config.DepthMode): Boolean = true

    fun configure(config: Config) { this.config = config }

    fun resume() { resumed = true }

    fun pause() { resumed = false }

    fun close() { resumed = false }

    fun setCameraTextureName(textureId: Int) {}

    fun setDisplayGeometry(displayRotation: Int, widthPx: Int, heightPx: Int) {
        rotation = displayRotation; geometryChanged = true
    }

    /** The next frame: StandIn as it stands now, one frame period after the last. */
    fun update(): Frame {
        if (!resumed) throw SessionPausedException()
        timestampNs += 1_000_000_000L / cameraConfig.fpsRange.upper
        val camera = Camera(StandIn.cameraPose, StandIn.trackingState, StandIn.failureReason, cameraConfig, rotation)
        val frame = Frame(timestampNs, camera, StandIn.room, config.depthMode, geometryChanged, depthFrame.takeIf { StandIn.depthStalled })
        depthFrame = frame.stalledAt ?: frame
        geometryChanged = false
        return frame
    }

    fun createAnchor(pose: Pose): Anchor = Anchor(pose).also { StandIn.anchors += it }

    private companion object {
        val CONFIGS = listOf(
            CameraConfig("0", Range(15, 30), Size(640, 480)),
            CameraConfig("0", Range(60, 60), Size(640, 480)),
        )
    }
}

class Config(@Suppress("UNUSED_PARAMETER") session: Session) {
    enum class DepthMode { DISABLED, AUTOMATIC }
    enum class FocusMode { AUTO }
    enum class UpdateMode { LATEST_CAMERA_IMAGE }

    var depthMode = DepthMode.DISABLED
        private set

    fun setDepthMode(mode: DepthMode): Config = apply { depthMode = mode }
    fun setFocusMode(mode: FocusMode): Config = this
    fun setUpdateMode(mode: UpdateMode): Config = this
}

/** The camera image and the GPU texture are both [imageSize]; depth comes from motion. */
class CameraConfig internal constructor(val cameraId: String, val fpsRange: Range<Int>, val imageSize: Size) {
    enum class TargetFps(internal val fps: Int) { TARGET_FPS_60(60) }
    enum class DepthSensorUsage { DO_NOT_USE }
    enum class StereoCameraUsage { DO_NOT_USE }

    val textureSize: Size get() = imageSize
    val depthSensorUsage: DepthSensorUsage get() = DepthSensorUsage.DO_NOT_USE
    val stereoCameraUsage: StereoCameraUsage get() = StereoCameraUsage.DO_NOT_USE
}

class CameraConfigFilter(@Suppress("UNUSED_PARAMETER") session: Session) {
    internal var wanted: Set<CameraConfig.TargetFps> = EnumSet.allOf(CameraConfig.TargetFps::class.java)

    fun setTargetFps(fps: EnumSet<CameraConfig.TargetFps>): CameraConfigFilter = apply { wanted = fps }
}

/**
 * Keeps the pose it was made at until a run moves it, as ARCore's map correction would; its tracking state
 * follows StandIn's until it is detached, PAUSED while [reset] (the map it was made on reset) is set.
 */
class Anchor internal constructor(@Volatile var pose: Pose) {
    private var detached = false
    @Volatile var reset = false
    val trackingState: TrackingState get() =
        if (detached) TrackingState.STOPPED else if (reset) TrackingState.PAUSED else StandIn.trackingState

    fun detach() { detached = true }
}
