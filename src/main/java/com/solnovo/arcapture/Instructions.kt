/*
 * Holds the scanning help text in two forms: a lazily built list of help-sheet steps, each pairing
 * a title and body with a drawable, and a per-label string for the tap chips. Most step bodies
 * come from calling forLabel, so one string serves both a chip and its help page, and editing a
 * label's text changes both places. forLabel picks its text by testing the label's flags in a
 * fixed order, so the first check a label passes decides what it shows. A label that passes none
 * gets a generic jamb instruction built from its display name.
 */
package com.solnovo.arcapture

/** What scanning is and how to do it: the steps of the help sheet, and the text for each
 *  tap chip. */
object Instructions {
    /**
     * One page of the help sheet; art is an Int resource id for its illustration, taken from
     * R.drawable in the list below.
     */
    class Step(val title: String, val body: String, val art: Int)

    /**
     * Built on first read, so forLabel and the drawable ids are resolved only when the help sheet
     * is first needed. Kotlin's default lazy is synchronized, so two threads asking at once still
     * build it only once. Entries keep the order the list gives them.
     */
    val steps: List<Step> by lazy {
        /**
         * Only the first step and the last three carry their own text; the rest call forLabel. The
         * openings step joins the DOOR and WINDOW texts with a blank line between them. The text
         * names chips and screens as plain words the user sees (More…, Can't reach, Add room,
         * Review), so nothing here follows if those are renamed elsewhere.
         */
        listOf(
            Step("Before you tap anything",
                "The phone has to know where it is first. Tap Start, then hold the phone up and walk a few steps — around the room, not on the spot — until the ring turns green. A red ring means it is still finding the room; an amber one means the depth camera wants you to move sideways a little. The ring stays grey until Start, and nothing is measured before it.",
                R.drawable.howto_start),
            Step("Corners make the room", forLabel(TapSketch.Label.CORNER), R.drawable.howto_corner),
            Step("Doors, windows and openings", forLabel(TapSketch.Label.DOOR) + "\n\n" + forLabel(TapSketch.Label.WINDOW), R.drawable.howto_opening),
            Step("Cabinets and islands", forLabel(TapSketch.Label.CABINET), R.drawable.howto_cabinet),
            Step("The ceiling", forLabel(TapSketch.Label.PEAK), R.drawable.howto_ceiling),
            Step("Wet walls", forLabel(TapSketch.Label.WET), R.drawable.howto_wet),
            Step("The free end of a partition", forLabel(TapSketch.Label.WALL_END), R.drawable.howto_wall_end),
            Step("A unit across a corner: short returns", forLabel(TapSketch.Label.CORNER_UNIT), R.drawable.howto_corner_unit),
            Step("Where the floor stops: stairs and openings", forLabel(TapSketch.Label.OPEN_SPAN), R.drawable.howto_open_span),
            Step("Stairs", forLabel(TapSketch.Label.STAIRS), R.drawable.howto_stairs),
            Step("A corner you cannot reach", forLabel(TapSketch.Label.WALL), R.drawable.howto_cant_reach),
            Step("When the phone loses the room",
                "Tracking drops when there is nothing to look at — bare walls, a dark stairwell, a doorway, or the phone swung too fast. The ring turns red and the line says so.\n\n" +
                    "What gets it back: STOP WALKING, hold the phone up and turn slowly on the spot, looking at the parts of the room you have already tapped. It re-finds itself on things it has seen before, so corners, furniture and doorways are what to show it — not the ceiling and not a bare wall. Give it a few seconds. The ring going green is the map telling you it is sure again.\n\n" +
                    "While it is not sure, everything you tap is measured from a guess. The app says so once per drop: \"the map has not re-found itself\". If you see that, it is worth the few seconds — what you tap before it settles can land in the wrong place with nothing on screen looking wrong.\n\n" +
                    "If it keeps dropping in the same spot, that spot has nothing to track on. Step back to where you can see more of the room and work from there. If it drops and cannot re-find the room at all, finish the corners you can reach, press Add room and start the rest as a second room — two rooms you can trust beat one you cannot, and they can be dragged together in Scrivn.",
                R.drawable.howto_lost),
            Step("Review: your tape beats the phone",
                "Best practice: tape at least one wall in every room - the longest - type it in here and tick Scale the whole room. It checks the phone against a real measurement and sets the room's scale; in a dim room, tape two. Review reminds you which rooms have no wall taped yet.\n\nThe mini-map opens the Review plan. Every length on it is a button: tap one and type what your tape says, and the room resizes around it. A typed length shows the phone's own reading struck through beside it, so nothing is quietly overwritten. Tap a door's width to say what kind of door it is - swing, bifold, pocket or sliding, single or double - and which way it opens; a door left alone goes over as a swing door, a closet door as a bifold, and anything 3'6\" or wider as a pair. Tap a room to make it the current one, name it, and set its ceiling. Undo takes back the last thing tapped, whatever it was.\n\nShare - here, or after Stop - makes a PDF and a JPG of the whole plan, to scale, with every room's sizes: saved to Download/Scrivn Scan and ready to email, print or put in Drive. No account needed.",
                R.drawable.howto_review),
            Step("Send it to Scrivn",
                "Scrivn is optional — Review is the plan either way. To send rooms into a claim, sign in once: Account, at the top left when you are not capturing, then Sign in with your Scrivn email and password. Or pair instead: press Pair a phone on Scrivn's Account page, then on the phone Account → Pair with a code from Scrivn, and scan the code or type the eight letters. Until then the Send button reads Sign in.\n\nAfter Stop, Send lists your claims: pick one (or start a new claim), pick the storey, and the rooms go over with their names, their ceilings and everything on their walls; Open in Scrivn goes to that claim's sketch. No signal? Send anyway: the scan waits on the phone, a line above the buttons says so, and it goes to Scrivn on its own when there is signal.\n\nSomething wrong with a scan? Report a problem, at the top of Review, sends it and the app's log to the Scrivn team — signed in or not, no photos.",
                R.drawable.howto_send)
        )
    }

