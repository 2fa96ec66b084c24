package com.solnovo.arcapture

import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Captures waiting to be sent to Scrivn.
 *
 * On disk one directory holds one capture: entry.json, the JSON of each part
 * exactly as it was handed in, and the photographs beside it as files.
 */
class SendQueue(private val dir: File) {

    /** One part of the capture, as stored. */
    data class Part(
        val level: Int,
        val name: String?,
        val roomCount: Int,
        val photos: List<Photo>,
        /** Null until its JSON has landed. */
        val scanId: String? = null,
        val sent: Set<Int> = emptySet(),
        val skipped: Set<Int> = emptySet(),
        val notes: List<String> = emptyList(),
        val roomsLanded: Int = 0,
    ) {
        val photosLeft: List<Photo> get() = photos.filter { it.n !in sent && it.n !in skipped }
    }

    data class Photo(val n: Int, val file: String)

    /** A part handed to [add]: its JSON and its photographs by slot number. */
    class NewPart(
        val level: Int,
        val name: String?,
        val roomCount: Int,
        val tapsJson: String,
        val photos: List<Pair<Int, File>>,
    )

    /** One capture, queued until its scans and photographs have been sent. */
    data class Entry(
        val id: String,
        val captureId: String,
        val capturedAt: String,
        val claimId: String?,
        val claimTitle: String?,
        val level: Int,
        val exteriorSides: Int,
        val parts: List<Part>,
        val queuedAt: Long,
        val createdClaim: Boolean = false,
        val url: String? = null,
        /**
         * Why the entry is held: Scrivn refused it, or its files could not be
         * read. While set, [drain] skips it until [retry] or [remove].
         */
        val refused: String? = null,
    ) {
        /** Whether any part has already reached Scrivn. */
        val started: Boolean get() = parts.any { it.scanId != null }
        val roomCount: Int get() = parts.sumOf { it.roomCount }
        val photoCount: Int get() = parts.sumOf { it.photos.size }
    }

    /** Id of the entry being sent right now; its folder is left alone. */
    @Volatile private var sending: String? = null

    /** Guards every path that reads or mutates the queue's folders. */
    private val lock = Any()

    fun add(
        captureId: String,
        capturedAt: String,
        claimId: String?,
        claimTitle: String?,
        level: Int,
        exteriorSides: Int,
        parts: List<NewPart>,
        now: Long = System.currentTimeMillis(),
    ): Entry = synchronized(lock) {
        // Earlier queued copies of the same capture that have not started
        // sending are replaced by this one.
        for (queued in entries()) {
            // Entries that have already sent a scan, and the one being sent now, are kept, so
            // nothing Scrivn already holds is dropped.
            if (queued.captureId == captureId && !queued.started && queued.id != sending) remove(queued.id)
        }

        // Example: now 42 and captureId "abcdef123456" give "42-abcdef12".
        val id = "$now-${captureId.take(8)}"
        val folder = File(dir, id)
        folder.mkdirs()
        val added = parts.mapIndexed { index, part ->
            File(folder, "part$index.json").writeText(part.tapsJson)
            // The photographs are kept as the camera wrote them, never re-encoded.
            val photos = buildList {
                for ((n, source) in part.photos) {
                    val name = "p${index}_$n.jpg"
                    if (keep(source, File(folder, name))) add(Photo(n, name))
                }
            }
            Part(
                level = part.level,
                name = part.name,
                roomCount = part.roomCount,
                photos = photos,
                // Photographs that could not be kept count as skipped.
                skipped = part.photos.map { it.first }.toSet() - photos.map { it.n }.toSet(),
            )
        }

        val entry = Entry(
            id = id,
            captureId = captureId,
            capturedAt = capturedAt,
            claimId = claimId,
            claimTitle = claimTitle,
            level = level,
            exteriorSides = exteriorSides,
            parts = added,
            queuedAt = now,
        )
        write(entry)
        entry
    }

