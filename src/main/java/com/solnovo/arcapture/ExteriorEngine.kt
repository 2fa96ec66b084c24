/*
 * Runs named operations inside a hidden WebView that evaluates a bundled JavaScript asset, giving
 * each operation JSON input and collecting a string result. run registers a Call under a fresh id
 * and arms a timeout. It then either starts the call at once or queues it until start() has loaded
 * the asset and read back a version. The script pulls its input and photos through the bridge,
 * streams output with put, and ends with done. finish removes the call, so the callback runs once
 * on the main thread for whichever of done, timeout or close comes first.
 */
package com.solnovo.arcapture

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import org.json.JSONObject

class ExteriorEngine(
    private val activity: Activity,
    private val photoFile: (Int) -> File?,
) {
    /**
     * Holds the script's reported version with surrounding quotes stripped, and stays empty until
     * the script has loaded.
     */
    @Volatile var version = ""
        private set

    private val main = Handler(Looper.getMainLooper())
    private var web: WebView? = null
    private var ready = false
    /**
     * Once this is set, every later run fails immediately with this message, and nothing resets
     * it, not even close.
     */
    private var failed: String? = null
    /**
     * Holds the starters that run queues while the script is loading. They are run in order once
     * the version check passes, or dropped if it fails.
     */
    private val waiting = mutableListOf<() -> Unit>()
    /**
     * Holds the pending calls by id. Bridge and finish act on an id only while it is present here.
     */
    private val calls = ConcurrentHashMap<String, Call>()
    private val next = AtomicInteger()

    private class Call(val input: String, val done: (Result<String>) -> Unit) {
        val out = StringBuilder()

        @Volatile var finished = false
    }

    /**
     * For example, the first call gets id "c1", and the id and op are quoted as JavaScript string
     * literals. The input is not inlined; the script fetches it with input(id). The timeout is
     * never cancelled, but it does nothing if the id has already finished.
     */
    fun run(op: String, input: JSONObject, timeoutMs: Long = TIMEOUT_MS, done: (Result<String>) -> Unit) {
        failed?.let { done(Result.failure(IllegalStateException(it))); return }
        val id = "c" + next.incrementAndGet()
        val call = Call(input.toString(), done)
        calls[id] = call
        val args = JSONObject.quote(id) + ", " + JSONObject.quote(op)
        val begin: () -> Unit = { web?.evaluateJavascript("ScrivnExterior.run($args);", null) }
        main.postDelayed({ finish(id, "Scrivn's exterior took too long (${op}).") }, timeoutMs)
        // Until the script has loaded, calls wait and are started once it reports its version.
        if (ready) begin() else { waiting += begin; start() }
    }

    private val photos = ConcurrentHashMap<String, String>()

    fun forgetPhotos() = photos.clear()

    /**
     * Ends every pending call with "Closed.". Because web becomes null, a later run builds a new
     * WebView through start.
     */
    fun close() {
        web?.destroy(); web = null; ready = false
        waiting.clear()
        for (id in calls.keys.toList()) finish(id, "Closed.")
        photos.clear()
    }

    /**
     * Reached from the timeout, Bridge.done, close and start's failure paths. A null error
     * delivers the accumulated output as success.
     */
    private fun finish(id: String, error: String?) {
        val call = calls.remove(id) ?: return
        if (call.finished) return
        call.finished = true
        main.post { call.done(error?.let { Result.failure(IllegalStateException(it)) } ?: Result.success(call.out.toString())) }
    }

    /**
     * When the asset cannot be read, failed is set permanently. When the WebView cannot be
     * created, only the pending calls fail, so a later run tries again.
     */
    private fun start() {
        if (web != null) return
        val space = try { activity.assets.open(ASSET).bufferedReader().use { it.readText() } }
            catch (e: Exception) {
                failed = "Scrivn's exterior is not in this build of the app."
                CaptureLog.e(TAG, "engine: no $ASSET", e)
                for (id in calls.keys.toList()) finish(id, failed!!)
                return
            }
        val wv = try { WebView(activity) } catch (e: Exception) {
            CaptureLog.e(TAG, "engine: no WebView", e)
            for (id in calls.keys.toList())
                finish(id, "This phone's web view is not available right now. Try again in a minute.")
            waiting.clear()
            return
        }
        web = wv
        wv.settings.javaScriptEnabled = true
        wv.settings.allowFileAccess = false
        wv.settings.allowContentAccess = false
        wv.addJavascriptInterface(Bridge(), "ScanBridge")
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Skips repeat page loads and loads from a view that has since been replaced or
                // closed.
                if (ready || web !== view) return
                view.evaluateJavascript(space) {
                    view.evaluateJavascript("typeof ScrivnExterior === 'object' ? ScrivnExterior.version : null") { v ->
                        if (v == null || v == "null") {
                            failed = "Scrivn's exterior did not load in this build of the app."
                            CaptureLog.e(TAG, "engine: the script did not load")
                            waiting.clear()
                            for (id in calls.keys.toList()) finish(id, failed!!)
                        } else {
                            version = v.trim('"'); ready = true
                            CaptureLog.i(TAG, "engine: loaded, ${version}")
                            val go = waiting.toList(); waiting.clear()
                            for (deferred in go) deferred()
                        }
                    }
                }
            }
        }
        wv.loadDataWithBaseURL("https://scan.invalid/", "<!doctype html><html><head><meta charset=\"utf-8\"></head><body></body></html>", "text/html", "utf-8", null)
    }

    /**
     * Returns null when there is no file, the decode fails or anything throws. Full size sends the
     * file's bytes unchanged.
     */
    private fun photoBase64(n: Int, small: Boolean): String? {
        val file = photoFile(n)?.takeIf { it.isFile } ?: return null
        return try {
            val bytes = if (!small) file.readBytes() else {
                // Largest power-of-two subsampling that keeps the long edge at or above REPORT_EDGE.
                var sample = 1
                val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, probe)
                // For a 4032×3024 photo, 4032/2 is at least 1400, so sample becomes 2, and 4032/4
                // is below 1400, so the loop stops. The image decodes at 2016×1512 and is then
                // scaled to about 1400×1050 before JPEG compression.
                while (max(probe.outWidth, probe.outHeight) / (sample * 2) >= REPORT_EDGE) sample *= 2
                val raw = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
                val ratio = REPORT_EDGE.toFloat() / max(raw.width, raw.height)
                val bmp = if (ratio < 1f) Bitmap.createScaledBitmap(raw, (raw.width * ratio).toInt(), (raw.height * ratio).toInt(), true) else raw
                val out = ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.JPEG, 70, out)
                if (bmp !== raw) bmp.recycle(); raw.recycle()
                out.toByteArray()
            }
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (e: Exception) { CaptureLog.e(TAG, "engine: photo $n not read", e); null }
    }

    private inner class Bridge {
        @JavascriptInterface
        fun input(id: String): String = calls[id]?.input ?: "{}"
        // Photos are handed to the script as Base64 in pieces of PIECE characters; an empty string ends it.
        @JavascriptInterface
        fun photoPart(n: Int, k: Int, small: Boolean): String {
            val key = "$n:$small"
            // Results are cached per photo number and size. A missing photo returns "" without
            // caching anything, so a later request retries.
            val b64 = photos.getOrPut(key) { photoBase64(n, small) ?: return "" }
            // For a 600000-character string, k=0 and k=1 are full pieces, k=2 is the last 75712
            // characters, and k=3 is "".
            val start = k * PIECE
            if (start >= b64.length) return ""
            return b64.substring(start, minOf(b64.length, start + PIECE))
        }
        @JavascriptInterface
        fun put(id: String, piece: String) { calls[id]?.out?.append(piece) }
        @JavascriptInterface
        fun done(id: String, error: String) = finish(id, error.ifEmpty { null })
    }

    companion object {
        private const val TAG = "ExteriorEngine"
        const val ASSET = "scrivn-exterior.js"
        const val TIMEOUT_MS = 120_000L
        const val PIECE = 256 * 1024
        /**
         * Target long edge, in pixels, for small photos.
         */
        const val REPORT_EDGE = 1400
    }
}