    /**
     * Returns the chip text for a label by testing its flags one after another and returning at
     * the first that holds. If a label sets more than one flag, this order decides which text it
     * gets. Only WINDOW is matched by identity instead of by a flag.
     */
    fun forLabel(label: TapSketch.Label): String {
        // Tested first, so a label that is an open span and also reports isCorner gets this text,
        // not the corner text. It points the user to the separate stairs chip, whose own text
        // comes further down.
        if (label.isOpenSpan) {
            return "Open span: for where the FLOOR stops and there is no wall — the head of a basement stair between two half walls, a landing open to below, a floor opening with a rail round it. Two taps, one at each end of the span, going the way you are already going round the room. Those two are corners of the room like any others; what this chip adds is that there is no wall between them, so Scrivn does not price painting one. Do not tap them as corners and then lay an opening across as well: that is the same two places asked for twice, and the two answers will not agree. The stairs themselves are their own thing — More… → Stairs, four taps round the flight, and Scrivn makes it a room."
        }
        // Comes ahead of isCorner for the same reason: a label reporting both isCornerUnit and
        // isCorner reads this four-tap text, not the plain corner one.
        if (label.isCornerUnit) {
            return "Corner unit: for a fireplace, pantry or chase built across a corner WHOSE OWN CORNERS LAND INCHES APART — the 6 in returns where it leaves each wall. Those two taps are what the Corner chip refuses as the same corner twice, and this chip is the only thing that changes. A plain chamfer, where the drywall is simply cut across the corner and the face is a foot or more, needs NOTHING: those are two ordinary Corner taps and always have been. Four taps here, going the way you are already going round the room: where it starts on the wall, the front of it about 6 in out, across its face to the other front corner, then back in where it meets the other wall. The chip hands back to Corner after the fourth — if yours has more corners than that, an angled shoulder each side, pick it again and tap the rest. Six is as many as one unit can have."
        }
        // The general corner text. It sends users who cannot see a corner to Can't reach, which is
        // the text in the isWall branch below.
        if (label.isCorner) {
            return "Corner: stand near the middle of the room and tap every corner from there – 6 to 8 ft away reads best. Aim the ring at the corner at chest height, tap, then the next one, going round; tapping corner 1 again closes the room. A closet or room against walls already tapped: tap just its own corners – once they close it off, the rest comes from those walls. Can't see one? More… → Can't reach. Add room starts a new room in the same capture; to go back to a room you have done, tap its name on Review."
        }
        // Two taps on each wall give each wall a line, and the corner comes from where the lines
        // cross. The 3 ft spacing the text asks for keeps the two taps on one wall from sitting
        // too close together.
        if (label.isWall) {
            return "Can't reach: for a corner you cannot stand at or see. Tap the wall leading INTO it twice — plain wall, a few feet from the corner and at least 3 ft apart — then the wall leading OUT of it twice. The corner is worked out where the two walls cross."
        }
        // Tells the user that one tap enters both faces of the partition, so they do not tap the
        // end twice. The text also allows leaving a hard end out and drawing it in Scrivn instead.
        if (label.isWallEnd) {
            return "Wall end: for a thin partition — aim the ring at the free end of the wall you are following and tap once; both faces go in. Then the next corner along the far side. A 4½ in end read from across the room is the hardest thing in this app to hit cleanly, and there is often nowhere to stand for Can't reach either. If it will not come in straight after a try or two, leave it out and draw it in Scrivn: a short partition is two drags there and no guesswork, and it is not worth a bad corner in the middle of a good room."
        }
        // Tells the user the flight's direction is read from the heights the taps carry, so either
        // riser may come first. The order round the flight still matters: near riser end to end,
        // then the far riser from the same side.
        if (label.isStairs) {
            return "Stairs: four taps round the flight, going round it like a rectangle — one end of the riser NEAREST you, then its other end, then the FAR riser starting on the same side as your last tap, then back across. Either riser may be the near one: which is the bottom of the flight is read off the heights the taps themselves carry, so a basement stair tapped from the top comes out the right way up. The line at the end says which way it read it — check that before you move on."
        }
        // Covers both uses of the chip: one tap for a flat height (a second tap checks it), and
        // two taps for a slope or vault. A high tap out in the room reads as a vault; one against
        // a wall reads as a slope.
        if (label.isPeak) {
            return "Ceiling: aim the ring at the ceiling and tap. ONE tap is the ceiling height; tap once more to check it - for a flat ceiling on the same spot, and the two reads should agree. For a slope or a vault the two taps are its shape: tap the ridge (or the high side), then where the ceiling meets the wall at its low side — that gives both ends AND the run between them, measured rather than assumed. A high tap out in the room reads as a vault, one against a wall as a slope. Undo takes a tap back."
        }
        // The longest chip text. It explains what the user need not tap (inside-corner units, and
        // gaps read as appliances), that an island takes a third tap for its depth, and that a
        // wall-tier run reaching no wall is refused.
        if (label.isCabinet) {
            return "Cabinet: two taps, one at each end of the run. Aim at the WALL above it or at the FACE of the cabinet itself — whichever you can actually see. The wall above a lower run is usually behind an upper, a backsplash or a kettle, so the face is often the only thing there, and the app expects that: a run may sit up to its own depth off the wall and still be laid on it. The tier (base / wall / full) is chosen on the More… sheet. AT AN INSIDE CORNER, tap each run as far as you can see it and stop — the corner fills itself in. A corner unit, a lazy susan, a blind box has no ends to aim at, so nothing is asked of you there: two runs that both stop within a cabinet's depth of the same corner have one between them, and Scrivn draws it and prices it once. A gap wider than that is read as an appliance and left alone, which is what a fridge or a dishwasher should be. A run tapped past the end of its wall is slid back onto it, keeping the width you measured. A run tapped out in the floor is an ISLAND: it asks for a third tap on its back edge, which is how deep it is — one row of units or two back to back is a square foot a running foot, and nothing else can tell. Uppers do not stand in open floor, so a wall-tier run that reaches no wall is refused: step nearer and tap it again."
        }
        // Tells the user the chip appears only once the room is closed and stays lit for further
        // wet lines. Floor and ceiling wetness are painted under Moisture instead of tapped here.
        if (label.isWet) {
            return "Wet line: for the wet stretch of a wall, once the room is closed - the chip comes up at the end of the top row, so the wet walls are done standing in the room. Aim the ring at the TOP of the wet line - as high as the meter finds it wet - at one end of the stretch and tap, then at its other end and tap. Scan lays it on that wall, in whichever room it is, and reads how high it is wet; then say what the wall is and what the meter reads. Round a corner, tap one end on each wall. The chip stays lit for the next wet line. The wet floor and ceiling are painted on the plan: Moisture, then Floor or Ceiling. Moisture's Setup takes the dry reference - a reading of the same material where it did not get wet - and the water class."
        }
        // Matched by equality, not by a flag, so only the WINDOW label gets this sill-and-head
        // text.
        if (label == TapSketch.Label.WINDOW) {
            return "Window: on the outside of the casing, tap the BOTTOM of its left edge, then the TOP of its right edge – the two taps give the sill and the head too."
        }
        // Fallback for any label that none of the checks above matched, prefixed with
        // label.display. The openings help step receives this text for DOOR unless DOOR sets one
        // of the flags tested earlier.
        return "${label.display}: tap its left jamb, then its right jamb – keep the ring on the frame, not the gap."
    }
}
