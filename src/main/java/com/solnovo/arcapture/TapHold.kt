package com.solnovo.arcapture

/**
 * What can hold a tap back, and for how long: tracking coming back from a drop,
 * the anchors moving while the witness has not decided, or a hidden ARCore reset.
 */
object TapHold {

    /** How long a fresh doubt about the anchors holds a tap. */
    const val DOUBT_MAX_NS = 3_000_000_000L

    /** Two moves closer together than this are a flip back, not a new move. */
    const val FLIP_SETTLED_NS = 10_000_000_000L

    /** How long a hidden ARCore reset holds a tap. */
    const val HIDDEN_RESET_MAX_NS = 2_000_000_000L

    /** Moves further apart than this start a new run. */
    const val MOVED_GAP_NS = 500_000_000L

    /** The longest one run of moves may hold a tap. */
    const val MOVED_RUN_MAX_NS = 6_000_000_000L

    const val MOVE_SEEN_M = 0.15f

    /** How long a seen move holds a tap. */
    const val MOVE_SEEN_MAX_NS = 2_000_000_000L

    /** How long after tracking returns before a tap is read. */
    const val SETTLE_NS = 2_000_000_000L

    /**
     * The same three-second window as SUSPECT_S, in nanoseconds; change the two together.
     */
    const val SUSPECT_NS = 3_000_000_000L
    const val SUSPECT_S = 3f

    /** The reason a tap is held, as text. */
    fun describe(why: Why): String = when (why) {
        Why.SETTLING ->
            "tracking came back from a drop (${s(SETTLE_NS)} s before a tap is read)"
        Why.MOVED ->
            "the anchors moved and the witness has not decided (${s(DOUBT_MAX_NS)} s at most a doubt, " +
                "${s(MOVED_RUN_MAX_NS)} s in one go)"
        Why.HIDDEN_RESET ->
            "every tap anchor of the room is PAUSED while the camera tracks – ARCore reset (" +
                "${s(HIDDEN_RESET_MAX_NS)} s at most)"
    }

    /** Whole seconds in [ns]. */
    private fun s(ns: Long): Long = ns / 1_000_000_000L

    /** Whether a tap at [tapS] fell in the seconds just before tracking was lost at [lostS], in the same epoch. */
    fun inBlindWindow(tapS: Float, tapEpoch: Int, lostS: Float, fromEpoch: Int): Boolean =
        !lostS.isNaN() && tapEpoch == fromEpoch && tapS <= lostS && lostS - tapS <= SUSPECT_S

    /** Whether [sinceNs] is set and [nowNs] lies less than [maxNs] after it. */
    private fun within(sinceNs: Long, nowNs: Long, maxNs: Long): Boolean =
        sinceNs != 0L && nowNs >= sinceNs && nowNs - sinceNs < maxNs

    /** Why a tap is held, and since when. Not synchronized. */
    class State {

        /** The current doubt was raised right after a flip back, so it does not count. */
        private var doubtQuiet = false
        /** Start of the current unbroken run of doubt; 0 = no doubt. */
        private var doubtRunNs = 0L
        /** From when the current doubt stands; 0 = no doubt. */
        private var doubtSinceNs = 0L
        /** When a flip back was seen and not yet witnessed; 0 = none. */
        private var flipSeenNs = 0L
        /** When a hidden reset started; 0 = none. */
        private var hiddenSinceNs = 0L
        /** Whether the last move came back soon after the one before it. */
        private var lastMoveAgain = false
        /** When the last move was seen; 0 = none. */
        private var lastMoveNs = 0L
        /** When a move was seen and not yet witnessed; 0 = none. */
        private var moveSeenNs = 0L
        /** Start of the current run of moves; 0 = none. */
        private var movedFromNs = 0L
        /** Until when the current run of moves holds. */
        private var movedUntilNs = 0L
        /** When tracking came back; 0 = not settling. */
        private var settleSinceNs = 0L