    /** Everything waiting, oldest first. */
    fun entries(): List<Entry> = synchronized(lock) {
        (dir.listFiles { f -> f.isDirectory } ?: return emptyList())
            // A folder whose entry.json cannot be parsed is kept on disk, but
            // it is not listed.
            .mapNotNull { folder ->
                val json = File(folder, ENTRY)
                // Each listing parses every entry.json afresh, so callers get a snapshot and never
                // shared state.
                if (json.isFile) try {
                    fromJson(JSONObject(json.readText()))
                } catch (_: Exception) {
                    null
                } else {
                    // A folder without entry.json was never completed by add()
                    // and is removed, unless it is the entry being sent.
                    if (folder.name != sending) folder.deleteRecursively()
                    null
                }
            }
            .sortedBy { it.queuedAt }
    }

    fun remove(id: String) {
        synchronized(lock) {
            File(dir, id).deleteRecursively()
        }
    }

    /** Hand a held entry back to the queue, for once a person has looked. */
    fun retry(id: String) = synchronized(lock) {
        // An id that is not listed, including one whose entry.json cannot be parsed, is left as it
        // is.
        val entry = entries().firstOrNull { it.id == id } ?: return@synchronized
        write(entry.copy(refused = null))
    }

    enum class Stop {
        /** Nothing left, or everything waiting is held for a person. */
        DONE,
        /** Ran out of signal: try again when there's some. */
        OFFLINE,
        /** Scrivn answered 401: the phone is no longer paired. */
        UNPAIRED,
    }

    /** What a drain sent, what it held, and why it stopped. */
    class Result(val landed: List<Entry>, val refused: List<Entry>, val stop: Stop)

    /**
     * photosTotal counts only photographs not skipped at the moment of reporting, so it can shrink
     * during a part.
     */
    class Progress(val entry: Entry, val partIndex: Int, val photosSent: Int, val photosTotal: Int)

    /** The network this queue talks through. */
    interface Port {
        @Throws(ScrivnApi.Failure::class)
        fun sendScan(captureJson: String, claimId: String?, captureId: String, capturedAt: String, level: Int): ScrivnApi.Sent

        fun sendPhoto(scanId: String, n: Int, jpeg: ByteArray)
    }

    /**
     * Works the queue until it runs out or the link stops answering.
     *
     * A photograph Scrivn refuses is skipped; three refusals in a row skip the
     * rest of that part's photographs.
     */
    fun drain(port: Port, progress: (Progress) -> Unit = {}): Result {
        val landed = mutableListOf<Entry>()
        val refused = mutableListOf<Entry>()
        // The list is read once, so entries added while draining wait for the next drain.
        for (entry in entries()) {
            if (entry.refused != null) continue
            // Marks the folder so that entries(), and add() through it, neither deletes nor
            // replaces it mid-send.
            val marked = synchronized(lock) {
                File(dir, entry.id).isDirectory.also { if (it) sending = entry.id }
            }
            // Replaced or removed since the list was read: nothing left to send.
            if (!marked) continue
            try {
                when (val outcome = send(entry, port, progress)) {
                    is Outcome.Landed -> {
                        // Landed entries are deleted from disk, so the Entry returned in Result is
                        // the only copy left.
                        remove(outcome.entry.id)
                        landed.add(outcome.entry)
                    }
                    is Outcome.Refused -> refused.add(outcome.entry)
                    is Outcome.Stopped -> return Result(landed, refused, outcome.stop)
                }
            } finally {
                sending = null
            }
        }
        return Result(landed, refused, Stop.DONE)
    }

    private sealed class Outcome {
        class Landed(val entry: Entry) : Outcome()
        class Refused(val entry: Entry) : Outcome()
        class Stopped(val stop: Stop) : Outcome()
    }

