package com.solnovo.arcapture

import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.ArrayBlockingQueue

/**
 * Pulls one full-resolution frame out of the camera's external texture and hands
 * it back as RGBA bytes. Called from the GL thread only.
 *
 * Byte buffers are re-used rather than allocated each grab: [grab] hands out a
 * filled buffer, and [release] returns it once you've finished reading it.
 */
class FrameGrabber {
    private var width = 0
    private var height = 0

    // The offscreen target the camera frame is drawn into and read back from.
    private var fbo = 0
    private var target = 0

    private var program = 0
    private var positionAttrib = 0
    private var texCoordAttrib = 0
    private var textureUniform = 0

    private val quad = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    private val texCoords = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

    /**
     * At most [POOL] buffers are ever made; released buffers come back here and
     * are kept rather than re-allocated.
     */
    private val pool: ArrayBlockingQueue<ByteBuffer> = ArrayBlockingQueue(POOL)
    private var made = 0

    /**
     * Draws the current camera frame to the spot framebuffer and returns it as RGBA
     * bytes at [w]x[h]. The caller hands the buffer back via [release] once it has
     * been read.
     * Returns null -- dropping the frame -- when the dimensions are unusable, the
     * shader or framebuffer couldn't be made, or every buffer is still in flight.
     */
    fun grab(oes: Int, w: Int, h: Int, viewportW: Int, viewportH: Int): ByteBuffer? {
        if (w <= 0 || h <= 0 || !ensure(w, h)) return null
        // Reuse a returned buffer first, and allocate only while fewer than POOL exist. With POOL
        // = 2, at most two frames are out at once. At 1920x1440 each buffer is 1920 * 1440 * 4 =
        // 11,059,200 bytes.
        val b = pool.poll() ?: if (made < POOL) {
            made++
            ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
        } else return null
        // A pooled buffer smaller than w*h*4 cannot hold this frame, so the frame is dropped.
        if (b.capacity() < w * h * 4) return null

        // Saved so the caller's depth-test state can be put back after the readback.
        val depthOn = GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST)

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        GLES20.glViewport(0, 0, w, h)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)

        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oes)
        GLES20.glUniform1i(textureUniform, 0)
        // glVertexAttribPointer reads from the buffer's current position, so both are rewound
        // before each draw.
        quad.position(0); texCoords.position(0)
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, texCoords)
        GLES20.glEnableVertexAttribArray(positionAttrib)
        GLES20.glEnableVertexAttribArray(texCoordAttrib)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(positionAttrib)
        GLES20.glDisableVertexAttribArray(texCoordAttrib)

        // Position goes to 0 and limit to capacity, so glReadPixels writes from the first byte.
        // Rows come out bottom row first, because reading starts at the lower-left corner.
        b.clear()
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, b)

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // The caller's viewport cannot be read back here, so it is passed in and restored.
        GLES20.glViewport(0, 0, viewportW, viewportH)
        if (depthOn) GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        // Leaves position at 0 so the reader starts at the first pixel.
        b.rewind()
        return b
    }

    /** Call once the bytes of a buffer from [grab] have been read. */
    fun release(buffer: ByteBuffer) {
        pool.offer(buffer)
    }

    private fun ensure(w: Int, h: Int): Boolean {
        // The program is built once, on the first grab. If a shader fails to compile, every grab
        // returns false and tries again.
        if (program == 0) {
            val vs = compile(GLES20.GL_VERTEX_SHADER, BackgroundRenderer.VERTEX_SHADER)
            val fs = compile(GLES20.GL_FRAGMENT_SHADER, BackgroundRenderer.FRAGMENT_SHADER)
            if (vs == 0 || fs == 0) {
                if (vs != 0) GLES20.glDeleteShader(vs)
                if (fs != 0) GLES20.glDeleteShader(fs)
                return false
            }
            program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, vs)
            GLES20.glAttachShader(program, fs)
            GLES20.glLinkProgram(program)
            // Attached shaders are only flagged here; they go when the program is deleted.
            GLES20.glDeleteShader(vs)
            GLES20.glDeleteShader(fs)
            positionAttrib = GLES20.glGetAttribLocation(program, "a_Position")
            texCoordAttrib = GLES20.glGetAttribLocation(program, "a_TexCoord")
            textureUniform = GLES20.glGetUniformLocation(program, "u_Texture")
        }
        // Same size as last time: the existing framebuffer is reused.
        if (fbo != 0 && w == width && h == height) return true
        // The size changed, so the old target and framebuffer are deleted before new ones are
        // made.
        if (fbo != 0) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
            GLES20.glDeleteTextures(1, intArrayOf(target), 0)
            // Buffers are the wrong size now.
            pool.clear()
            // Reset so new buffers of the new size can be allocated up to POOL.
            made = 0
        }
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        target = ids[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, target)
        // Null data reserves w x h RGBA storage without uploading anything.
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null,
        )
        // Linear filtering on the target texture.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glGenFramebuffers(1, ids, 0)
        fbo = ids[0]
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, target, 0,
        )
        val ok = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) ==
            GLES20.GL_FRAMEBUFFER_COMPLETE
        // Unbound again so the default framebuffer is bound when ensure returns.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        if (!ok) {
            // Logged so a phone that cannot draw to this framebuffer says why.
            CaptureLog.w(TAG, "spot framebuffer ${w}x${h} incomplete; no full-size frames")
            GLES20.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
            GLES20.glDeleteTextures(1, intArrayOf(target), 0)
            // Zeroed so the next grab tries to build the framebuffer again.
            fbo = 0
            return false
        }
        // Recorded only on success, so the fast path above never matches a failed size.
        width = w; height = h
        return true
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            CaptureLog.w(TAG, "spot shader: ${GLES20.glGetShaderInfoLog(shader)}")
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    private fun floats(vararg v: Float): FloatBuffer =
        ByteBuffer.allocateDirect(v.size * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().apply { put(v); position(0) }

    companion object {
        private const val TAG = "FrameGrabber"
        private const val POOL = 2
    }
}
