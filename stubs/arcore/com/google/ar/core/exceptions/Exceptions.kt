// Stand-in for the ARCore exceptions (com.google.ar.core.exceptions) that the app catches, written
// for this app's build.
package com.google.ar.core.exceptions

/** An image asked of a frame that has none yet (acquire*Image while not tracking). */
class NotYetAvailableException : Exception()

/** The camera could not be opened (Session.resume); the stand-in camera always opens. */
class CameraNotAvailableException : Exception()

/** Session.update on a paused session. */
class SessionPausedException : IllegalStateException()

/** A key that the frame's ImageMetadata does not hold. */
class MetadataNotFoundException : Exception()
