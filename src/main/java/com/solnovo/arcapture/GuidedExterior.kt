package com.solnovo.arcapture

/**
 * Guided mode: the exterior walkthrough, one prompt at a time.
 *
 * Pure: no Android, no View, no session -- only plain data in a [State] and a
 * plain [Prompt] out.
 */
object GuidedExterior {

    // ---- inputs ------------------------------------------------------------

    /** What there was to finish once capture stopped. */
    class After(
        val photos: Int,
        val toRead: Int?,          // null before the photos are read
        val reading: Boolean,
        val problem: String?,      // shown in place of the finish words, when set
        val hasRoof: Boolean?,     // null before the read is counted in
        val hasWalls: Boolean,
        val wallsSeen: Boolean,
        val accepted: Boolean,
        val uncounted: List<String> = emptyList(),
        val notSeen: List<String> = emptyList(),
        val pitchSource: String? = null,  // "assumed"/"sides" -> name the guess
        /** False -> the walk isn't closed: walls only, no roof. */
        val closed: Boolean = true,
        /** What scaled the building; [NOT_SCALED] when nothing did. */
        val sizes: String? = null,
    )

    /** Everything the prompts are told from. */
    class State(
        val capturing: Boolean,
        // tracking: comes first while capturing
        val trackingLost: Boolean = false,
        // the re-find prompt, when an anchor no longer rides along
        val refind: String? = null,
        val photoNeedsLink: Boolean = false,
        // hand-add in progress
        val hand: Boolean = false,
        val handLine: String = "",
        val handKind: Hand? = null,
        // where the walk stands
        val side: Int = 0,
        val corners: Int = 0,      // corner taps on the current side
        val walls: Int = 0,        // walls laid down so far
        val closed: Boolean = false,
        // photo phase
        val photoMode: Boolean = false,
        val sideways: Boolean = false,
        val photos: Int = 0,
        val seen: List<String> = emptyList(),   // walls a recorded photo frames
        val unseen: List<String> = emptyList(), // walls no photo has framed yet
        // what there was to finish
        val after: After? = null,
        // sizes: a wall was taped or the door keyed in
        val scaled: Boolean = false,
        val scaleSkipped: Boolean = false,
        val easyWalls: List<String> = emptyList(),
    )

    // ---- outputs -----------------------------------------------------------

    /** Which hand tool -- only these vary the hand prompt's words. */
    enum class Hand { WINDOW, DOOR, MATERIAL }

    enum class Step {
        NONE,            // nothing captured, nothing in progress
        LOST,            // tracking interrupted: re-aim, that's all
        REFIND,          // a bottom you tapped before: tap the same corner
        RELINK,          // photos need their walls back first
        HAND,            // hand-add in progress: which tool, where to tap
        LEFT_CORNER,     // next corner is the left end of a wall
        RIGHT_CORNER,    // left end down, tap the right end
        NEXT_SIDE,       // that wall closed; tap the first corner of the next
        SCALE,           // before the photos: tape a wall or key the door
        PHOTOS,          // corners are done: take the photos
        FINISH,          // press Finish exterior
        READING,         // the photos are being read
        WALLS,           // walls read: check them
        ACCEPT,          // roof is ready to accept
        NO_ROOF,         // nothing to accept: say why, never fake a roof
        DONE,
    }

    /**
     * This constant is reused, lowercased, in the photo prompt's detail, so its first word must
     * read well mid-sentence.
     */
    const val PHOTOS_LINE = "Take 4 to 8 photos from wherever you can see the most of the house"
    const val PHOTOS_DETAIL = "The front, the garage, each end you can get to, the back. A photo from a corner covers both walls."
    const val TURN_LINE = "Turn the phone sideways"
    /**
     * endWords compares sizes to this exact string. Only this value is repeated in the end
     * prompts.
     */
    const val NOT_SCALED = "Not scaled to a tape – sizes are the phone's own."

