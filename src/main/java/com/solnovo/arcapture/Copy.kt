/*
 * Turns the capture model's raw status text into the copy shown on screen, and builds a few
 * prompts of its own. line() keeps only the first line of the model text and tries each entry of
 * RULES in list order. The first regex that matches hands its MatchResult to a composer, which
 * often goes through shared helpers such as roomClosed, wallSet and wallRead. Text that no rule
 * matches goes through plain(). isGuidance and afterDepthBack compare against the translated
 * constants, so they expect text that has already been through line() or a prompt builder, not raw
 * model text.
 */
package com.solnovo.arcapture

import java.util.Locale

/**
 * Translates the capture model's guidance lines into the words shown on
 * screen. Every line that reaches the surface passes through [line]: the
 * first matching rule wins, and anything unmatched gets a mechanical cleanup.
 */
object Copy {

    /** Stretch re-alignments turned by fewer degrees than this are left unsaid. */
    const val QUIET_TURN_DEG = 5

    /**
     * The degrees a stretch re-alignment turned, as reported in [model], or
     * null when there is none or it turned less than [QUIET_TURN_DEG].
     */
    fun stretchTurnedDeg(model: String): Int? {
        // find searches the whole model text, not just its start. "…Stretch re-aligned to the
        // walls (12 deg)" yields 12, while a 3-degree turn falls below QUIET_TURN_DEG and yields
        // null.
        val m = STRETCH.find(model) ?: return null
        // The group only ever holds digits, but a run too long for Int makes toIntOrNull return
        // null, so the turn goes unreported instead of throwing.
        val deg = m.groupValues[1].toIntOrNull() ?: return null
        return if (deg >= QUIET_TURN_DEG) deg else null
    }

    /** The opening prompt for room [n]. */
    fun warmUp(n: Int): String = String.format(Locale.US, WARM_UP, n)

    /**
     * The reminder to tape one wall per room for true sizes, naming the rooms
     * still untaped. Null once no room is left untaped.
     */
    fun tapeReminder(untaped: List<String>, current: String, roomCount: Int): String? {
        // An empty list means every room is taped, so there is nothing to remind about.
        if (untaped.isEmpty()) return null
        // This branch runs when only the room being tapped is still untaped. The room is named
        // only when there is more than one room, so a one-room job reads "Tape one wall for true
        // sizes — …".
        val where = if (untaped == listOf(current)) {
            "Tape one wall${if (roomCount > 1) " in $current" else ""} " +
                "for true sizes — tap its longest wall's length, type your tape, " +
                "tick Scale the whole room"
        } else {
            // "every room" is used when the untaped count equals roomCount. Otherwise the names
            // are joined, so ["Room 1","Room 2","Room 3"] out of 4 reads "Room 1, Room 2 and Room
            // 3".
            val places = if (untaped.size == roomCount) "every room" else joined(untaped)
            "Tape one wall in $places for true sizes — tap a room's name, " +
                    "then its longest wall's length; type your tape, tick Scale the whole room"
        }
        return where
    }

    /**
     * Uses commas, then " and " before the last name, with no serial comma. It needs a non-empty
     * list because names.last() throws on empty; tapeReminder returns before reaching it in that
     * case.
     */
    private fun joined(names: List<String>): String =
        if (names.size == 1) names[0]
        else names.dropLast(1).joinToString(", ") + " and " + names.last()

    /**
     * Whether [line] is an ambient read ("Too plain", "Room's dim", the
     * warm-up prompt) rather than a response to something the user did.
     */
    fun isGuidance(line: String): Boolean {
        // PLAIN and DIM are checked first. Otherwise the room number is parsed from a leading
        // "Room N ", and the line counts only if it equals warmUp(N) exactly. "Room 2 · look round
        // it slowly first" is true, and "Room 2 started — …" is false. The return inside the elvis
        // exits the whole function with false when there is no room number.
        return line == PLAIN || line == DIM || line == warmUp(ROOM_N.find(line)
            ?.groupValues?.get(1)?.toIntOrNull() ?: return false)
    }

