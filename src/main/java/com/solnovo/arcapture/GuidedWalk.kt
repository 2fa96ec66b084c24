package com.solnovo.arcapture

/**
 * Session state for the guided walk around a building's exterior, and the
 * words the screen shows for it.
 */
class GuidedWalk {

    /** True while the shutter should take a photo rather than anchor a corner. */
    var photoMode = false
        /**
         * Changed only through photos, corners, lap and clear.
         */
        private set

    /** Set when the user chose not to tape a wall. */
    var scaleSkipped = false
        private set

    /**
     * Makes lap report the first closing only once per walk, until clear.
     */
    private var closedSeen = false

    /** The one place the whole walk's session state is discarded. */
    fun clear() {
        photoMode = false
        closedSeen = false
        scaleSkipped = false
    }

    /** Records that no tape was held. */
    fun skipScale() {
        scaleSkipped = true
    }

    /** Switches the shutter to taking photos. */
    fun photos() {
        photoMode = true
    }

    /** Goes back to tapping corners. */
    fun corners() {
        photoMode = false
    }

    /**
     * Reports the FIRST time the footprint reads as closed, and switches to
     * photo mode at that moment.
     */
    fun lap(closed: Boolean): Boolean {
        // After the first closing, later reopenings and closings return false and leave photoMode
        // alone, so corners() is not undone.
        if (!closed || closedSeen) return false
        closedSeen = true
        // The first closing switches the shutter to photos on its own.
        photoMode = true
        return true
    }

    /** Builds the phase for the screen from the exterior's current facts. */
    fun state(
        x: Exterior,
        hand: GuidedExterior.Hand?,
        handLine: String,
        trackingLost: Boolean,
        epoch: Int,
        sideways: Boolean,
        photos: Int,
        /** Which sides have a photo anchored to them. */
        seen: Set<Int>,
        /** Whether the exterior is scaled to a taped side. */
        scaled: Boolean = x.tapedSide >= 0,
    ): GuidedExterior.State {
        val walked = x.current
        // A span counts only if an open shape exists (index >= 0) and it has a corner that is not
        // a base corner.
        val hasSpans = walked.openShape >= 0 &&
            walked.corners(walked.openShape).any { !it.base }
        // A side is counted and named only once it has at least two base points.
        val drawnSides = x.sideIndices.filter { x.side(it).base.size >= 2 }
        val footprint = x.footprint()
        // The relink question is only asked while a relink is pending.
        val notice = if (x.relinkPending) x.askLine() else null

        return GuidedExterior.State(
            capturing = true,
            trackingLost = trackingLost,
            refind = notice,
            photoNeedsLink = x.photoNeedsLink(epoch),
            // A held hand, a pending corner or a span in progress counts as a hand-add in progress.
            hand = hand != null || walked.pending != null || hasSpans,
            handLine = handLine,
            handKind = hand,
            side = x.currentIndex,
            corners = minOf(walked.base.size, 2),
            walls = drawnSides.size,
            closed = footprint.closed,
            photoMode = photoMode,
            sideways = sideways,
            photos = photos,
            seen = drawnSides.filter { it in seen }.map { x.nameOf(it) },
            unseen = drawnSides.filter { it !in seen }.map { x.nameOf(it) },
            scaled = scaled,
            scaleSkipped = scaleSkipped,
            easyWalls = easyWalls(x),
        )
    }

    /**
     * The measured walls short enough to tape, shortest first and at most three,
     * each labelled with its length in feet and inches, since that is what a tape reads.
     */
    private fun easyWalls(x: Exterior): List<String> = x.sideIndices
        .mapNotNull { i -> x.elevation(i)?.let { i to it.lengthM } }
        .filter { (_, m) -> m in 0.30f..EASY_TAPE_M }
        .sortedBy { (_, m) -> m }
        .take(3)
        .map { (i, m) -> "${x.nameOf(i)} (${TapSketch.feetInches(m)})" }

    /** The stop-card words. */
    class StopWords(
        val title: String,
        val lines: List<String>,
        val finish: String,
        val back: String,
        val tape: String? = null,
    )

    /**
     * EASY_TAPE_M, 6.1 m, is about 20 ft. With the 0.30 m floor (about 1 ft), easyWalls offers
     * walls between roughly 1 and 20 feet.
     */
    companion object {

        /** The longest wall, in metres, offered as easy to tape. */
        const val EASY_TAPE_M = 6.1f

        /**
         * The stop screen's words for a walk: walls walked, photos taken, walls
         * not seen in a photo, and whether it is scaled. Null before any side exists.
         */
        fun stopWords(
            walls: Int,
            closed: Boolean,
            photos: Int,
            seen: Int,
            unseen: List<String>,
            scaled: Boolean,
        ): StopWords? {
            // No card until at least one wall is walked.
            if (walls == 0) return null
            val lines = mutableListOf<String>()
            // Only the open case picks singular or plural. The closed line always says "walls".
            lines += if (closed) "$walls walls walked, all the way round."
            else "$walls ${if (walls == 1) "wall" else "walls"} walked – walk the rest to build the roof, or Finish with the walls only."
            lines += if (photos == 0)
                "No photos yet: Finish reads the walls off photos – take a few of the house first."
            else "$photos ${if (photos == 1) "photo" else "photos"} · seen: $seen of $walls walls."
            // Named, not just counted, so the user knows which walls were missed.
            if (photos > 0 && unseen.isNotEmpty())
                // Shown only once there are photos. With none, the no-photos line above already
                // applies.
                lines += "Not seen in a photo: ${unseen.joinToString(", ")} – their height comes from the walls beside them."
            if (!scaled)
                lines += "Not scaled to a tape – sizes are the phone's own. Tape a wall to scale it."
            // The tape button appears only while the walk is unscaled.
            return StopWords(
                title = "Finish the exterior",
                lines = lines,
                finish = if (closed) "Finish exterior" else "Finish with the walls only",
                back = if (closed) "Back to the walk" else "Walk the rest",
                tape = if (!scaled) "Tape a wall" else null,
            )
        }

        /** The line shown after a photo: which walls it covers. */
        fun coverLine(number: Int, names: List<String>): String =
            if (names.isEmpty()) "Photo $number kept · it covers no wall tapped yet – face the house, or tap the walls' corners first"
            else "Photo $number · covers: ${names.joinToString(", ")}"
    }
}
