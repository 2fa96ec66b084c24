package com.solnovo.arcapture

/**
 * When a tap keeps being refused, a tip that explains why is shown once per kind.
 *
 * Refusal lines are matched by how they start, never exactly: their tails carry
 * live numbers.
 */
object Tips {

	/** How many refusals of one kind in a row earn its tip. */
	const val STREAK = 3

	/** The kind of refusal a line reports; null if it has no tip. */
	fun kindOf(line: String): Kind? = when {
		// Patterns are anchored with ^, and the first that matches wins. Only the start of a line
		// is compared, because its tail carries live numbers.
		Regex("^That corner read soft").containsMatchIn(line) -> Kind.CORNER_READ
		Regex("^No depth on that corner").containsMatchIn(line) -> Kind.CORNER_READ
		Regex("^Too close").containsMatchIn(line) -> Kind.CORNER_READ
		Regex("^The ring is looking through an opening").containsMatchIn(line) ->
			Kind.THROUGH_OPENING
		Regex("^The room is closed").containsMatchIn(line) -> Kind.CLOSED_ROOM
		Regex("^No depth (here|on that (wall|riser|ceiling))").containsMatchIn(line) -> Kind.DEPTH
		Regex("^Depth (has stalled|is waiting|needs movement|has stopped)").containsMatchIn(line) ->
			Kind.DEPTH
		// The dash must be the same character the refusal line uses, or this never matches.
		Regex("^No depth – keep stepping").containsMatchIn(line) -> Kind.DEPTH
		else -> null
	}

	fun tipFor(kind: Kind): Tip = when (kind) {
		Kind.CORNER_READ -> Tip(
			kind,
			"Corners read best from a few steps back",
			"Stand near the middle of the room, 6 to 8 ft from the corner, and put " +
				"the ring square on it at chest height. Closer than about 4 ft the " +
				"window the phone reads is nearly all wall, and the reading slides " +
				"along it — which is what a refused corner usually is. Can't get back " +
				"that far? More… → Can't reach works from anywhere.\n\n" +
				"No depth on a corner at all? A mirror or glass there gives the depth " +
				"camera nothing to read, and the reflection can throw the phone off " +
				"its place. Tap the corner from where the mirror is out of view, or " +
				"use Can't reach on the walls either side of it.",
			R.drawable.howto_corner)

		Kind.DEPTH -> Tip(
			kind,
			"The depth camera needs you to move",
			"It works out how far away things are from the way the view CHANGES as " +
				"you move, so turning on the spot gives it nothing to go on. One pace " +
				"sideways, and it comes back in a second or two.\n\n" +
				"If one wall never reads, it may be a mirror or glass — the depth " +
				"camera can't see either. Tap beside it, or use Can't reach on the " +
				"walls either side.",
			R.drawable.howto_start)

		Kind.THROUGH_OPENING -> Tip(
			kind,
			"Aim beside an opening, not into it",
			"The ring is seeing through the gap to whatever is behind it — the next room, " +
				"usually, which is metres further away than the wall you meant. Move it a " +
				"hand-width onto the wall beside the jamb and tap there.",
			R.drawable.howto_opening)

		Kind.CLOSED_ROOM -> Tip(
			kind,
			"This room is finished",
			"Tapping corner 1 again closed it, so no more corners go in — " +
				"that is what stops a stray tap reshaping a room you have already walked. " +
				"Doors, windows, cabinets and the ceiling still go on it." +
				" To change its shape, Undo a corner first; to start another room, Add room.",
			R.drawable.howto_corner)
	}

	enum class Kind {
		CORNER_READ,
		DEPTH,
		THROUGH_OPENING,
		CLOSED_ROOM,
	}

	/**
	 * art is a drawable resource id.
	 */
	class Tip(val kind: Kind, val title: String, val body: String, val art: Int)

	/** Counts refusals in a row and hands out each kind's tip once. */
	class Watcher {

		private var count = 0
		private var kind: Kind? = null
		private val shown = HashSet<Kind>()

		/** The tip this refusal has earned, or null; each kind only the first time. */
		fun refused(line: String): Tip? {
			// A line with no tip returns before touching the streak, so it neither counts nor
			// breaks it.
			val kind = Tips.kindOf(line) ?: return null
			// A different kind restarts the count: the streak is refusals of one kind in a row.
			if (kind != this.kind) { this.kind = kind; count = 0 }
			if (++count < STREAK) return null
			// A kind whose tip was already shown returns null until reset(), however long its
			// streak grows.
			if (!shown.add(kind)) return null
			// After a tip the streak starts again from zero.
			count = 0
			return Tips.tipFor(kind)
		}

		/** An accepted corner means the streak is over, whatever it was doing. */
		fun accepted() { kind = null; count = 0 }

		/** New session: the same advice may be needed again. */
		fun reset() { accepted(); shown.clear() }

		override fun toString(): String =
			"${kind ?: "-"} x$count, shown $shown"
	}
}
