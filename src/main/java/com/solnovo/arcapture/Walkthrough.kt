package com.solnovo.arcapture

/**
 * The capture as a sequence of steps.
 *
 * The rules are pure functions of [Progress]. A step is done when the capture's own markers
 * say it is; the current step is the first that is not.
 */
object Walkthrough {

    /** The steps in order; DONE is the end and carries no number. */
    enum class Step { TRACKING, START, FIRST_CORNER, ROUND, CLOSE, DOOR, REVIEW, DONE }

    /** The capture's own markers, as plain values. */
    class Progress(
        val tracking: Boolean,
        val capturing: Boolean,
        val corners: Int,
        val closed: Boolean,
        val openings: Int,
        val reviewOpened: Boolean,
    )

    fun done(step: Step, p: Progress): Boolean = when (step) {
        /**
         * Tracking counts as done once capturing has begun, so losing tracking mid-capture does
         * not send the user back to step one.
         */
        Step.TRACKING -> p.tracking || p.capturing
        Step.START -> p.capturing
        Step.FIRST_CORNER -> p.corners >= 1
        Step.ROUND -> p.corners >= 3
        Step.CLOSE -> p.closed
        /**
         * Opening the review also clears DOOR, so a room without a doorway can move on.
         */
        Step.DOOR -> p.openings >= 1 || p.reviewOpened
        Step.REVIEW -> p.reviewOpened
        /**
         * DONE is never done, so advance always stops here at the latest.
         */
        Step.DONE -> false
    }

    /**
     * Null only after DONE, the last entry.
     */
    fun next(step: Step): Step? = Step.entries.getOrNull(step.ordinal + 1)

    /** First undone step from [from] on, skipping any that are already satisfied. DONE when
     *  everything is. */
    fun advance(from: Step, p: Progress): Step {
        var at = from
        // Satisfied steps are skipped in one go, so several markers set at once jump straight past
        // them.
        while (done(at, p)) at = next(at) ?: return at
        return at
    }

    /** "Step n of m", or "" for DONE. */
    fun counter(step: Step): String {
        if (step == Step.DONE) return ""
        // DONE is excluded above, so indexOf always finds the step here.
        val n = numbered.indexOf(step) + 1
        return "Step $n of ${numbered.size}"
    }

    /** The numbered steps, DONE excluded. */
    val numbered: List<Step> = Step.entries.filterNot { it == Step.DONE }

    /** One line of direction for the user. */
    fun line(step: Step): String = when (step) {
        Step.TRACKING -> "Tap Start, then hold the phone up and walk a few steps around the " +
            "room. The ring turns green when it knows where it is."
        Step.START -> "That is it — the phone knows where it is. Tap Start."
        Step.FIRST_CORNER -> "Stand near the middle of the room. Aim the ring at any corner, 6 " +
            "to 8 ft away, and tap it."
        Step.ROUND -> "Now the next corner, going round the room the same way. Stay where you " +
            "are — you do not walk to them."
        Step.CLOSE -> "When you are back at the corner you started on, tap it again. That " +
            "closes the room."
        Step.DOOR -> "Room done. If it has a doorway: tap Door, then each side of it. If not, " +
            "open the plan and carry on."
        Step.REVIEW -> "Tap the little plan at the top to open it. Every length on it is a " +
            "button — tap one and type what your tape says."
        Step.DONE -> "That is a room. Add room starts another in the same capture; Stop, then " +
            "Send, takes them to Sketchdesk."
    }
}