    private fun send(start: Entry, port: Port, progress: (Progress) -> Unit): Outcome {
        val folder = File(dir, start.id)
        // Part levels are sent relative to the first part. With entry.level 1 and part levels 2
        // and 3, the scans go as levels 1 and 2. An entry needs at least one part, since first()
        // throws on an empty list.
        val base = start.parts.first().level
        var entry = start
        for (partIndex in entry.parts.indices) {
            var part = entry.parts[partIndex]
            if (part.scanId == null) {
                // An unreadable file must not wedge the whole queue: the entry
                // is held instead.
                val json = try {
                    File(folder, "part$partIndex.json").readText()
                } catch (_: Exception) {
                    return refuse(entry, "The scan's file on this phone could not be read.")
                }
                val sent = try {
                    // A thrown send leaves part.scanId null, and the next drain sends this scan
                    // again.
                    port.sendScan(json, entry.claimId, entry.captureId, entry.capturedAt, entry.level + (part.level - base))
                } catch (e: Exception) {
                    return failure(e, entry)
                }
                part = part.copy(scanId = sent.scanId, notes = sent.notes, roomsLanded = sent.roomCount)
                // The claim id Scrivn returns replaces the queued one, so later parts go to the
                // same claim. createdClaim is taken only from the first part and never turns back
                // to false.
                entry = entry.copy(
                    parts = entry.parts.toMutableList().also { it[partIndex] = part },
                    createdClaim = entry.createdClaim || (partIndex == 0 && sent.created),
                    url = sent.url,
                    claimId = sent.claimId,
                )
                // Saved as soon as the scan lands, so a restart resumes with its photographs
                // instead of sending the scan again.
                write(entry)
            }

            // The state is written after every change, so photographs already
            // posted are not posted again if the process dies.
            var strikes = 0
            for (photo in part.photosLeft) {
                // Counts leave out skipped photographs: 10 photographs with 2 skipped and 3 sent
                // report 3 of 8.
                progress(Progress(entry, partIndex, part.sent.size, part.photos.count { it.n !in part.skipped }))
                // A photograph that cannot be read is skipped rather than
                // blocking the entry.
                val bytes = try {
                    File(folder, photo.file).readBytes()
                } catch (_: Exception) {
                    part = part.copy(skipped = part.skipped + photo.n)
                    entry = entry.copy(parts = entry.parts.toMutableList().also { it[partIndex] = part })
                    write(entry)
                    continue
                }
                try {
                    // scanId is set here, either stored by an earlier drain or filled in above.
                    port.sendPhoto(part.scanId!!, photo.n, bytes)
                    strikes = 0
                    part = part.copy(sent = part.sent + photo.n)
                } catch (e: Exception) {
                    // Anything that is not a ScrivnApi.Failure has status 0, is never a refusal,
                    // and so stops the drain as OFFLINE.
                    val failure = e as? ScrivnApi.Failure
                    when {
                        // Not retriable, not ours to fix: count it and move on.
                        refusal(failure?.status ?: 0) -> {
                            strikes++
                            part = part.copy(skipped = part.skipped + photo.n)
                        }
                        else -> return failure(e, entry)
                    }
                }
                // Three refusals in a row: skip the rest of this part.
                if (strikes >= 3) part = part.copy(skipped = part.skipped + part.photosLeft.map { it.n })
                entry = entry.copy(parts = entry.parts.toMutableList().also { it[partIndex] = part })
                write(entry)
                if (strikes >= 3) break
            }
        }
        return Outcome.Landed(entry)
    }

    private fun failure(e: Exception, entry: Entry): Outcome {
        val status = (e as? ScrivnApi.Failure)?.status ?: 0
        return when {
            // An unpaired phone stops the whole drain rather than holding this one entry.
            status == 401 -> Outcome.Stopped(Stop.UNPAIRED)
            refusal(status) -> refuse(entry, e.message ?: "Scrivn answered $status.")
            else -> Outcome.Stopped(Stop.OFFLINE)
        }
    }

    /**
     * The held state is written before returning, so later drains skip this entry until retry() or
     * remove().
     */
    private fun refuse(entry: Entry, why: String): Outcome.Refused {
        val held = entry.copy(refused = why)
        write(held)
        return Outcome.Refused(held)
    }

    /** A 4xx that is not transient: something the same bytes would lose again. */
    private fun refusal(status: Int) = status in 400..499 && status != 401 && status != 408 && status != 429

    private fun write(entry: Entry) = synchronized(lock) {
        val folder = File(dir, entry.id)
        // A folder remove() deleted while this entry was in flight is not
        // re-created. Checked under the lock, so a deleted capture never
        // comes back.
        if (!folder.isDirectory) return@synchronized
        // Written to a temporary file first, then renamed over entry.json.
        val temporary = File(folder, "$ENTRY.tmp")
        temporary.writeText(toJson(entry).toString())
        val target = File(folder, ENTRY)
        if (!temporary.renameTo(target)) {
            // The rename failed: remove the old file and try once more.
            target.delete()
            temporary.renameTo(target)
        }
    }

