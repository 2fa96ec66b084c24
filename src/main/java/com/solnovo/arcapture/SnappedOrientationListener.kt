package com.solnovo.arcapture

import android.view.OrientationEventListener

/**
 * Snaps the device orientation to 90, 270 or upright (0) and, on a change during a photo
 * route, refreshes the guide.
 */
class SnappedOrientationListener(private val activity: MainActivity): OrientationEventListener(activity) {
    override fun onOrientationChanged(deg: Int) {
        // The listener reports unknown when the device lies near flat; the last snapped state is
        // kept.
        if (deg == ORIENTATION_UNKNOWN) return
        // Within 30 degrees of 90 or 270 snaps there; anything else, 180 included, is upright.
        // E.g. 115 gives 90, 130 gives 0.
        val snapped = when {
            kotlin.math.abs(deg - 90) <= 30 -> 90
            kotlin.math.abs(deg - 270) <= 30 -> 270
            else -> 0
        }
        // Only a change of snapped value updates the activity, so small movements do not refresh
        // the guide on every event.
        if (snapped != activity.sidewaysDeg) {
            activity.sidewaysDeg = snapped
            activity.sideways = snapped != 0
            if (activity.photoRoute) activity.refreshGuide()
        }
    }
}
