// Stand-in for ARCore's Session, Config, CameraConfig, CameraConfigFilter and Anchor
// (com.google.ar.core), written for this app's build: the session's frames show what StandIn holds.
package com.google.ar.core

import android.content.Context
import android.util.Range
import android.util.Size
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.SessionPausedException
import java.util.EnumSet

class Session(@Suppress("UNUSED_PARAMETER") context: Context) {
    private var resumed = false
    private var config = Config(this)
    private var timestampNs = 0L
    private var rotation = 0
    private var viewW = 1
    private var viewH = 1
    private var geometryChanged = false
    var cameraConfig: CameraConfig = CONFIGS[0]

    fun getSupportedCameraConfigs(filter: CameraConfigFilter): List<CameraConfig> =
        CONFIGS.filter { c -> filter.wanted.any { it.fps == c.fpsRange.upper } }

    fun isDepthModeSupported(mode: Config.DepthMode): Boolean = true

    fun configure(config: Config) { this.config = config }

    /** Throws while StandIn.failureReason is CAMERA_UNAVAILABLE. */
    fun resume() {
        if (StandIn.failureReason == TrackingFailureReason.CAMERA_UNAVAILABLE) throw CameraNotAvailableException()
        resumed = true
    }

    fun pause() { resumed = false }

    fun close() { resumed = false }

    fun setCameraTextureName(textureId: Int) {}

    fun setDisplayGeometry(displayRotation: Int, widthPx: Int, heightPx: Int) {
        rotation = displayRotation; viewW = widthPx; viewH = heightPx; geometryChanged = true
    }

    /** The next frame: StandIn as it stands now, one frame period after the last. */
    fun update(): Frame {
        if (!resumed) throw SessionPausedException()
        timestampNs += 1_000_000_000L / cameraConfig.fpsRange.upper
        val camera = Camera(StandIn.cameraPose, StandIn.trackingState, StandIn.failureReason, cameraConfig, rotation)
        val frame = Frame(timestampNs, camera, StandIn.room, config.depthMode, geometryChanged, viewW, viewH)
        geometryChanged = false
        return frame
    }

    fun createAnchor(pose: Pose): Anchor = Anchor(pose)

    private companion object {
        val CONFIGS = listOf(
            CameraConfig("0", Range(15, 30), Size(640, 480)),
            CameraConfig("0", Range(60, 60), Size(640, 480)),
        )
    }
}

class Config(@Suppress("UNUSED_PARAMETER") session: Session) {
    enum class DepthMode { DISABLED, AUTOMATIC, RAW_DEPTH_ONLY }
    enum class FocusMode { FIXED, AUTO }
    enum class UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }

    private var depth = DepthMode.DISABLED
    private var focus = FocusMode.FIXED
    private var update = UpdateMode.BLOCKING
    val depthMode: DepthMode get() = depth
    val focusMode: FocusMode get() = focus
    val updateMode: UpdateMode get() = update

    fun setDepthMode(mode: DepthMode): Config = apply { depth = mode }
    fun setFocusMode(mode: FocusMode): Config = apply { focus = mode }
    fun setUpdateMode(mode: UpdateMode): Config = apply { update = mode }
}

/** The camera image and the GPU texture are both [imageSize]; depth comes from motion. */
class CameraConfig internal constructor(val cameraId: String, val fpsRange: Range<Int>, val imageSize: Size) {
    enum class TargetFps(internal val fps: Int) { TARGET_FPS_30(30), TARGET_FPS_60(60) }
    enum class DepthSensorUsage { REQUIRE_AND_USE, DO_NOT_USE }
    enum class StereoCameraUsage { REQUIRE_AND_USE, DO_NOT_USE }

    val textureSize: Size get() = imageSize
    val depthSensorUsage: DepthSensorUsage get() = DepthSensorUsage.DO_NOT_USE
    val stereoCameraUsage: StereoCameraUsage get() = StereoCameraUsage.DO_NOT_USE
}

class CameraConfigFilter(@Suppress("UNUSED_PARAMETER") session: Session) {
    internal var wanted: Set<CameraConfig.TargetFps> = EnumSet.allOf(CameraConfig.TargetFps::class.java)

    fun setTargetFps(fps: EnumSet<CameraConfig.TargetFps>): CameraConfigFilter = apply { wanted = fps }
}

/** Keeps the pose it was made at; its tracking state follows StandIn's until it is detached. */
class Anchor internal constructor(val pose: Pose) {
    private var detached = false
    val trackingState: TrackingState get() = if (detached) TrackingState.STOPPED else StandIn.trackingState

    fun detach() { detached = true }
}
