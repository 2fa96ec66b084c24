package com.solnovo.arcapture

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps what the app remembers locally about the free scans: the last known
 * status ([FreeScans.Known]) and two small ledgers of capture ids, those
 * already counted and those still pending.
 */
class ScanUseStore(context: Context) {

    /**
     * One file holds the status and both ledgers, so clear() wipes all three together.
     */
    private val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** The last remembered status, or null when there is none or it can't be read. */
    fun known(): FreeScans.Known? = try {
        // Malformed JSON or a missing required key throws and ends in the catch, so it reads the
        // same as nothing stored.
        prefs.getString(KEY_KNOWN, null)?.let { raw ->
            val o = JSONObject(raw)
            FreeScans.Known(
                unlimited = o.getBoolean("unlimited"),
                used = o.getInt("used"),
                limit = if (o.isNull("limit")) null else o.getInt("limit"),
                resetsAtMillis = o.getLong("resetsAt"),
                summary = o.optString("summary", ""),
            )
        }
    } catch (e: Exception) {
        null
    }

    /** Stores [known], or forgets the stored status when it is null. */
    fun remember(known: FreeScans.Known?) {
        if (known == null) {
            prefs.edit().remove(KEY_KNOWN).apply()
            return
        }
        // A null limit is written as JSON null, which known() turns back into null through isNull.
        val raw = JSONObject()
            .put("unlimited", known.unlimited)
            .put("used", known.used)
            .put("limit", known.limit ?: JSONObject.NULL)
            .put("resetsAt", known.resetsAtMillis)
            .put("summary", known.summary)
        prefs.edit().putString(KEY_KNOWN, raw.toString()).apply()
    }

    /** Capture ids already counted, oldest first, at most [MAX_IDS] of them. */
    fun counted(): List<String> = list(KEY_COUNTED)

    fun isCounted(captureId: String): Boolean = captureId in counted()

    /**
     * Removing before appending moves a repeated id to the newest end instead of duplicating it;
     * takeLast then drops the oldest past MAX_IDS.
     */
    fun markCounted(captureId: String) =
        put(KEY_COUNTED, (counted() - captureId + captureId).takeLast(MAX_IDS))

    /** Capture ids still waiting to be sent, oldest first, at most [MAX_IDS] of them. */
    fun pending(): List<String> = list(KEY_PENDING)

    fun addPending(captureId: String) =
        put(KEY_PENDING, (pending() - captureId + captureId).takeLast(MAX_IDS))

    /**
     * Removing an id that isn't there rewrites the list unchanged.
     */
    fun removePending(captureId: String) = put(KEY_PENDING, pending() - captureId)

    fun clear() {
        prefs.edit().clear().apply()
    }

    /**
     * An unreadable stored list reads as empty, and the next put overwrites it.
     */
    private fun list(key: String): List<String> = try {
        val a = JSONArray(prefs.getString(key, "[]"))
        (0 until a.length()).map { a.getString(it) }
    } catch (e: Exception) {
        emptyList()
    }

    private fun put(key: String, ids: List<String>) {
        prefs.edit().putString(key, JSONArray(ids).toString()).apply()
    }

    companion object {
        private const val FILE = "scrivn_scans"
        private const val KEY_KNOWN = "known"
        private const val KEY_COUNTED = "counted"
        private const val KEY_PENDING = "pending"

        private const val MAX_IDS = 200
    }
}
