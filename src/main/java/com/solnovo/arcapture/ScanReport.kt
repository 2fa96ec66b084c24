/*
 * Collects a note and a contact in a dialog, then builds and posts a report on a background
 * thread. Afterwards it shows a confirmation or a retry dialog on the UI thread. The report data
 * comes from a caller-supplied gather function, which runs only when Send is tapped. The
 * companion's body function combines that data with device details and a per-install id into a
 * JSON document. The shared preferences keep the install id and the last contact between reports,
 * and body halves the gzipped log until the whole document fits the size limit.
 */
package com.solnovo.arcapture

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.text.InputType
import android.view.ContextThemeWrapper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.zip.GZIPOutputStream
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Send scan report: a dialog asks for a note and an optional contact, then the capture
 * and the app's log are posted as one report. A failed send offers a retry.
 */
class ScanReport(
    private val activity: Activity,
    private val prefs: SharedPreferences,
    private val account: () -> PairingStore.PairedAccount?,
) {
    /**
     * Snapshot of what one report carries; a retry resends the same instance rather than gathering
     * again.
     */
    class Gathered(
        /** The exported capture document, or null to send without one. */
        val captureJson: String?,
        val roomCount: Int,
        val captureId: String,
        val capturedAt: String,
        val logText: String,
    )

    /** Ask for a note and an optional contact, then send. */
    fun open(gather: () -> Gathered) {
        /**
         * Density converts dp to pixels: 20 dp at density 2.75 gives 55 px of side padding.
         */
        val density = activity.resources.displayMetrics.density
        val dialogCtx = ContextThemeWrapper(activity, MainActivity.LIGHT_DIALOG)
        val pad = (20 * density).toInt()
        val note = EditText(dialogCtx).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
            maxLines = 6
            hint = activity.getString(R.string.report_note_hint)
        }
        val contact = EditText(dialogCtx).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            isSingleLine = true
            hint = activity.getString(R.string.report_contact_hint)
            // Prefilled with the contact stored by the last send, or empty the first time.
            setText(prefs.getString(KEY_CONTACT, "") ?: "")
        }
        val pane = LinearLayout(dialogCtx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, (4 * density).toInt(), pad, 0)
            addView(TextView(dialogCtx).apply {
                setText(R.string.report_body)
                textSize = 14f
            })
            addView(note)
            addView(contact)
        }
        AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
            .setTitle(R.string.report_title)
            .setView(pane)
            .setPositiveButton(R.string.report_send) { _, _ ->
                val contactText = contact.text.toString().trim()
                // Saved even when empty, so clearing the field also clears the prefill next time.
                prefs.edit().putString(KEY_CONTACT, contactText).apply()
                // gather runs here, when Send is tapped, so the report reflects the capture at
                // that moment rather than when the dialog opened.
                send(gather(), note.text.toString().trim(), contactText)
            }
            .setNegativeButton(R.string.send_cancel, null)
            .show()
    }

    private fun send(g: Gathered, note: String, contact: String) {
        // The toast is shown from the calling UI thread before the network work moves to the
        // worker thread.
        toast(activity.getString(R.string.report_sending))
        CaptureLog.i(TAG, "report: sending - ${g.roomCount} room(s), capture ${g.captureId}," +
            " log ${g.logText.length} chars, note ${note.length} chars")
        thread(name = "scan-report") {
            // A failing account lookup is treated as no pairing: the default origin is used and
            // the token is null.
            val a = try { account() } catch (_: Exception) { null }
            val origin = a?.origin ?: "https://quillbase.example"
            try {
                // Inside the try: a capture that is not JSON fails the report, not the app.
                val body = body(
                    installId(),
                    appVersion(),
                    listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim(),
                    Build.VERSION.RELEASE ?: "",
                    note, contact, g.captureJson, g.captureId, g.capturedAt, g.logText,
                )
                val api = ScrivnApi(origin, a?.token)
                val id = api.sendReport(body)
                // Only the first eight characters of the returned id go to the log.
                CaptureLog.i(TAG, "report: sent as ${id.take(8)}")
                activity.runOnUiThread {
                    // The send can finish after the activity has closed, so no dialog is shown on
                    // a finishing or destroyed activity.
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
                        .setTitle(R.string.report_sent_title)
                        .setMessage(R.string.report_sent_body)
                        .setPositiveButton(R.string.howto_close, null)
                        .show()
                }
            } catch (e: Exception) {
                // The status comes from a ScrivnApi.Failure and is 0 for any other exception,
                // including a capture that fails to parse as JSON.
                CaptureLog.w(TAG, "report: not sent - ${(e as? ScrivnApi.Failure)?.status ?: 0} ${e.message}")
                activity.runOnUiThread {
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    // Retry calls send again with the same note, contact and Gathered, which
                    // rebuilds the body on a new thread.
                    AlertDialog.Builder(activity, MainActivity.LIGHT_DIALOG)
                        .setTitle(R.string.report_failed_title)
                        .setMessage(e.message ?: "Could not reach Quillbase. Check the connection and try again.")
                        .setPositiveButton(R.string.report_retry) { _, _ -> send(g, note, contact) }
                        .setNegativeButton(R.string.send_cancel, null)
                        .show()
                }
            }
        }
    }

    /**
     * Generated once and then reused; apply writes it asynchronously, but the value is returned at
     * once, so this report already carries it.
     */
    private fun installId(): String {
        val existing = prefs.getString(KEY_INSTALL, null)
        if (existing != null) return existing
        val generated = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALL, generated).apply()
        return generated
    }

    /**
     * Any failure looking up the package, or a null versionName, yields an empty string.
     */
    private fun appVersion(): String = try {
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
    } catch (_: Exception) {
        ""
    }

    private fun toast(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Compared with String.length, so the limit counts UTF-16 characters, not bytes.
         */
        const val MAX_BODY_CHARS = 3_800_000

        private const val TAG = "ScanReport"
        /** A random id generated once per install. */
        private const val KEY_INSTALL = "report_install_id"
        /** The contact last entered, prefilled in the dialog. */
        private const val KEY_CONTACT = "report_contact"

        /** The report document: JSONObject so every value is escaped correctly. The log
         *  is gzipped; it is the large part. Body stays under MAX_BODY_CHARS by
         *  dropping the OLDEST log lines — the tail survives. */
        fun body(
            installId: String,
            appVersion: String,
            device: String,
            android: String,
            note: String,
            contact: String,
            captureJson: String?,
            captureId: String,
            capturedAt: String,
            logText: String,
        ): String {
            // Each pass rebuilds the whole document, because only the serialised length shows
            // whether it fits.
            var log = logText
            while (true) {
                val body = JSONObject()
                    .put("installId", installId)
                    .put("appVersion", appVersion)
                    .put("device", device)
                    .put("android", android)
                    .put("note", note)
                    .put("contact", contact)
                    .put("capture", if (captureJson != null) JSONObject(captureJson) else JSONObject.NULL)
                    .put("captureId", captureId)
                    .put("capturedAt", capturedAt)
                    .put("logGz", if (log.isEmpty()) JSONObject.NULL else gzipBase64(log))
                    .toString()
                // An empty log is sent as null and cannot shrink further, so the body is returned
                // even if it is still too long.
                if (body.length <= MAX_BODY_CHARS || log.isEmpty()) return body
                val lines = log.split('\n')
                // Keeps the newer half, rounded down: 10 lines keep the last 5 behind a "5 earlier
                // line(s)" marker; a later pass counts that marker among the lines it drops.
                val keep = lines.takeLast(lines.size / 2)
                val shorter = "=== ${lines.size - keep.size} earlier line(s) left out to fit ===\n" +
                    keep.joinToString("\n")
                // Nothing more can be dropped from the log.
                if (shorter == log) return body
                log = shorter
            }
        }

        /** Gzip + base64. */
        fun gzipBase64(text: String): String {
            val out = ByteArrayOutputStream()
            // use closes the gzip stream, which writes the trailer before out is read.
            GZIPOutputStream(out).use { it.write(text.toByteArray(Charsets.UTF_8)) }
            return Base64.getEncoder().encodeToString(out.toByteArray())
        }

        /** The last crash report, if there is one, followed by the app's recent log. */
        fun logText(context: Context): String {
            // Null when there is no crash record, in which case only the recent log is returned.
            val crash = CaptureLog.readCrash(File(context.filesDir, "last_crash.txt"))
            return (if (crash != null) crash + "\n=== the app's recent log ===\n" else "") +
                CaptureLog.recentText()
        }
    }
}