    /**
     * Pairs a pattern with a composer that builds the display text from that pattern's capture
     * groups.
     */
    private class Rule(val regex: Regex, val line: (MatchResult) -> String)

    /**
     * Each pattern is compiled once, when RULES is first initialised, not on every call to line().
     */
    private fun rule(pattern: String, line: (MatchResult) -> String) =
        Rule(pattern.toRegex(), line)

    /**
     * First matching rule wins; unmatched lines still get the mechanical
     * cleanup at the end.
     */
    fun line(model: String): String {
        /**
         * Only the first line of multi-line model text is translated, and anything after the first
         * line break is dropped.
         */
        val input = model.lineSequence().firstOrNull()?.trim().orEmpty()
        /**
         * Blank or whitespace-only input returns the empty string without consulting any rule.
         */
        if (input.isEmpty()) return ""
        /**
         * Order is significant. Every pattern is anchored with ^, so an earlier, more specific
         * rule such as the open-span corner shadows the general "Corner N set" rule below it.
         */
        for (r in RULES) {
            // Because each pattern is anchored at the start, find acts as a prefix match. Text
            // past the matched part is ignored unless a group captures it.
            val m = r.regex.find(input) ?: continue
            return r.line(m)
        }
        return plain(input)
    }

    /**
     * The line to show once depth is back. Null unless [modelLine] is one of
     * the depth lines; otherwise the translated check prompt while checking,
     * else the next line.
     */
    fun afterDepthBack(
        modelLine: String,
        checking: Boolean,
        checkPrompt: () -> String,
        nextLine: () -> String,
    ): String? {
        // The comparison is against lines that have already been translated.
        val settles = modelLine == SWAY ||
            modelLine == HOLD_ON ||
            modelLine == DEPTH_GIVEN_UP
        // Raw model text never equals these constants, so callers must pass the line as it was
        // shown.
        if (!settles) return null
        // Only the chosen lambda is invoked. The check prompt is model text and is translated;
        // nextLine's result is returned as it is.
        return if (checking) line(checkPrompt()) else nextLine()
    }

    /**
     * Keeps only feet and inches: metres are dropped or converted, and the
     * "estimated", "no anchor" and "est." markers are removed.
     */
    fun feetInchesOnly(text: String): String {
        // Metres that already carry a feet reading keep just that reading, so "2.44 m (8'0\")"
        // becomes "8'0\"". This step has to come before BARE_METRES, or the metres would be
        // converted and the parenthesised feet would remain as a second copy.
        var s = METRES_WITH_FEET.replace(text) { it.groupValues[1] }
        // Bare metres -> feet/inches, one conversion everywhere the user reads.
        s = BARE_METRES.replace(s) { TapSketch.feetInches(it.groupValues[1].toFloat()) }
        // Both the spaced and unspaced forms are removed, so no stray space is left either way.
        s = s.replace(" (estimated)", "").replace("(estimated)", "")
            .replace(" (no anchor)", "").replace("(no anchor)", "")
        // " est." is removed only when followed by whitespace, ")" or the end of the text. "8'0\"
        // est.)" becomes "8'0\")", and a word merely starting with "est." is left alone.
        s = EST.replace(s, "")
        // Width x depth reads with a times sign.
        s = DIMS_X.replace(s) { "${it.groupValues[1]} × ${it.groupValues[2]}" }
        return s
    }

