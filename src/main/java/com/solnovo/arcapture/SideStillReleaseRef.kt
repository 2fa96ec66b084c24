/*
 * Callable as a ByteBuffer function, it passes each buffer to release on a receiver that must be a
 * FrameGrabber.
 */
package com.solnovo.arcapture

import java.nio.ByteBuffer
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SideStillReleaseRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, FrameGrabber::class.java, "release", "release(Ljava/nio/ByteBuffer;)V", 0), (ByteBuffer) -> Any? {
    override fun invoke(p0: ByteBuffer) {
        (receiver as FrameGrabber).release(p0)
    }
}