    companion object {
        private const val ENTRY = "entry.json"

        /** Links or copies a picture into the queue directory. */
        fun keep(source: File, target: File): Boolean {
            // A missing source returns false, and add() then records that slot as skipped.
            if (!source.isFile) return false
            return try {
                // A hard link first; a copy where links aren't allowed.
                Files.createLink(target.toPath(), source.toPath())
                true
            } catch (_: Exception) {
                try {
                    source.copyTo(target, overwrite = true)
                    true
                } catch (_: Exception) {
                    false
                }
            }
        }

        /**
         * Sets are written sorted so the same state always gives the same file.
         */
        fun toJson(e: Entry): JSONObject = JSONObject()
            .put("id", e.id)
            .put("captureId", e.captureId)
            .put("capturedAt", e.capturedAt)
            .put("claimId", e.claimId ?: JSONObject.NULL)
            .put("claimTitle", e.claimTitle ?: JSONObject.NULL)
            .put("level", e.level)
            .put("exteriorSides", e.exteriorSides)
            .put("queuedAt", e.queuedAt)
            .put("createdClaim", e.createdClaim)
            .put("url", e.url ?: JSONObject.NULL)
            .put("refused", e.refused ?: JSONObject.NULL)
            .put("parts", JSONArray(e.parts.map { part ->
                JSONObject()
                    .put("level", part.level)
                    .put("name", part.name ?: JSONObject.NULL)
                    .put("roomCount", part.roomCount)
                    .put("photos", JSONArray(part.photos.map { p ->
                        JSONObject().put("n", p.n).put("file", p.file)
                    }))
                    .put("scanId", part.scanId ?: JSONObject.NULL)
                    .put("sent", JSONArray(part.sent.sorted()))
                    .put("skipped", JSONArray(part.skipped.sorted()))
                    .put("notes", JSONArray(part.notes))
                    .put("roomsLanded", part.roomsLanded)
            }))

        /**
         * A missing required key throws, and entries() then leaves that folder unlisted. Optional
         * keys default to 0, false or empty.
         */
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): Entry = Entry(
            id = o.getString("id"),
            captureId = o.getString("captureId"),
            capturedAt = o.getString("capturedAt"),
            claimId = o.text("claimId"),
            claimTitle = o.text("claimTitle"),
            level = o.getInt("level"),
            exteriorSides = o.optInt("exteriorSides", 0),
            queuedAt = o.getLong("queuedAt"),
            createdClaim = o.optBoolean("createdClaim", false),
            url = o.text("url"),
            refused = o.text("refused"),
            parts = (0 until o.getJSONArray("parts").length()).map { j ->
                val part = o.getJSONArray("parts").getJSONObject(j)
                Part(
                    level = part.getInt("level"),
                    name = part.text("name"),
                    roomCount = part.optInt("roomCount", 0),
                    photos = (0 until part.getJSONArray("photos").length()).map { k ->
                        val p = part.getJSONArray("photos").getJSONObject(k)
                        Photo(p.getInt("n"), p.getString("file"))
                    },
                    scanId = part.text("scanId"),
                    sent = ints(part.optJSONArray("sent")),
                    skipped = ints(part.optJSONArray("skipped")),
                    notes = part.optJSONArray("notes")?.let {
                        (0 until it.length()).map { i -> it.getString(i) }
                    } ?: emptyList(),
                    roomsLanded = part.optInt("roomsLanded", 0),
                )
            },
        )

        /**
         * A missing key, JSON null or an empty string all read as null.
         */
        private fun JSONObject.text(key: String): String? =
            if (isNull(key)) null else optString(key, "").ifEmpty { null }

        private fun ints(a: JSONArray?): Set<Int> = a?.let { arr ->
            (0 until arr.length()).map { arr.getInt(it) }.toSet()
        } ?: emptySet()
    }
}