    /**
     * Not capturing, the prompt comes only from what there was to finish. While capturing, the
     * order of the branches is the priority: lost tracking outranks a re-find, a re-find outranks
     * a hand-add, and all three outrank the walk's own steps.
     */
    fun step(s: State): Step = if (!s.capturing) after(s.after) else when {
        s.trackingLost -> Step.LOST
        s.refind != null -> Step.REFIND
        // hand-add comes before the walk's own steps
        s.hand -> Step.HAND
        // The sizes step comes before relinking and photos, but only once at least one wall is
        // down and the user has neither scaled nor skipped. With no walls, photo mode goes
        // straight to relink or photos.
        s.photoMode -> if (!s.scaled && !s.scaleSkipped && s.walls > 0) Step.SCALE
            else if (s.photoNeedsLink) Step.RELINK else Step.PHOTOS
        // A count below zero is treated as no corner yet.
        s.corners <= 0 -> Step.LEFT_CORNER
        s.corners == 1 -> Step.RIGHT_CORNER
        else -> Step.NEXT_SIDE
    }

    /**
     * The order matters. No photos means nothing to finish, whatever else is set. Reading outranks
     * accepted, and accepted outranks every roof and walls check.
     */
    private fun after(a: After?): Step = when {
        a == null || a.photos == 0 -> Step.NONE
        a.reading -> Step.READING
        a.accepted -> Step.DONE
        // reads not started, or finished but not yet counted in
        a.toRead == null || a.toRead > 0 || a.hasRoof == null -> Step.FINISH
        // walls read but not yet checked
        a.hasWalls && !a.wallsSeen -> Step.WALLS
        // hasRoof can't be null here, because the branch above sends null to FINISH.
        a.hasRoof -> Step.ACCEPT
        else -> Step.NO_ROOF
    }

    // ---- the map tap, guided -----------------------------------------------

    /** What a tap on the map means in this step. */
    enum class Tap {
        MEASURE,            // pick a point
        NEXT_SIDE_FIRST,    // this step can't take points yet
        PRESS_PHOTO,        // taps don't count here: press the photo button
        IGNORE,             // taps mean nothing here
    }

    fun tap(step: Step): Tap = when (step) {
        // Re-find, relink and hand-add all take a point, just like the corner steps. LOST, SCALE
        // and every after-Stop step fall through to IGNORE.
        Step.LEFT_CORNER, Step.RIGHT_CORNER, Step.REFIND, Step.RELINK, Step.HAND -> Tap.MEASURE
        Step.NEXT_SIDE -> Tap.NEXT_SIDE_FIRST
        Step.PHOTOS -> Tap.PRESS_PHOTO
        else -> Tap.IGNORE
    }

    /** The step that asks for photos. */
    fun wantsPhoto(step: Step) = step == Step.PHOTOS
    /** A side is done: the next side comes first. */
    fun sideDone(step: Step) = step == Step.NEXT_SIDE
    /** The photo step, where the aim shows. */
    fun aimed(step: Step) = step == Step.PHOTOS

    // ---- the prompt block --------------------------------------------------

    class Button(val action: Action, val text: String)
    enum class Action {
        PHOTOS, CORNERS, NEXT_SIDE, STOP, CANCEL_HAND, SKIP_LINK,
        FINISH, OPEN_ROOF, TAPE, DOOR, SKIP_TAPE;
    }

    class Prompt(
        val counter: String,
        val line: String,
        val detail: String?,
        val buttons: List<Button> = emptyList(),
        /** Only the photo prompt asks the user to turn the phone sideways. */
        val turn: Boolean = false,
    )

