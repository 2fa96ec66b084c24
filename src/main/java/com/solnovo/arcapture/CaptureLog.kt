package com.solnovo.arcapture

import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/*
 Logs to Android's log and also keeps the lines in an in-memory buffer.
 The buffer gives:
 * the log of the current capture, since the last markCapture()
 * the whole recent log
 * the tail written to the crash report
 */
object CaptureLog {

    const val MAX_LINES = 20_000
    private const val CRASH_TAIL = 2_000
    const val CRASH_FILE = "last_crash.txt"

    private val buffer = LogBuffer(MAX_LINES)
    private val clock = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    /**
     * SimpleDateFormat keeps mutable state, so the lock keeps threads from formatting at the same
     * time.
     */
    private fun now() = synchronized(clock) { clock.format(Date()) }

    fun v(tag: String, msg: String): Int { add('V', tag, msg); return Log.v(tag, msg) }
    fun d(tag: String, msg: String): Int { add('D', tag, msg); return Log.d(tag, msg) }
    fun i(tag: String, msg: String): Int { add('I', tag, msg); return Log.i(tag, msg) }
    fun w(tag: String, msg: String): Int { add('W', tag, msg); return Log.w(tag, msg) }
    fun w(tag: String, msg: String, tr: Throwable): Int {
        // The stack trace goes into the buffered line, so captureText() and the crash tail include
        // it.
        add('W', tag, "$msg\n${stackOf(tr)}"); return Log.w(tag, msg, tr)
    }
    fun e(tag: String, msg: String): Int { add('E', tag, msg); return Log.e(tag, msg) }
    fun e(tag: String, msg: String, tr: Throwable): Int {
        add('E', tag, "$msg\n${stackOf(tr)}"); return Log.e(tag, msg, tr)
    }

    private fun add(level: Char, tag: String, msg: String) {
        buffer.add("${now()} $level/$tag: $msg")
    }

    /**
     * Stays 0 until the first markCapture(), so captureText() then returns the same as
     * recentText(). Volatile so a mark set on one thread is seen by readers on another.
     */
    @Volatile private var captureMark = 0L

    // Marks where the current capture's log starts.
    fun markCapture() { captureMark = buffer.mark() }

    // Lines logged since the last markCapture().
    fun captureText(): String = buffer.since(captureMark).joinToString("\n")

    // The whole buffer, from its 0 mark, rather than only since the last mark.
    fun recentText(): String = buffer.since(0L).joinToString("\n")

    // Adds a line to the buffer only, without writing to Android's log.
    fun data(tag: String, msg: String) = add('D', tag, msg)

    // Installs a handler that writes a crash report to the file. Chains the previous handler.
    fun installCrashHandler(file: File) {
        val prior = Thread.getDefaultUncaughtExceptionHandler()
        // A second install is ignored, even with a different file. This keeps a CrashNote from
        // chaining to another and writing the report twice.
        if (prior is CrashNote) return
        Thread.setDefaultUncaughtExceptionHandler(CrashNote(file, prior))
    }

    // Text of the saved crash report, or null if there is none or it can't be read.
    fun readCrash(file: File): String? =
        try { if (file.isFile) file.readText() else null } catch (e: Exception) { null }

    private fun stackOf(tr: Throwable): String = StringWriter().also { tr.printStackTrace(PrintWriter(it)) }.toString()

    private class CrashNote(
        private val file: File,
        private val previous: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            // A failed write must not stop the hand-off to the previous handler.
            runCatching {
                file.writeText(
                    buildString {
                        append("The app closed unexpectedly at ").append(now())
                        append(", on thread ").append(t.name).append(":\n")
                        append(stackOf(e)).append("\n--- the last lines it logged ---\n")
                        // Only the last CRASH_TAIL (2000) of up to MAX_LINES (20000) buffered
                        // lines.
                        append(buffer.tail(CRASH_TAIL).joinToString("\n")).append('\n')
                    },
                )
            }
            previous?.uncaughtException(t, e)
        }
    }
}