    /**
     * The step indicator for an item mid-placement — "Door 1 · tap 2 of 2",
     * "Stairs · tap 3 of 4". Null when no item is mid-placement
     * (pendingTaps == 0), for corners and wall ends, and once all taps are in.
     *
     * [name] overrides the type's display name.
     */
    fun stepIndicator(
        pendingLabel: TapSketch.Label?,
        pendingTaps: Int,
        itemNumber: Int,
        name: String? = null,
    ): String? {
        // There is no indicator without a pending item, and none while the tap count is zero or
        // negative.
        val label = pendingLabel ?: return null
        if (pendingTaps <= 0) return null
        // Corner units and open spans are checked ahead of the isCorner / isWallEnd return, and
        // corner units skip the tap total. A label with those flags still gets an indicator.
        if (label.isCornerUnit) return "${label.display} · corner ${pendingTaps + 1}"
        // Open spans take two taps: pendingTaps 1 gives "tap 2 of 2", and 2 or more gives null.
        if (label.isOpenSpan) return if (pendingTaps >= 2) null else "${label.display} · tap ${pendingTaps + 1} of 2"
        if (label.isCorner || label.isWallEnd) return null
        // Stairs take four taps and every other item takes two. Reaching the total means all taps
        // are in, so the next line returns null.
        val total = if (label.isStairs) 4 else 2
        if (pendingTaps >= total) return null
        val base = name ?: label.display
        // The item number is appended only for items that are neither stairs nor walls, and only
        // when it is at least 1. A door with itemNumber 1 and pendingTaps 1 gives "Door 1 · tap 2
        // of 2". Stairs with pendingTaps 2 give "Stairs · tap 3 of 4".
        val full = if (!label.isStairs && !label.isWall && itemNumber >= 1) "$base $itemNumber" else base
        return "$full · tap ${pendingTaps + 1} of $total"
    }

    // ---- internals: the compose seams, named so the rules below read as prose ----

    private fun roomClosed(corners: String, w: String, d: String): String =
        if (w.isEmpty()) "Room closed · $corners corners — openings or wet lines next, or Add room"
        else "Room closed · $w × $d · $corners corners — openings or wet lines next, or Add room"

    /**
     * Upper-cases only the first character, with Locale.US, so "closet door" becomes "Closet
     * door".
     */
    private fun capitalised(s: String): String =
        if (s.isEmpty()) s else s.substring(0, 1).uppercase(Locale.US) + s.substring(1)

    /**
     * Any "checking (…)" read collapses to the bare "checking…", whatever the parentheses held.
     * Feet-and-inches reads pass through unchanged.
     */
    private fun wallRead(read: String): String =
        if (read.startsWith("checking")) "checking…" else read

    /**
     * taken comes from a single-digit group. Only 1 and 2 have their own wording, and every other
     * count falls to the last step.
     */
    private fun stairsNext(taken: Int): String = when (taken) {
        1 -> "Stairs · now its other end"
        2 -> "Stairs · now the far riser, same side"
        else -> "Stairs · now its other end, back across"
    }

    /**
     * rest is the text after "along it.". The checks run top to bottom and the first hit wins;
     * each regex is run twice, once to test and once to read its groups. The fallback shows the
     * wall's length after the feet-and-inches cleanup.
     */
    private fun wallSet(n: String, read: String, rest: String): String = when {
        NOT_CLOSED.find(rest) != null ->
            NOT_CLOSED.find(rest)!!.let {
                "Not closed yet — walls ${it.groupValues[1]} and ${it.groupValues[2]} " +
                    it.groupValues[3]
            }
        NO_CORNER.find(rest) != null -> NO_CORNER.find(rest)!!.let {
            "Walls ${it.groupValues[1]} and ${it.groupValues[2]} " +
                "${it.groupValues[3]} — they need a corner between them"
        }
        FAR_CROSSING.find(rest) != null -> FAR_CROSSING.find(rest)!!.let {
            "The corner is ${it.groupValues[1]} beyond your taps on that wall" +
                " — Undo and tap that wall further along to pin it"
        }
        WORKED_OUT_HELD.containsMatchIn(rest) -> "Corner worked out · wall checking…"
        WORKED_OUT_FROM.find(rest) != null ->
            "Corner worked out · ${WORKED_OUT_FROM.find(rest)!!.groupValues[1]} from the last corner"
        // This test needs the full stop, so "Corner worked out — …" forms only reach it when the
        // two regex checks above did not match them.
        rest.contains("Corner worked out.") -> "Corner worked out"
        rest.contains("Meets wall 1") -> "Corner worked out — meets wall 1"
        else -> "Wall $n · ${feetInchesOnly(read)} along it"
    }

