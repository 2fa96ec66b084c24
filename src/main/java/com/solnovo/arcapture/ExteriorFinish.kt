package com.solnovo.arcapture

import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The exterior finish, kept as a JSON document: what was tapped on the phone (a
 * typed pitch, an end said gable or hip, walls left out, a garage door width,
 * the acceptance) and the cloud's reading, read back out into [Summary].
 */
object ExteriorFinish {

    const val FORMAT = "scrivn-finish/1"

    /** An empty finish, the value while none has been tapped. */
    fun empty(): String = JSONObject().put("format", FORMAT).toString()

    /**
     * Never throws. Null, blank or malformed text gives a fresh finish, so whatever a malformed
     * finish held is dropped. An object without a format tag gets one added.
     */
    private fun of(finish: String?): JSONObject =
        try {
            if (finish.isNullOrBlank()) JSONObject().put("format", FORMAT)
            else JSONObject(finish).also { if (!it.has("format")) it.put("format", FORMAT) }
        } catch (e: JSONException) {
            JSONObject().put("format", FORMAT)
        }

    /** The pitch typed by hand, in /12, rounded to hundredths. Null clears it.
     * Either way the acceptance is dropped. */
    fun withPitch(finish: String?, pitch: Float?): String {
        val json = of(finish)
        // Math.round on a Float gives an Int, so 4.256 becomes 426 and then 4.26.
        if (pitch == null) json.remove("pitch") else json.put("pitch", Math.round(pitch * 100) / 100.0)
        // The accepted reading no longer matches what was tapped.
        json.remove("acceptedAt")
        return json.toString()
    }

    /** An end said by hand: [kind] must be "gable" or "hip". */
    fun withEnd(finish: String?, index: Int, kind: String): String {
        // Any other kind throws IllegalArgumentException, with the kind as its message.
        require(kind == "gable" || kind == "hip") { kind }
        val json = of(finish)
        // Ends are keyed by the index as a string, and a repeated index overwrites the earlier
        // kind.
        val ends = json.optJSONObject("ends") ?: JSONObject()
        ends.put(index.toString(), kind)
        json.put("ends", ends)
        json.remove("acceptedAt")
        return json.toString()
    }

    /**
     * Whether this side's walls are counted. The acceptance is dropped only when
     * the value changes; a side with no walls entry is left as it is.
     */
    fun withWallsTaken(finish: String?, index: Int, taken: Boolean): String {
        val json = of(finish)
        // With no side or walls entry, the finish is returned as it was, acceptance included.
        val sides = json.optJSONObject("sides") ?: return json.toString()
        val side = sides.optJSONObject(index.toString()) ?: return json.toString()
        val walls = side.optJSONObject("walls") ?: return json.toString()
        // A walls entry with no "taken" key counts as taken. Setting true there changes nothing,
        // and the acceptance stays.
        if (walls.optBoolean("taken", true) != taken) {
            walls.put("taken", taken)
            json.remove("acceptedAt")
        }
        return json.toString()
    }

    /** Every side's walls, left out or counted back in. */
    fun withAllWallsTaken(finish: String?, taken: Boolean): String {
        // Keys are walked on their own parse of the finish, so rewriting result on each pass
        // leaves that walk alone. Keys that are not integers are skipped.
        var result = of(finish).toString()
        val sides = JSONObject(result).optJSONObject("sides") ?: return result
        for (key in sides.keys()) {
            val index = key.toIntOrNull() ?: continue
            result = withWallsTaken(result, index, taken)
        }
        return result
    }

    /** The garage door, measured by hand, in feet rounded to thousandths. Null
     * clears it. Either way the acceptance is dropped. */
    fun withGarageDoor(finish: String?, feet: Float?): String {
        val json = of(finish)
        if (feet == null) json.remove("garageDoorFeet")
        else json.put("garageDoorFeet", Math.round(feet * 1000) / 1000.0)
        json.remove("acceptedAt")
        return json.toString()
    }