        /** Extends the run of moves, or starts a new one after a gap. */
        private fun movedFed(fromNs: Long, untilNs: Long) {
            // A new run starts when there is none, or when this one begins more than MOVED_GAP_NS
            // after the run ends. For example, with a run held until 5.0 s, a move at 5.4 s
            // extends it but one at 5.6 s starts a new run.
            if (movedFromNs == 0L || fromNs > movedUntilNs + MOVED_GAP_NS) {
                movedFromNs = fromNs
            }
            // maxOf keeps a later end already set, so a shorter feed never cuts the run short.
            movedUntilNs = maxOf(movedUntilNs, untilNs)
        }

        /** Tracking came back. */
        fun returned(nowNs: Long) {
            settleSinceNs = nowNs
            // Forgetting the last move means the first move after a return is never taken as a
            // flip back of one seen before the drop.
            startedOver()
        }

        private fun startedOver() {
            lastMoveNs = 0L
            lastMoveAgain = false
        }

        /** ARCore reset while the camera kept tracking. */
        fun hiddenReset(nowNs: Long) {
            hiddenSinceNs = nowNs
            startedOver()
        }

        fun hiddenResetOver() {
            hiddenSinceNs = 0L
        }

        /**
         * A move of the anchors was seen. Returns false when it is a flip back
         * that came soon after the last move, true when it counts as a move.
         */
        fun moveSeen(nowNs: Long): Boolean {
            // While a move waits for the witness, further moves count as moves and leave
            // lastMoveNs alone.
            if (moveSeenNs != 0L) return true
            // A flip back waiting for the witness swallows every move until it is answered.
            if (flipSeenNs != 0L) return false
            val lastMove = lastMoveNs
            // A flip back needs a last move under 10 s ago and a run that ended more than
            // MOVED_GAP_NS before now. For example, a move at 1 s holds until 3 s; a move at 4 s
            // is after 3.5 s and 3 s after the last one, so it is a flip back.
            val again = lastMove != 0L && nowNs >= lastMove &&
                nowNs - lastMove < FLIP_SETTLED_NS &&
                nowNs > movedUntilNs + MOVED_GAP_NS
            // Set for flips as well as moves, so the 10 s window counts from the latest of either.
            lastMoveNs = nowNs
            lastMoveAgain = again
            if (again) {
                flipSeenNs = nowNs
                return false
            }
            moveSeenNs = nowNs
            movedFed(nowNs, nowNs + MOVE_SEEN_MAX_NS)
            return true
        }

        /** A move or flip is waiting for the witness. */
        val moveInSight: Boolean get() = moveSeenNs != 0L || flipSeenNs != 0L

        /** Seconds since the last move; NaN if there is none. */
        fun sinceLastMoveS(nowNs: Long): Float {
            val lastMove = lastMoveNs
            return if (lastMove != 0L && nowNs >= lastMove) (nowNs - lastMove) / 1e9f
                   else Float.NaN
        }

