/*
 * Turns a FrameGrabber into a ByteBuffer callback: each invoke releases the buffer, and any other
 * receiver fails the cast.
 */
package com.solnovo.arcapture

import java.nio.ByteBuffer
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SpotFrameReleaseRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, FrameGrabber::class.java, "release", "release(Ljava/nio/ByteBuffer;)V", 0), (ByteBuffer) -> Any? {
    override fun invoke(p0: ByteBuffer) {
        (receiver as FrameGrabber).release(p0)
    }
}