    /**
     * Unanchored, so the stretch note is found wherever it sits in the model text.
     */
    private val STRETCH = Regex("Stretch re-aligned to the walls \\((\\d+) deg")
    /**
     * A wall read is either a feet-and-inches figure or "checking" followed by a parenthesised
     * note.
     */
    private const val WALL_READ = "(?:\\d+'\\d+\"|checking \\([^)]*\\))"
    private const val FI = "\\d+'\\d+\""
    /**
     * Model text may use an en dash, an em dash or a hyphen, and every rule built with DASH
     * accepts all three.
     */
    private const val DASH = "[–—-]"
    /**
     * ITEM and OPENING capture the type word, and the composers echo it back as the display name.
     */
    private const val ITEM = "(Wall|Door|Opening|Window|Closet door|Cabinet|Tub|Shower)"
    private const val OPENING = "(Door|Opening|Window|Closet door)"
    private const val RUN = "(Cabinet|Tub|Shower)"
    private val METRES_WITH_FEET = Regex("\\d+(?:\\.\\d+)? m \\((\\d+'\\d+\")\\)")
    private val BARE_METRES = Regex("(\\d+(?:\\.\\d+)?) m\\b")
    private val EST = Regex("\\s+est\\.(?=[\\s)]|\\z)")
    private val DIMS_X = Regex("(\\d+'\\d+\") x (\\d+'\\d+\")")
    /**
     * Group 1 runs lazily up to "is/are now off every wall", and group 2 is the Undo instruction
     * that follows the dash.
     */
    private val OFF_EVERY_WALL = Regex("(.+? (?:is|are) now off every wall) $DASH (Undo (?:it|them) and tap (?:it|them) again from nearer)")
    /**
     * The shortest prefix that ends in ., ! or ? followed by whitespace or the end. "Keep going.
     * Then tap." yields "Keep going.".
     */
    private val FIRST_SENTENCE = Regex("^.*?[.!?](?=\\s|\\z)")
    /**
     * Matches whole words of two or more capitals. Mixed-case words and single capitals are not
     * touched.
     */
    private val SHOUTED = Regex("\\b[A-Z]{2,}\\b")
    /**
     * These words stay in capitals when plain() lowers shouted words.
     */
    private val NAMES = setOf("AR", "OK", "QR", "USB", "JSON", "PLY")
    private val SPACES = Regex(" {2,}")
    /**
     * The trailing space means "Room 12" alone, with nothing after it, does not match.
     */
    private val ROOM_N = Regex("^Room (\\d+) ")
    private val NO_CORNER = Regex("Walls (\\d+) and (\\d+) (run the same way|would only meet far outside the room)")
    private val NOT_CLOSED =
        Regex("Not closed yet $DASH walls (\\d+) and (\\d+) (run the same way|would only meet far outside the room)")
    private val FAR_CROSSING = Regex("The corner is ($FI) beyond your taps on that wall")
    private val WORKED_OUT_FROM = Regex("Corner worked out $DASH ($FI) from the last corner")
    private val WORKED_OUT_HELD = Regex("Corner worked out $DASH its wall checking")

    /**
     * PLAIN and DIM are also compared by equality in isGuidance. Rules and comparisons share the
     * same constant, so editing the text keeps them in step.
     */
    const val PLAIN = "Too plain — slow down, aim at furniture or a door"
    const val DIM = "Room's dim — turn the lights on for truer lengths"
    /**
     * Has one %d placeholder, which warmUp fills with the room number. isGuidance rebuilds this
     * string to recognise it, so its start must keep matching ROOM_N.
     */
    const val WARM_UP = "Room %d · look round it slowly first"
    const val BEFORE_START = "Walk a few steps, then tap Start"
    /**
     * Has one %d placeholder for the degrees turned.
     */
    const val STRETCH_TURNED = "Re-aligned %d° after a tracking loss — check the last taps on Review"

    const val TOO_CLOSE = "Step back — corners read best from 6–8 ft"
    /**
     * HOLD_ON, SWAY and DEPTH_GIVEN_UP are the three lines afterDepthBack treats as settled once
     * depth returns.
     */
    const val HOLD_ON = "Hold on — finding your place"