        /**
         * The witness has answered at [atNs]: moves seen before then are settled,
         * and [inDoubt] says whether it still doubts the anchors, since [sinceNs].
         */
        fun witnessed(atNs: Long, inDoubt: Boolean, sinceNs: Long = 0L) {
            val seen = moveSeenNs
            // An answer older than the sighting leaves the move waiting.
            if (seen != 0L && atNs >= seen) moveSeenNs = 0L
            val flip = flipSeenNs
            if (flip != 0L && atNs >= flip) flipSeenNs = 0L
            val doubtBefore = doubtSinceNs
            // The run start lasts through unbroken doubt and is dropped as soon as the witness
            // stops doubting.
            val run = if (!inDoubt) 0L else if (doubtRunNs == 0L) atNs else doubtRunNs
            doubtRunNs = run
            // The doubt never stands from before its run began, and a sinceNs later than atNs is
            // ignored in favour of the run start.
            val since = if (!inDoubt) 0L else maxOf(run, if (sinceNs > atNs) 0L else sinceNs)
            doubtSinceNs = since
            // Fresh when doubt begins or its start moves later. A doubt that goes on unchanged is
            // not fresh.
            val fresh = since > doubtBefore
            if (!inDoubt) {
                doubtQuiet = false
            } else if (fresh) {
                // A doubt raised just after a flip back is the flip's own, not a move.
                doubtQuiet = lastMoveAgain &&
                    since >= lastMoveNs && since - lastMoveNs < FLIP_SETTLED_NS
            }
            val counts = since != 0L && !doubtQuiet
            val seenNow = moveSeenNs
            // The run's end is cut back to this answer. It is then extended only by a move still
            // waiting or by a standing counting doubt; a fresh doubt goes through movedFed below
            // so that it may start a new run.
            movedUntilNs = maxOf(
                minOf(movedUntilNs, atNs),
                maxOf(
                    if (seenNow != 0L) seenNow + MOVE_SEEN_MAX_NS else 0L,
                    if (!fresh && counts) doubtSinceNs + DOUBT_MAX_NS else 0L))
            if (fresh && counts) {
                val doubtSince = doubtSinceNs
                movedFed(doubtSince, doubtSince + DOUBT_MAX_NS)
            }
        }

        /** A seen move or a counting doubt holds, and the run has not gone on too long. */
        private fun movedHolds(nowNs: Long): Boolean {
            // && binds tighter than ||, so a quiet doubt never holds.
            if (TapHold.within(moveSeenNs, nowNs, MOVE_SEEN_MAX_NS) ||
                !doubtQuiet && TapHold.within(doubtSinceNs, nowNs, DOUBT_MAX_NS)) {
                val movedFrom = movedFromNs
                // Once the run is MOVED_RUN_MAX_NS old it stops holding, even while moves or doubt
                // go on. For example, a run from 0 s releases at 6 s.
                if (movedFrom == 0L || nowNs < movedFrom || nowNs - movedFrom < MOVED_RUN_MAX_NS) {
                    return true
                }
            }
            return false
        }

        /** Why a tap is held now; null if it is not. */
        fun why(nowNs: Long): Why? = when {
            // The order sets priority: settling is reported over a move, and a move over a hidden
            // reset.
            TapHold.within(settleSinceNs, nowNs, SETTLE_NS) -> Why.SETTLING
            movedHolds(nowNs) -> Why.MOVED
            TapHold.within(hiddenSinceNs, nowNs, HIDDEN_RESET_MAX_NS) -> Why.HIDDEN_RESET
            else -> null
        }

        /** [why] for the ring; nothing is held while spotting. */
        fun ringWhy(nowNs: Long, spotting: Boolean): Why? =
            if (spotting) null else why(nowNs)

        /** Seconds the hold for [why] has lasted; NaN if it has no start. */
        fun heldS(why: Why, nowNs: Long): Float {
            val since = when (why) {
                Why.SETTLING -> settleSinceNs
                // A move hold is timed from the start of the whole run, not from the latest move
                // or doubt.
                Why.MOVED -> movedFromNs
                Why.HIDDEN_RESET -> hiddenSinceNs
            }
            return if (since != 0L && nowNs >= since) (nowNs - since) / 1e9f
                   else Float.NaN
        }

        fun clear() {
            settleSinceNs = 0L; hiddenSinceNs = 0L
            moveSeenNs = 0L; flipSeenNs = 0L
            lastMoveNs = 0L; lastMoveAgain = false
            doubtRunNs = 0L; doubtSinceNs = 0L; doubtQuiet = false
            movedFromNs = 0L; movedUntilNs = 0L
        }
    }

    /** Why a tap is held. */
    enum class Why {
        SETTLING,
        MOVED,
        HIDDEN_RESET,
    }
}