    /** The garage door's measured width, in feet, or null when none. */
    fun garageDoor(finish: String?): Float? {
        val json = of(finish)
        if (!json.has("garageDoorFeet") || json.isNull("garageDoorFeet")) return null
        // optDouble gives NaN when the stored value is not a number. NaN, zero and negative widths
        // all read as no door.
        return json.optDouble("garageDoorFeet").toFloat().takeUnless { it.isNaN() || it <= 0f }
    }

    /** The finish marked accepted at [atIso]. */
    fun accepted(finish: String?, atIso: String): String =
        of(finish).put("acceptedAt", atIso).toString()

    /** Whether the reading was accepted on the phone. */
    fun isAccepted(finish: String?): Boolean =
        of(finish).optString("acceptedAt", "").let { it.isNotEmpty() && it != "null" }

    /** The pitch that was typed, in /12. Null when none was. */
    fun typedPitch(finish: String?): Float? {
        val json = of(finish)
        if (!json.has("pitch") || json.isNull("pitch")) return null
        // Unlike the garage door, a pitch of 0 is kept, since the typed range allows 0.
        return json.optDouble("pitch").toFloat().takeUnless { it.isNaN() }
    }

    /**
     * Forget what was tapped for a side (its walls and its end) by index.
     */
    fun withoutSide(finish: String?, index: Int): String? {
        // A null finish stays null here, while the other setters build a new one. A blank finish
        // still becomes a fresh one.
        if (finish == null) return null
        val json = of(finish)
        json.optJSONObject("sides")?.remove(index.toString())
        // Ends share their index keys with sides, so both are dropped for the same index.
        json.optJSONObject("ends")?.remove(index.toString())
        return json.toString()
    }

    /**
     * A pitch as typed: "4", "4/12" or "6 in 12", from 0 to 24. Null when the
     * text is not one.
     */
    fun parsePitch(text: String): Float? {
        // " in " becomes "/" before spaces are stripped; in the other order "6 in 12" would turn
        // into "6in12" and fail. Example: " 6 IN 12 " gives "6/12" and then 6.
        val cleaned = text.trim().lowercase(Locale.US).replace(" in ", "/").replace(" ", "")
        // Only /12 is taken as a denominator, so "6/10" is rejected. There is no sign, so negative
        // values are rejected too.
        val match = Regex("""^(\d+(?:\.\d+)?)(?:/12)?$""").find(cleaned) ?: return null
        val value = match.groupValues[1].toFloatOrNull() ?: return null
        // Both ends are inclusive: "0" and "24/12" pass, "24.5" does not.
        return value.takeIf { it in 0f..24f }
    }

    // ---- reading report -----------------------------------------------------------

    /**
     * A side's walls as the reading left them.
     */
    class Walls(
        val read: Boolean,
        val taken: Boolean,
        val shapes: Boolean,
        val openings: Int,
        val wallTop: Boolean,
        val words: String,
        val complete: Boolean,
    ) {
        /**
         * True when anything at all was read off the photo: shapes, at least one opening, or the
         * wall top.
         */
        val fromPhoto get() = shapes || openings > 0 || wallTop
    }

    class SideRead(
        val index: Int,
        val name: String,
        val photos: List<Int>,
        val toRead: Boolean,
        val said: List<String>,
        val walls: Walls? = null,
        val elevation: String? = null,
    )

    /** A roof end as the reader left it: `kind` "gable" or "hip", and `how` it was decided. */
    class End(val index: Int, val name: String, val kind: String, val how: String)

    class Roof(
        val pitchText: String,
        val pitchSource: String,
        val pitchWords: String,
        val squares: String,
        val lines: String,
        val eave: String,
        val rake: String,
        val ends: List<End>,
        val sections: List<Pair<String, String>>,
    )

    class Summary(
        val engine: String,
        val closes: Boolean,
        val reason: String?,
        val sides: List<SideRead>,
        val roof: Roof?,
        val assumed: List<String>,
        val notes: List<String>,
        val picture: String?,
        /** Sides not counted for want of a height. */
        val uncounted: List<String> = emptyList(),
        /** Names of the sides not seen in a photo, their height taken from the
         * walls beside them. */
        val notSeen: List<String> = emptyList(),
        /** Names of the sides whose wall top was not read off the photo. */
        val topNotRead: List<String> = emptyList(),
        /** The sizes line, or null when none was sent. */
        val sizes: String? = null,
        /** Self-check lines about the sizes, shown as checks. */
        val sizesFlags: List<String> = emptyList(),
    ) {
        /** Sides whose photo has not been read yet. */
        val toRead: List<SideRead> get() = sides.filter { it.toRead }
    }

