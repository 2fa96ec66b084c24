// Stand-in for ARCore's tracking enums (com.google.ar.core), written for this app's build.
package com.google.ar.core

enum class TrackingState { TRACKING, PAUSED, STOPPED }

enum class TrackingFailureReason {
    NONE, BAD_STATE, INSUFFICIENT_LIGHT, EXCESSIVE_MOTION, INSUFFICIENT_FEATURES, CAMERA_UNAVAILABLE
}