    fun prompt(step: Step, s: State): Prompt {
        /**
         * side counts from 0, so side 0 reads "Side 1 of the house".
         */
        val sideName = "Side ${s.side + 1} of the house"
        /**
         * For example, 3 photos gives "Photos of the house · 3 taken". With 0 photos the count is
         * left off.
         */
        val photosCounter = "Photos of the house" + if (s.photos > 0) " · ${s.photos} taken" else ""
        val a = s.after
        return when (step) {
            Step.LEFT_CORNER -> Prompt(
                counter = sideName,
                line = "Tap the bottom-left corner of this wall",
                detail = "The wall's own corner, where the siding meets the floor – not the posts or the deck edge. Stand 1–3 m back. Every wall, every jog.",
                buttons = buildList {
                    // The first side (side 0) offers no buttons. Photos and Stop appear from the
                    // second side on.
                    if (s.side >= 1) {
                        add(Button(Action.PHOTOS, "Photos"))
                        add(Button(Action.STOP, "Stop and finish"))
                    }
                },
            )
            Step.RIGHT_CORNER -> Prompt(sideName, "Now the bottom-right corner",
                "The other end of this wall, where the siding meets the floor – not the posts or the deck edge.")
            // The counter follows the phase the walk was in when the anchor dropped.
            Step.REFIND -> Prompt(
                counter = if (s.photoMode) photosCounter else sideName,
                line = s.refind ?: "Tap a bottom corner again",
                detail = "Then the walk goes on where it was.",
                buttons = listOf(Button(Action.SKIP_LINK, "Skip – carry on")),
            )
            // The STOP action is shown here as "Finish".
            Step.RELINK -> Prompt(photosCounter,
                "Tap a bottom corner you tapped before",
                "Tracking was lost: that puts the photos back on the walls. Then photos again.",
                listOf(Button(Action.STOP, "Finish")))
            // The detail is the tool's own words followed by the shared sentence. With no tool
            // kind, only the shared sentence shows.
            Step.HAND -> Prompt(
                counter = "$sideName · adding by hand",
                line = s.handLine,
                detail = when (s.handKind) {
                    Hand.WINDOW -> "Its opening in the siding – not the frame or the glass. "
                    Hand.DOOR -> "A bottom corner at the threshold, then the opposite top corner. "
                    Hand.MATERIAL -> "Round it like a room, back to the first corner. "
                    null -> ""
                } + "What you tap wins over the photos' read.",
                buttons = listOf(Button(Action.CANCEL_HAND, "Cancel")),
            )
            Step.NEXT_SIDE -> Prompt(
                counter = sideName,
                line = "Next side: walk round the corner",
                detail = if (s.closed) "The walls meet all the way round. More walls? Walk on round, or Photos."
                    else "Then tap its bottom-left corner. No photos yet – they come after the lap.",
                buttons = listOf(Button(Action.NEXT_SIDE, "Next side"), Button(Action.PHOTOS, "Photos")),
            )
            Step.SCALE -> {
                // Each name list starts with its own space so it can be appended straight onto the
                // sentence. An empty list adds nothing.
                val looks = if (s.easyWalls.isEmpty()) ""
                    else " Easy to tape alone: ${s.easyWalls.joinToString(", ")}."
                Prompt("Sizes", "Tape one wall, or type the garage door's width",
                    "Either one scales the whole house: the corners and every photo read.$looks",
                    listOf(Button(Action.TAPE, "Tape a wall"), Button(Action.DOOR, "Garage door width"),
                        Button(Action.SKIP_TAPE, "Skip – no tape")))
            }

            Step.PHOTOS -> {
                // Held upright, the main line asks to turn the phone. The photo line then moves
                // into the detail with its first letter lowercased, as in "Then take 4 to 8 photos
                // …". turn is set only in this case.
                val here = if (s.sideways) {
                    PHOTOS_LINE
                } else {
                    TURN_LINE
                }
                val why =
                    (if (s.sideways) ""
                    else "Then " + PHOTOS_LINE.replaceFirstChar { c -> c.lowercase() } + ". ") +
                    PHOTOS_DETAIL +
                    seenWords(s)
                Prompt(photosCounter, here, why,
                    listOf(Button(Action.STOP, "Finish"), Button(Action.CORNERS, "More corners")),
                    turn = !s.sideways)
            }

            // With nothing captured, the prompt is blank and has no buttons.
            Step.NONE -> Prompt("", "", null)
            Step.LOST -> Prompt(
                if (s.photoMode) photosCounter else sideName,
                "Finding the wall again", "Hold the phone up and move it slowly until the ring turns green.")
            // A problem replaces the whole detail. Because + binds tighter than ?:, the not-closed
            // words are part of the fallback and show only when there is no problem.
            Step.FINISH -> Prompt("Finishing the exterior", "Press Finish exterior",
                a?.problem ?: "Scrivn reads each wall a photo sees – about half a minute a wall, with signal." +
                    if (a != null && !a.closed) " Walls only: the walk isn't closed, so no roof." else "",
                listOf(Button(Action.FINISH, "Finish exterior")))
            Step.READING -> Prompt("Finishing the exterior", "Reading the photos…",
                "About half a minute a wall. Keep Scan open.")
            Step.WALLS -> Prompt("Finishing the exterior", "Check each wall",
                endWords(a, pitch = false) + "Open the roof screen and press Walls.",
                listOf(Button(Action.OPEN_ROOF, "Open the roof screen")))
            Step.ACCEPT -> Prompt("Finishing the exterior", "Accept the roof",
                endWords(a, pitch = true) + "Open the roof screen and press Accept.",
                listOf(Button(Action.OPEN_ROOF, "Open the roof screen")))
            Step.NO_ROOF -> Prompt("Finishing the exterior", "No roof to accept",
                endWords(a, pitch = false) +
                    (if (a != null && !a.closed) "The walk isn't closed: walls only. "
                    else "The roof screen says why. ") +
                    "Send still takes the walls.",
                listOf(Button(Action.OPEN_ROOF, "Open the roof screen")))
            // The last step has no buttons. Send and Share are named only in the words.
            Step.DONE -> Prompt("Finishing the exterior", "Done: Send takes it to Scrivn",
                endWords(a, pitch = true) +
                    "Share makes the exterior report. Porch roofs aren't read off the photos yet: add porch roofs in Scrivn's roof plan.")
        }
    }

