package com.solnovo.arcapture

/**
 * The re-link question asked after tracking breaks between named corners: its phrasing, and
 * the state of the one pending offer.
 *
 * Pure state: no clock reads. The caller owns time.
 */
object RelinkAsk {

    /** Misses before stepping aside from re-linking (the first one retries). */
    const val MISSES_TO_STEP_ASIDE = 2

    /**
     * Two looks in one epoch, at least [L2_GAP_NS] apart, that each stayed unmoved with at least
     * [L2_MIN_ANCHORS] anchors spanning at least [L2_SPAN_M] metres mean the map holds and no
     * question is needed.
     */
    const val L2_GAP_NS = 1_000_000_000L
    const val L2_MIN_ANCHORS = 2
    const val L2_SPAN_M = 0.5f

    const val LINKED_LINE = "Back on the map – carry on."
    const val NOTHING_LINE = "Nothing to re-link on – the map is left as it was. Carry on."
    const val RETAKE_WALLS_LINE = "Back on the map – now Can't reach for that corner again."

    /** The one ask's phrasing, naming the corner to tap again. */
    fun askLine(cornerN: Int): String = "Tap corner $cornerN again – it is ringed in orange on the map."

    /**
     * A tap that missed the asked corner: names what was hit instead (an item, or another
     * corner) when known.
     */
    fun missLine(n: Int, other: Int?, hit: String? = null): String {
        if (hit != null) return "That was $hit – tap corner $n again."
        // An "other" equal to the asked corner falls through to the plain line, so the walker is
        // never told they hit the corner they were asked for.
        if (other != null && other != n) return "That was corner $other – tap corner $n again."
        return "Not corner $n – tap corner $n again."
    }

    fun missLine(n: Int, r: TapSketch.Relink): String {
        // An unnamed relink drops both the other corner and the hit, so only the plain line is
        // used.
        if (!r.named) return missLine(n, null)
        return missLine(n, r.otherCorner, r.hit?.display)
    }

    /** The walker skipped the asked corner. */
    fun skippedLine(heldWall: Boolean): String =
        "Skipped" + acrossTheDrop(heldWall)

    /** The offer stepped aside after repeated misses. */
    fun steppedAsideLine(heldWall: Boolean): String =
        "Carrying on" + acrossTheDrop(heldWall)

    /** Tail of the skip and step-aside lines: mentions the walls across the drop when one is held. */
    private fun acrossTheDrop(heldWall: Boolean): String =
        if (heldWall) " – walls across the drop say checking." else "."

    /** A corner tapped back on its own ring: the name of the corner is said out loud. */
    fun takenAsLine(corner: Int): String = "Back on the map – that was corner $corner."

    /** Back on the map and retaking: the given corner when known, otherwise the wall end. */
    fun retakeLine(last: Int?): String =
        if (last != null) "Back on the map – now corner $last again."
        else "Back on the map – now the wall end again."

    fun restartLine(what: String): String = "Back on the map – $what."

    /** Largest plan distance between any two of [points] (0 for fewer than two). */
    fun spanOf(points: List<TapSketch.Point>): Float {
        var span = 0f
        for (i in points.indices) {
            for (j in i + 1 until points.size) {
                span = maxOf(span, TapSketch.planDistance(points[i], points[j]))
            }
        }
        return span
    }

    enum class Outcome(val json: String) {
        LINKED("linked"), CONFIRMED("confirmed"), SKIPPED("skipped"),
        STEPPED_ASIDE("stepped_aside"), SUPERSEDED("superseded"), STOPPED("stopped"),
    }

    enum class Due { NOT_YET, DEFERRED, NOW }
    enum class Verdict { LINKED, STAY, STEP_ASIDE, ENDED }

    /** Why this offer exists: LOSS = tracking stopped; REVIVE = the map moved. */
    enum class Why(val json: String) { LOSS("loss"), REVIVE("revive") }

    /** Where the pending re-link stands. */
    enum class Phase { IDLE, SETTLING, DEFERRED, ASKING }

    class State {
        var phase = Phase.IDLE
            private set
        /** Epoch we stopped at. */
        var fromEpoch = -1
            private set
        /** Epoch the current break opened in. */
        var breakEpoch = -1
            private set
        /** Highest epoch seen for this offer (-1 = none yet). */
        var epoch = -1
            private set
        /** Tracking room we stopped in (-1 = unknown). */
        var room = -1
            private set
        var newMap = false
            private set
        var why = Why.LOSS
            private set
        var breaks = 0
            private set
        var misses = 0
            private set
        var dueNs = 0L
            private set
        var askedNs = 0L   // first ask of this offer (0 = none yet)
            private set
        var corner = 0
            private set

        /** Room ids seen blind during this offer. */
        private val blind = LinkedHashSet<Int>()
        val blindIds: Set<Int> get() = blind

        val active get() = phase != Phase.IDLE
        val asking get() = phase == Phase.ASKING
        val wasAsked get() = askedNs != 0L

        /**
         * Open (or widen) the offer for a break or epoch bump. Returns true when an offer was
         * already open. Every break re-sets the debounce clock, so one question covers the
         * whole dark stretch.
         */
        fun broke(
            nowNs: Long, why: Why, newMap: Boolean,
            fromEpoch: Int, epoch: Int, room: Int,
            blind: Collection<Int> = emptyList(),
        ): Boolean {
            // Only a fresh offer resets its fields. A break during an open offer keeps the first
            // from-epoch, break epoch and room.
            val fresh = phase == Phase.IDLE
            if (fresh) begin(fromEpoch, epoch, room)
            this.why = why
            // A new map stays flagged once any break in the offer reported one.
            this.newMap = this.newMap || newMap
            // The epoch never goes down within an offer.
            this.epoch = maxOf(this.epoch, epoch)
            this.blind += blind
            // Any break restarts the miss count, so a walker who missed once before the break gets
            // two tries again.
            breaks++
            misses = 0
            // A 2 s debounce measured from the latest break: breaks at 0 s and 1.5 s make the ask
            // due at 3.5 s.
            dueNs = nowNs + 2_000_000_000L
            phase = Phase.SETTLING
            return !fresh
        }

