package com.solnovo.arcapture

import com.google.ar.core.CameraConfig
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.Session
import java.util.EnumSet

/**
 * Chooses the ARCore camera configuration for a capture.
 *
 * Without 60 fps the session's current config is kept. With 60 fps the
 * config with the smallest image among the 60 fps configs is taken,
 * preferring the current camera.
 */
object CameraSetup {

    private const val TAG = "CameraSetup"

    /**
     * fps is the upper end of the config's fps range; summary starts with "default" or "60fps".
     */
    class Choice(val config: CameraConfig, val fps: Int, val summary: String)

    // One line per supported camera config, for the logs.
    fun describeAll(session: Session): List<String> {
        val all = session.getSupportedCameraConfigs(CameraConfigFilter(session))
        return all.map { describe(it) }
    }

    /* Keeps the current config unless 60 fps is wanted; falls back to it
     * when no 60 fps config is available. */
    fun choose(session: Session, want60: Boolean): Choice {
        val default = session.cameraConfig
        for (line in describeAll(session)) CaptureLog.i(TAG, "camera config: $line")

        if (!want60) {
            return Choice(default, default.fpsRange.upper, "default ${describe(default)}")
        }

        // Smallest image among the 60 fps configs, on the current camera if it has one.
        val fast = try {
            session.getSupportedCameraConfigs(
                CameraConfigFilter(session).setTargetFps(EnumSet.of(CameraConfig.TargetFps.TARGET_FPS_60)),
            )
        } catch (e: Exception) {
            CaptureLog.w(TAG, "60 fps query failed", e)
            emptyList()
        }
        val sameCamera = fast.filter { it.cameraId == default.cameraId }
        // Compares pixel area: 640x480 (307200) beats 1280x720 (921600). Other cameras are used
        // only when the current camera has no 60 fps config.
        val pick = (sameCamera.minByOrNull { it.imageSize.width * it.imageSize.height })
            ?: fast.minByOrNull { it.imageSize.width * it.imageSize.height }
        if (pick == null) {
            CaptureLog.i(TAG, "no 60 fps camera config; staying at ${default.fpsRange.upper} fps")
            return Choice(default, default.fpsRange.upper, "default ${describe(default)}")
        }
        // This is the only path that changes the session's config. The previous config isn't
        // returned, so read session.cameraConfig before choose() to restore() it later.
        session.cameraConfig = pick
        CaptureLog.i(TAG, "chose 60 fps: ${describe(pick)}")
        return Choice(pick, pick.fpsRange.upper, "60fps ${describe(pick)}")
    }

    fun restore(session: Session, config: CameraConfig) {
        session.cameraConfig = config
        CaptureLog.i(TAG, "restored camera config: ${describe(config)}")
    }

    fun describe(c: CameraConfig): String =
        "cam ${c.cameraId} ${c.fpsRange.lower}-${c.fpsRange.upper}fps " +
            "image ${c.imageSize.width}x${c.imageSize.height} " +
            "texture ${c.textureSize.width}x${c.textureSize.height} " +
            "depthSensor=${c.depthSensorUsage} stereo=${c.stereoCameraUsage}"
}