    /** Trailing words for the photo prompt: what is seen, what isn't yet. */
    private fun seenWords(s: State): String = when {
        // Nothing is said before the first photo or before any wall is down. For example, 5 walls,
        // 2 seen and 4 unseen gives " Seen so far: 2 of 5 walls. Not yet: A, B, C and 1 more."
        s.photos == 0 || s.walls == 0 -> ""
        else -> " Seen so far: ${s.seen.size} of ${s.walls} walls." +
            if (s.unseen.isEmpty()) "" else " Not yet: ${s.unseen.take(3).joinToString(", ")}" +
                (if (s.unseen.size > 3) " and ${s.unseen.size - 3} more" else "") + "."
    }

    /** Words shared by the end prompts: walls not seen or not counted, the
     *  sizes, and where the pitch came from. */
    private fun endWords(a: After?, pitch: Boolean): String {
        // With no After, the end prompts carry only their fixed words.
        if (a == null) return ""
        val sb = StringBuilder()
        if (a.notSeen.isNotEmpty())
            sb.append("Not seen in a photo, height from the walls beside them: ${a.notSeen.joinToString(", ")}. ")
        if (a.uncounted.isNotEmpty())
            sb.append("Not counted, no height: ${a.uncounted.joinToString(", ")}. ")
        // only the not-scaled words are repeated here
        if (a.sizes == NOT_SCALED) sb.append(NOT_SCALED).append(" ")
        // Only ACCEPT and DONE name where the pitch came from. An unknown or null source adds
        // nothing.
        if (pitch) sb.append(pitchWords(a.pitchSource))
        return sb.toString()
    }

    /** A guessed pitch is a guess; a taken one is the gables'. */
    fun pitchWords(source: String?): String = when (source) {
        "sides" -> "No gable photo square enough for the pitch: it is from Scan's own measure of the gables. "
        "assumed" -> "No gable photo square enough for the pitch: 4/12 is assumed – Pitch on the roof screen sets it. "
        else -> ""
    }

    /** The in-panel roof line for this step, or null to leave it alone. */
    fun roofLine(step: Step): String? = when (step) {
        // Capture steps get null here, so the panel's roof line is kept as it was.
        Step.FINISH -> "Next: press Finish – Scrivn reads each wall a photo sees, about half a minute a wall."
        Step.READING -> "Reading the photos – about half a minute a wall. Keep Scan open."
        Step.WALLS -> "Next: press Walls – check each wall read off the photos."
        Step.ACCEPT -> "Next: press Accept – or change the Pitch or an End first."
        Step.NO_ROOF -> "No roof to accept – the reason is above. Close, then Send takes the walls."
        Step.DONE -> "Done – Close, then Send takes it to Scrivn. Add porch roofs in Scrivn's roof plan."
        else -> null
    }

    /** The small runtime log line for a step. */
    fun log(step: Step, s: State): String =
        if (!s.capturing) {
            // A null toRead or hasRoof is logged as "?", and a null After as "nothing to finish".
            val a = s.after
            "guided: $step (after Stop: ${if (a == null) "nothing to finish" else
                "${a.photos} photo(s), to read ${a.toRead ?: "?"}, roof ${a.hasRoof ?: "?"}, walls seen ${a.wallsSeen}, accepted ${a.accepted}" +
                    if (a.notSeen.isEmpty()) "" else ", not seen ${a.notSeen.joinToString("/")}"})"
        } else
            "guided: $step (side ${s.side + 1}, corners ${s.corners}, walls ${s.walls}" +
                (if (s.closed) ", closed" else "") +
                (if (!s.photoMode) "" else ", photos ${s.photos}, seen ${s.seen.size}, sideways ${s.sideways}") + ")"
}