    /** What the cloud reply sent back, read out. */
    fun parseSummary(json: String): Summary {
        // Unlike `of`, this throws JSONException on a malformed reply. Missing fields take the
        // defaults below.
        val body = JSONObject(json)
        val sides = objects(body.optJSONArray("sides")).map { side ->
            val walls = side.optJSONObject("walls")
            // With no fromPhoto object, shapes and wallTop read false and openings reads 0.
            val seen = walls?.optJSONObject("fromPhoto")
            SideRead(
                index = side.optInt("index", -1),
                name = side.optString("name", ""),
                photos = ints(side.optJSONArray("photos")),
                toRead = side.optBoolean("toRead", false),
                said = strings(side.optJSONArray("said")),
                walls = walls?.let {
                    // Missing "taken" and "complete" both default to true. Missing "read" defaults
                    // to false.
                    Walls(
                        read = it.optBoolean("read", false),
                        taken = it.optBoolean("taken", true),
                        shapes = seen?.optBoolean("shapes", false) ?: false,
                        openings = seen?.optInt("openings", 0) ?: 0,
                        wallTop = seen?.optBoolean("wallTop", false) ?: false,
                        words = it.optString("words", ""),
                        complete = it.optBoolean("complete", true),
                    )
                },
                elevation = pngOf(side, "elevation"),
            )
        }
        // With no roof object this is null, and `lines` then says why.
        val roof = body.optJSONObject("roof")?.let { r ->
            Roof(
                pitchText = r.optString("pitchText", ""),
                pitchSource = r.optString("pitchSource", "assumed"),
                pitchWords = r.optString("pitchWords", ""),
                squares = r.optString("squares", ""),
                lines = r.optString("lines", ""),
                eave = r.optString("eave", ""),
                rake = r.optString("rake", ""),
                ends = objects(r.optJSONArray("ends")).map { e ->
                    End(e.optInt("index", -1), e.optString("name", ""), e.optString("kind", "gable"), e.optString("how", "assumed"))
                },
                sections = objects(r.optJSONArray("sections")).map { it.optString("name", "") to it.optString("pitch", "") },
            )
        }
        // The plan picture, or the footprint when there is no plan.
        val picture = listOf("plan", "footprint").firstNotNullOfOrNull { pngOf(body, it) }
        // isNull covers both a missing key and JSON null. An empty string is also taken as none.
        return Summary(
            engine = body.optString("engine", ""),
            closes = body.optBoolean("closes", false),
            reason = if (body.isNull("reason")) null else body.optString("reason", "").takeIf { it.isNotEmpty() },
            sides = sides,
            roof = roof,
            assumed = strings(body.optJSONArray("assumed")),
            notes = strings(body.optJSONArray("notes")),
            picture = picture,
            uncounted = strings(body.optJSONArray("uncounted")),
            notSeen = strings(body.optJSONObject("neighbours")?.optJSONArray("notSeen")),
            topNotRead = strings(body.optJSONObject("neighbours")?.optJSONArray("topNotRead")),
            sizes = if (body.isNull("sizes")) null else body.optString("sizes", "").takeIf { it.isNotEmpty() },
            sizesFlags = strings(body.optJSONArray("sizesFlags")),
        )
    }

    /** The PNG data URL under [key], or null when there is none. */
    private fun pngOf(o: JSONObject, key: String): String? {
        // Only PNG data URLs are kept; any other string gives null.
        if (o.isNull(key)) return null
        val value = o.optString(key, "")
        return value.takeIf { it.startsWith("data:image/png;base64,") }
    }