        /** Re-open an offer from recorded values, due at once. */
        fun offered(
            nowNs: Long, why: Why, newMap: Boolean,
            fromEpoch: Int, breakEpoch: Int, epoch: Int, room: Int,
        ) {
            // Unlike broke(), this replaces the new-map flag and epoch outright, and begin()
            // clears the blind rooms.
            begin(fromEpoch, breakEpoch, room)
            this.why = why; this.newMap = newMap; this.epoch = epoch
            breaks = 1
            misses = 0
            dueNs = nowNs   // due immediately
            phase = Phase.SETTLING
        }

        private fun begin(fromEpoch: Int, epoch: Int, room: Int) {
            // The break epoch and the highest epoch both start at the epoch that opened the offer.
            this.fromEpoch = fromEpoch; this.breakEpoch = epoch; this.epoch = epoch; this.room = room
            this.newMap = false; breaks = 0; askedNs = 0L; corner = 0; blind.clear()
        }

        /**
         * Debounce clock reached. Returns [Due.NOW] only when no spot is under way; a spot
         * defers the ask. [spotting] = a spot already stamped, or its window open at this instant.
         */
        fun settled(nowNs: Long, spotting: Boolean): Due {
            // Returning NOW leaves the phase at SETTLING. The offer only moves to ASKING once
            // asked() is called.
            if (phase != Phase.SETTLING || nowNs < dueNs) return Due.NOT_YET
            if (spotting) { phase = Phase.DEFERRED; return Due.DEFERRED }
            return Due.NOW
        }

        /** A spot just started. Returns true when this defers a pending ask; any other phase
         *  is left alone. */
        fun spotStarted(): Boolean {
            // Only a spoken ask is deferred. A still-settling offer is caught by settled()
            // instead.
            if (phase != Phase.ASKING) return false
            phase = Phase.DEFERRED
            return true
        }

        /** The spot this offer deferred to closed. [Due.NOW] = ask at once. */
        fun spotEnded(nowNs: Long): Due {
            if (phase != Phase.DEFERRED) return Due.NOT_YET
            // If the spot closed before the debounce ran out, the offer settles again and
            // settled() fires later.
            phase = Phase.SETTLING
            return if (nowNs >= dueNs) Due.NOW else Due.NOT_YET
        }

        /** The one ask has been spoken: the corner that will answer, and when. */
        fun asked(corner: Int, nowNs: Long) {
            // askedNs keeps the first ask, so a re-ask after a deferral still measures from the
            // original ask. A time of exactly 0 reads as never asked.
            this.corner = corner; if (askedNs == 0L) askedNs = nowNs; phase = Phase.ASKING
        }

        /**
         * A pick came while asking. [accepted] links; otherwise [miss] burns a retry and the
         * second miss steps aside, while a pick that did not miss ends the offer.
         */
        fun judged(accepted: Boolean, miss: Boolean = true): Verdict = when {
            accepted -> { end(); Verdict.LINKED }
            !miss -> { end(); Verdict.ENDED }
            // The first miss leaves misses at 1 and returns STAY. The second reaches 2 and steps
            // aside.
            ++misses >= MISSES_TO_STEP_ASIDE -> { end(); Verdict.STEP_ASIDE }
            else -> Verdict.STAY
        }

        /** Seconds since the ask was spoken. NaN until the ask is spoken, or when [nowNs]
         *  predates it. */
        fun askedS(nowNs: Long): Float =
            if (askedNs == 0L || nowNs < askedNs) Float.NaN else (nowNs - askedNs) / 1e9f

        /**
         * Fields are not cleared here. begin() clears them when the next fresh offer opens.
         */
        fun end() { phase = Phase.IDLE }
    }

    class Looks {
        private val byEpoch = HashMap<Int, ArrayDeque<Look>>()
        fun looked(atNs: Long, tracking: Boolean, epoch: Int, unmoved: Boolean, n: Int, spanM: Float) {
            // Looks taken while not tracking are never recorded.
            if (!tracking) return
            val deque = byEpoch.getOrPut(epoch) { ArrayDeque() }
            deque.addLast(Look(atNs, n, spanM, unmoved))
            // Only the latest two looks per epoch are kept.
            while (deque.size > 2) deque.removeFirst()
        }

        fun wouldNotAsk(epoch: Int, sinceNs: Long): Look? {
            val deque = byEpoch[epoch] ?: return null
            if (deque.size < 2) return null
            val a = deque.first()
            val b = deque.last()
            // The older look must fall at or after sinceNs, and the two looks must be at least 1 s
            // apart.
            if (a.atNs < sinceNs || b.atNs - a.atNs < L2_GAP_NS) return null
            // The newer of the two holding looks is returned.
            return if (a.holds && b.holds) b else null
        }

        fun clear() {
            byEpoch.clear()
        }

        class Look(val atNs: Long, val n: Int, val spanM: Float, val unmoved: Boolean) {
            val holds get() = unmoved && n >= L2_MIN_ANCHORS && spanM >= L2_SPAN_M
        }
    }
}
