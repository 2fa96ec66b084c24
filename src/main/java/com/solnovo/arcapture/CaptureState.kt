/*
 * start() zeroes the three counters and stamps the start time, while stop() stamps the stop time.
 * durationSec measures up to that stop stamp, or up to the current time while stoppedAtMs is still
 * 0.
 */
package com.solnovo.arcapture

import java.util.concurrent.atomic.AtomicInteger

/**
 * Live state of the capture in progress: written by the capture code,
 * read by the UI.
 */
class CaptureState {
    @Volatile var capturing = false
        private set
    @Volatile var startedAtMs = 0L
    @Volatile var stoppedAtMs = 0L

    // Cumulative over the capture; reset by start().
    val fullFramesSampled = AtomicInteger()
    val rawFramesSampled = AtomicInteger()
    val trackingLosses = AtomicInteger()
    val cloud = AnchoredCapture()

    @Volatile var depthMode: String = "unknown"
    @Volatile var cameraSummary: String = "unknown"
         @Volatile var cameraFps: Int = 0

         fun start() {
        fullFramesSampled.set(0)
        rawFramesSampled.set(0)
        trackingLosses.set(0)
        startedAtMs = System.currentTimeMillis()
        stoppedAtMs = 0L
        // Set last, so a reader that sees capturing as true also sees the zeroed counters and the
        // new start time.
        capturing = true
    }

    fun stop() {
        capturing = false
        stoppedAtMs = System.currentTimeMillis()
    }

    val hasPoints: Boolean
        get() = cloud.fullPoints > 0 || cloud.rawPoints > 0

    val durationSec: Long
        get() = when {
            // Counts whole seconds, truncated: a start at 1000 ms and a stop at 3999 ms gives 2.
            startedAtMs == 0L -> 0
            else -> ((if (stoppedAtMs != 0L) stoppedAtMs else System.currentTimeMillis()) - startedAtMs) / 1000
        }
}