    const val RESTARTING_DEPTH = "One moment — don't move"
    const val DEPTH_GIVEN_UP = "Depth won't restart — Stop, then Share or Send, and reopen the app"
    const val SWAY = "Sway a step sideways, then tap"
    const val RE_ALIGNED = "Map re-aligned — the sketch moved to match"
    const val TRACKING_LOST = "Finding the room again — hold the phone up"
    /**
     * Same text that wallRead produces for a pending read.
     */
    const val CHECKING = "checking…"

    /**
     * Grouped by topic, but the list order is what decides which rule wins.
     */
    private val RULES: List<Rule> = listOf(
        // ── Tracking / alignment ──
        rule("^Tracking was lost\\. Check the mini-map") { TRACKING_LOST },
        rule("^Tracking lost $DASH move the phone slowly") { TRACKING_LOST },
        rule("^Move the phone slowly to start tracking") { TRACKING_LOST },
        rule("^Tracking re-aligned its map") { RE_ALIGNED },
        rule("^Map re-aligned from corners?\\b") { RE_ALIGNED },
        rule("^Tap corner (\\d+) again") { "Tap corner ${it.groupValues[1]} again — ringed in orange on the map" },
        rule("^Not corner (\\d+) $DASH tap corner (\\d+) again") {
            "Not corner ${it.groupValues[1]} — tap corner ${it.groupValues[2]} again"
        },
        rule("^That was corner (\\d+) $DASH tap corner (\\d+) again") {
            "That was corner ${it.groupValues[1]} — tap corner ${it.groupValues[2]} again"
        },
        rule("^That was (.+?) $DASH tap corner (\\d+) again") {
            "That was ${it.groupValues[1]} — tap corner ${it.groupValues[2]} again"
        },
        rule("^Back on the map $DASH (.+?)\\.?$") {
            "Back on the map — ${it.groupValues[1]}"
        },
        rule("^(Carrying on|Skipped) $DASH walls across the drop say checking") {
            "${it.groupValues[1]} — walls across the drop say $CHECKING"
        },
        rule("^(Carrying on|Skipped)\\.?$") { it.groupValues[1] },
        rule("^Nothing to re-link") { "Nothing to re-link — carry on" },

        // ── Depth recovery ──
        rule("^Depth is waiting for movement") { SWAY },
        rule("^Depth needs movement") { SWAY },
        rule("^No depth here") { SWAY },
        rule("^No depth on that (?:corner|wall|riser|ceiling)") { SWAY },
        rule("^No depth $DASH keep stepping sideways") { SWAY },
        rule("^Depth has stalled $DASH take two steps") { SWAY },
        rule("^The ring is looking through an opening") { "Aim a hand-width onto the wall beside the opening" },
        rule("^The room is closed $DASH Undo to reopen it") {
            "Room is closed — Undo a corner to reopen it, or go on with the openings"
        },
        rule("^That corner read soft $DASH sway a step") {
            "No clear corner there — sway a step and tap it again"
        },
        rule("^That is not a ceiling $DASH aim at the ridge") {
            "That read is not overhead — aim straight up at the ridge and tap again"
        },
        rule("^No floor yet $DASH walk a few steps") {
            "No floor yet — walk a few steps with the phone up, then tap the ridge"
        },
        rule("^Depth stalled $DASH (?:restarting|reviving)") { RESTARTING_DEPTH },
        rule("^Restarting depth") { RESTARTING_DEPTH },
        rule("^Depth won't restart $DASH") { DEPTH_GIVEN_UP },
        rule("^Depth has stopped $DASH walk a few steps to wake it") { DEPTH_GIVEN_UP },
        rule("^Too close $DASH step back") { TOO_CLOSE },
        rule("^Hold on $DASH finding your place") { HOLD_ON },

        // ── Room close ─────────────────────────────────────────────────────
        rule("^Back at corner 1 $DASH room closed with (\\d+) corners\\.(?: ($FI) x ($FI)\\.)?") {
            // Groups 2 and 3 are empty when the optional size clause is missing, and roomClosed
            // then drops the sizes. "Back at corner 1 — room closed with 4 corners. 12'0\" x
            // 10'6\"." gives "Room closed · 12'0\" × 10'6\" · 4 corners — …".
            roomClosed(it.groupValues[1], it.groupValues[2], it.groupValues[3])
        },
        rule(
            "^Corner \\d+ set \\(.*?\\)\\." +
                "(?: Wall \\d+: (?:$FI|checking \\([^)]*\\))\\.)?" +
                " That is where the last wall meets the first $DASH " +
                "room closed with (\\d+) corners\\.(?: ($FI) x ($FI)\\.)?",
        ) { roomClosed(it.groupValues[1], it.groupValues[2], it.groupValues[3]) },
        rule("^Corner \\d+ set \\(.*?\\)\\. Wall (\\d+) made no corner") {
            "Wall ${it.groupValues[1]} made no corner — Undo and tap the other wall there if you need that corner"
        },

        // ── Corner lines: open span, corner unit, then the plain corner ──────
        rule(
            "^Corner (\\d+) set \\(.*?\\)\\." +
                "(?: Wall (\\d+): ($FI|checking \\([^)]*\\))\\.)?" +
                " Open span (?:$DASH )?(.+?)\\.?(?: Stretch re-aligned.*)?\$",
        ) {
            // Group 2 is empty when the optional wall clause is missing, so the prefix falls back
            // to just the corner number.
            val wall = it.groupValues[2]
            val prefix = if (wall.isNotEmpty())
                "Corner ${it.groupValues[1]} · wall $wall: ${wallRead(it.groupValues[3])}"
            else "Corner ${it.groupValues[1]}"
            "$prefix — ${it.groupValues[4]}"
        },
        rule(
            "^Corner (\\d+) set \\(.*?\\)\\." +
                "(?: Wall (\\d+): ($FI|checking \\([^)]*\\))\\.)?" +
                " Corner unit $DASH (.+?)\\.?(?: Stretch re-aligned.*)?\$",
        ) {
            // This is the same prefix logic as the open-span rule, with the corner-unit note after
            // the dash.
            val wall = it.groupValues[2]
            val prefix = if (wall.isNotEmpty())
                "Corner ${it.groupValues[1]} · wall $wall: ${wallRead(it.groupValues[3])}"
            else "Corner ${it.groupValues[1]}"
            "$prefix — ${it.groupValues[4]}"
        },
        rule(
            "^Corner (\\d+) set \\((.*?)\\)\\." +
                "(?: Wall (\\d+): ($FI|checking \\([^)]*\\))\\.)?",
        ) {
            // With no wall clause, the parenthesised distance is cleaned to feet and inches.
            // "Corner 2 set (3 m)." shows "Corner 2 · <converted> away".
            val wall = it.groupValues[3]
            if (wall.isNotEmpty())
                "Corner ${it.groupValues[1]} · wall $wall: ${wallRead(it.groupValues[4])}"
            else "Corner ${it.groupValues[1]} · ${feetInchesOnly(it.groupValues[2]).trim()} away"
        },

        rule("^That is the same corner $DASH") { "That corner is set — aim at the next one" },
        rule("^That is corner (\\d+) again, already set") {
            "Corner ${it.groupValues[1]} is set already — aim at the next one"
        },
        rule("^That corner is already worked out from its walls") {
            "That corner is worked out already — aim at the next one"
        },
        rule("^That is the same end $DASH") {
            "That end is set — aim at the next corner along the far side"
        },
        rule("^Removed corner (\\d+)") { "Corner ${it.groupValues[1]} · removed" },
        rule("^Removed that worked-out corner") { "Worked-out corner · removed (both its walls)" },

        // ── Openings ──────────────────────────────────────────────────────
        rule("^(Door|Opening|Closet door) (\\d+) $DASH left jamb (?:still )?set") {
            "${it.groupValues[1]} ${it.groupValues[2]} · now the other jamb"
        },
        rule("^Window (\\d+) $DASH bottom-left (?:still )?set") {
            "Window ${it.groupValues[1]} · now the top of its right edge"
        },
        rule("^$OPENING (\\d+): \\d+(?:\\.\\d+)? m \\(($FI)\\)") {
            "${it.groupValues[1]} ${it.groupValues[2]} · ${it.groupValues[3]}"
        },
        rule("^That is .+? from the first jamb $DASH") { "Aim at the other jamb" },
        rule("^No depth on that jamb") { "No read on that jamb — sway a step and tap it again" },
        rule("^$OPENING (\\d+) $DASH first jamb cleared") {
            "${it.groupValues[1]} ${it.groupValues[2]} · first jamb cleared"
        },
        rule("^Removed (door|opening|window|closet door) (\\d+)") {
            "${capitalised(it.groupValues[1])} ${it.groupValues[2]} · removed"
        },

        // ── Room-end geometry ──────────────────────────────────────────────
        rule("^Wall end set $DASH") { "Wall end · set" },
        rule("^Removed wall end (\\d+)") { "Wall end ${it.groupValues[1]} · removed" },

        // ── Soft walls ─────────────────────────────────────────────────────
        rule("^Wall (\\d+) $DASH first point set") { "Wall ${it.groupValues[1]} · now further along the same wall" },
        rule("^Wall (\\d+) $DASH first point cleared") { "Wall ${it.groupValues[1]} · first point cleared" },
        rule("^Too close together $DASH") { "Too close together — further along the same wall" },
        rule("^Wall (\\d+) set: (.*?) along it\\.(.*)") {
            // Group 3 holds everything after "along it.", and wallSet inspects it for closing or
            // worked-out notes.
            wallSet(it.groupValues[1], it.groupValues[2], it.groupValues[3])
        },
        rule("^Removed wall (\\d+)") { "Wall ${it.groupValues[1]} · removed" },
        rule("^Can't reach this corner: tap the wall leading INTO it") {
            "Tap the wall leading into the corner, a few feet from it"
        },
        rule("^Now the wall leading OUT of the corner") { "Now the wall leading out of the corner" },
        rule("^Corner worked out $DASH ($FI) from the last corner") {
            "Corner worked out · ${it.groupValues[1]} from the last corner"
        },
        rule("^Corner worked out\\.") { "Corner worked out · now the next corner" },

        // ── Sub-rectangles ─────────────────────────────────────────────────
        rule("^Stairs $DASH tap (\\d) of 4 cleared") { "Stairs · tap ${it.groupValues[1]} of 4 cleared" },
        rule("^Stairs $DASH (\\d) of 4 set\\.") { stairsNext(it.groupValues[1].toInt()) },
        rule("^Stairs $DASH (\\d+) taps? cleared, nothing kept") {
            // The count stays a string, and only an exact "1" drops the plural s.
            val n = it.groupValues[1]
            val s = if (n == "1") "" else "s"
            "Stairs · $n tap$s cleared"
        },
        rule("^Stairs $DASH one end of the NEAR riser set") { "Stairs · now its other end" },
        rule("^Now the FAR riser") { "Stairs · now the far riser, same side" },
        rule("^And its other end, back across") { "Stairs · now its other end, back across" },
        rule("^Stairs set: ($FI) wide") { "Stairs · ${it.groupValues[1]} wide" },
        rule("^Further along the riser $DASH") { "Further along the riser — too close to its other end" },
        rule("^Removed stairs (\\d+)") { "Stairs ${it.groupValues[1]} · removed" },

        rule("^Cabinet (\\d+) $DASH left end still set, tier now (\\w+) \\(($FI) deep\\)") {
            "Cabinet ${it.groupValues[1]} · tier ${it.groupValues[2]}, ${it.groupValues[3]} deep"
        },
        rule("^$RUN (\\d+) $DASH left end (?:still )?set") {
            "${it.groupValues[1]} ${it.groupValues[2]} · now its right end"
        },
        rule("^Cabinet (\\d+) \\((?:base|upper|wall|full)\\): \\d+(?:\\.\\d+)? m \\(($FI)\\)") {
            "Cabinet ${it.groupValues[1]} · ${it.groupValues[2]}"
        },
        rule("^(Tub|Shower) (\\d+): \\d+(?:\\.\\d+)? m \\(($FI)\\)") {
            "${it.groupValues[1]} ${it.groupValues[2]} · ${it.groupValues[3]}"
        },
        rule("^$RUN (\\d+) $DASH left end cleared") {
            "${it.groupValues[1]} ${it.groupValues[2]} · left end cleared"
        },
        rule("^Cabinet tier: (\\w+) $DASH ($FI) deep") {
            "Cabinet · tier ${it.groupValues[1]}, ${it.groupValues[2]} deep"
        },
        rule("^Removed (cabinet|tub|shower) (\\d+)") {
            "${capitalised(it.groupValues[1])} ${it.groupValues[2]} · removed"
        },

        // ── Wet lines ──────────────────────────────────────────────────────
        rule("^(?:(.+?) $DASH )?Wet line (\\d+) $DASH one end set") {
            // Group 1 is empty when the line has no room prefix, and then no "room · " is shown.
            val room = it.groupValues[1]
            val prefix = if (room.isEmpty()) "" else "$room · "
            "${prefix}Wet line ${it.groupValues[2]} · now the top of the wet line at its other end"
        },

        // ── Room switch ────────────────────────────────────────────────────
        rule("^(.+) started $DASH tap its first room's first corner") {
            "${it.groupValues[1]} · tap its first room's corners from the middle"
        },
        rule("^Back on (.+), in (.+?)\\.?$") {
            "${it.groupValues[1]} · ${it.groupValues[2]} · taps and tape go here now"
        },
        rule("^Room (\\d+) started $DASH") {
            "Room ${it.groupValues[1]} · tap its corners from the middle"
        },
        rule("^Back in Room (\\d+)") {
            "Room ${it.groupValues[1]} · taps and tape go here now"
        },
        rule("^Room (\\d+) $DASH tapping here already") {
            "Room ${it.groupValues[1]} · tapping here already"
        },

        // ── Typed lengths ──────────────────────────────────────────────────
        rule(
            "^$ITEM (\\d+) set to ($FI) \\(phone read " +
                "($WALL_READ)\\)\\.(.*)",
        ) {
            // An off-every-wall verdict in the rest of the line wins over the set length.
            val rest = it.groupValues[5]
            // When the verdict is found, the set length and the phone read are not shown at all.
            val beyond = OFF_EVERY_WALL.find(rest)
            if (beyond != null) {
                "${beyond.groupValues[1].trim()} — ${beyond.groupValues[2]}"
            } else {
                "${it.groupValues[1]} ${it.groupValues[2]} · ${it.groupValues[3]}" +
                    " (phone read ${wallRead(it.groupValues[4])})"
            }
        },
        rule(
            "^$ITEM (\\d+) back to the phone's " +
                "($WALL_READ)",
        ) {
            "${it.groupValues[1]} ${it.groupValues[2]} · back to the phone's " +
                wallRead(it.groupValues[3])
        },
    )

    /**
     * The cleanup for lines no rule covers: feet and inches only, the first
     * sentence without its full stop, em dashes, shouted words lowered and
     * runs of spaces collapsed.
     */
    private fun plain(text: String): String {
        // The cleanup runs first, so metres and "est." markers are gone before sentences are
        // split.
        var s = feetInchesOnly(text).trim()
        // Without a sentence end, the whole cleaned text is kept.
        FIRST_SENTENCE.find(s)?.let { s = it.value }
        // Drops the final full stop, turns a spaced en dash into an em dash, lowers shouted words
        // except NAMES, and collapses space runs. "Hold STILL for a USB sync." becomes "Hold still
        // for a USB sync".
        return s.trimEnd().removeSuffix(".").trimEnd()
            .replace(" – ", " — ")
            // Shouted words are lowered, except names.
            .replace(SHOUTED) { if (it.value in NAMES) it.value else it.value.lowercase(Locale.US) }
            .replace(SPACES, " ")
            .trim()
    }
}
