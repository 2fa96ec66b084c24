// Stand-in for the ARCore device (com.google.ar.core), written for this app's build: StandIn is the
// one holder through which a caller (a test, or the README's start) sets what the phone's camera
// sees. The stand-in Session reads it at every update():
// - cameraPose: Camera.getPose(), the sensor-oriented camera pose in world metres (it looks along
//   its -Z, +X is image right, +Y image up); the world's +Y is up.
// - trackingState, failureReason: the camera's, and every live anchor's state follows trackingState.
// - depthStalled: the depth sensor stalls: each frame hands back the last depth image, same timestamp.
// - anchors: every anchor made, oldest first; a run moves (pose) or resets (reset) them as map correction would.
// - room: one axis-aligned box-shaped room; each frame's depth images are measured against its walls,
//   floor and ceiling from the camera pose.
// - iso, exposureNs: the camera image's sensor sensitivity and exposure time (Frame.imageMetadata).
package com.google.ar.core

object StandIn {
    @Volatile var cameraPose: Pose = Pose.makeTranslation(0f, 0f, 0f)
    @Volatile var trackingState: TrackingState = TrackingState.TRACKING
    @Volatile var failureReason: TrackingFailureReason = TrackingFailureReason.NONE
    @Volatile var depthStalled = false
    val anchors: MutableList<Anchor> = java.util.Collections.synchronizedList(ArrayList())
    /** A 4 m x 5 m room, 2.5 m high, centred under the origin with the camera 1.4 m above its floor. */
    @Volatile var room: Room = Room(4f, 5f, 2.5f)
    /** Plain daylight: ISO 100 at 1/100 s. A dim room takes a high ISO and a long exposure. */
    @Volatile var iso: Int = 100
    @Volatile var exposureNs: Long = 10_000_000L

    /** [widthM] along world X, [lengthM] along Z; centred on ([centreX], [centreZ]), floor at [floorY]. */
    class Room(widthM: Float, lengthM: Float, heightM: Float, centreX: Float = 0f, floorY: Float = -1.4f, centreZ: Float = 0f) {
        private val min = floatArrayOf(centreX - widthM / 2, floorY, centreZ - lengthM / 2)
        private val max = floatArrayOf(centreX + widthM / 2, floorY + heightM, centreZ + lengthM / 2)

        /**
         * The t at which origin + t * dir first meets a wall, the floor or the ceiling from inside the
         * room (or the room from outside it), or NaN when the ray misses.
         */
        fun hit(origin: FloatArray, dir: FloatArray): Float {
            var near = Float.NEGATIVE_INFINITY
            var far = Float.POSITIVE_INFINITY
            for (i in 0..2) {
                if (dir[i] == 0f) {
                    if (origin[i] < min[i] || origin[i] > max[i]) return Float.NaN
                    continue
                }
                val a = (min[i] - origin[i]) / dir[i]
                val b = (max[i] - origin[i]) / dir[i]
                near = maxOf(near, minOf(a, b))
                far = minOf(far, maxOf(a, b))
            }
            if (far < maxOf(near, 0f)) return Float.NaN
            return if (near > 0f) near else far
        }
    }
}
