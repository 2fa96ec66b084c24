// Stand-in for ARCore's tracking enums (com.google.ar.core), written for this app's build.
package com.google.ar.core

enum class TrackingState { TRACKING, PAUSED, STOPPED }

/** The stand-in camera never fails. */
enum class TrackingFailureReason { NONE }