    /**
     * The roof and sides as readout lines, with every fallback said by name.
     */
    fun lines(s: Summary, accepted: Boolean): List<String> {
        val out = mutableListOf<String>()
        val roof = s.roof
        if (roof == null) {
            // A closed outline that still has no roof reads differently from an outline that does
            // not close.
            val why = if (s.closes) "No roof could be drawn for this outline." else "No roof yet: ${s.reason ?: "the sides don't go all the way round"}."
            out.add(why)
        } else {
            // Where the pitch came from.
            val from = when (roof.pitchSource) {
                "photos" -> " (from photos)"
                "typed" -> " (typed)"
                "sides" -> " (from the gables the phone measured)"
                else -> " (assumed)"
            }
            out.add("${roof.squares} SQ \u00b7 pitch ${roof.pitchText}$from")
            out.add("Pitch: ${roof.pitchWords}")
            // One line per roof section.
            for (section in roof.sections) out.add("${section.first}: ${section.second}")
            out.add("Overhangs: eave ${roof.eave} \u00b7 rake ${roof.rake}")
            if (roof.ends.isNotEmpty()) {
                // A `how` other than "assumed" or "photo" adds no suffix.
                out.add("Ends: ${roof.ends.joinToString(" \u00b7 ") { "${it.name} ${it.kind}" + when (it.how) { "assumed" -> " (assumed)"; "photo" -> " (photo)"; else -> "" } }}")
            }
            out.add(roof.lines)
        }
        for (side in s.sides) {
            val said = when {
                // An unread photo takes precedence over whatever was said for the side.
                side.toRead -> "photo not read yet"
                side.said.isEmpty() -> "read"
                else -> side.said.joinToString(", ")
            }
            out.add("${side.name}: $said")
            // The reading of this side's walls, in words.
            side.walls?.words?.takeIf { it.isNotEmpty() }?.let { out.add("${side.name} $it") }
        }
        // Sides left out for want of a height: named, and how to fix it.
        if (s.uncounted.isNotEmpty()) {
            out.add("Not counted, no height: ${s.uncounted.joinToString(", ")}. Tap an eave, or Finish to read the photo.")
        }
        s.sizes?.let { out.add(it) }
        for (flag in s.sizesFlags) out.add("Check: $flag")
        if (s.notSeen.isNotEmpty()) {
            out.add("Not seen in a photo, height from the walls beside them: ${s.notSeen.joinToString(", ")}.")
        }
        if (s.topNotRead.isNotEmpty()) {
            out.add("Wall top not read off the photo, height from the walls beside them: ${s.topNotRead.joinToString(", ")}.")
        }
        if (s.assumed.isNotEmpty()) {
            out.add("Assumed: ${s.assumed.joinToString(" ")}")
        }
        for (note in s.notes) out.add("Check: $note")
        if (accepted) out.add("Accepted on the phone.")
        return out
    }

    /** What the server said back, in words a phone can show. */
    fun failureLine(status: Int, message: String?): String = when (status) {
        // 0 is no signal; 401 and 402 are answers from the server.
        0 -> "No signal: the roof and walls stay as tapped (4/12 assumed where nothing measured it; a side with only its corners is not counted). Press Finish again when there is signal."
        401 -> "Sign in to Scrivn (Account) to read the roof off the photos. Until then the roof is assumed at 4/12, and you can type the pitch."
        // The server's own message comes first, with a fixed line only when it sent none.
        402 -> message ?: "No free scans left this month: the roof stays as it is."
        else -> (message ?: "Scrivn could not read the photo.") + " The roof stays as it is; press Finish again to retry."
    }

    // ---- json to kotlin ---------------------------------------------------------

    private fun objects(array: JSONArray?): List<JSONObject> {
        if (array == null) return emptyList()
        // Entries that are not objects are dropped.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    private fun strings(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        // Null entries are dropped, and other values are kept as their string form.
        return (0 until array.length()).mapNotNull { if (array.isNull(it)) null else array.optString(it, "") }
    }

    private fun ints(array: JSONArray?): List<Int> {
        if (array == null) return emptyList()
        // Unlike `objects` and `strings`, nothing is dropped here: optInt gives 0 for a
        // non-number, so every position stays.
        return (0 until array.length()).map { array.optInt(it) }
    }
}
