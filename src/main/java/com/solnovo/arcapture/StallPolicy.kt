package com.solnovo.arcapture

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** Pure, side-effect-free stall rules, kept apart from the AR runtime so they can be tested
 *  on the JVM.  Times are in nanoseconds; a negative timestamp means "never". */
object StallPolicy {

    /** Why the recovery nudge fires.  MOVING = the device moved but the stream stopped;
     *  TAPPED = the stream is silent after repeated stalled refusals; DEAD = a MOVING stall
     *  whose raw stream has been quiet for `DEAD_NS`; LOST = the map was lost past
     *  `LOST_MAP_SILENCE_NS`; SPOT_END = a spot ended while the stream had not moved on. */
    enum class Stall { MOVING, TAPPED, DEAD, LOST, SPOT_END }

    /** What holds a stall back from a revive. */
    enum class Hold { SPOT, UNSETTLED, NOT_NEEDED }

    /** Why depth is out right now. */
    enum class Out { LOST_MAP, RESTARTING }

    const val STALL_REVIVE_NS = 3_000_000_000L
    const val REVIVE_COOLDOWN_NS = 10_000_000_000L

    /** A MOVING stall whose raw stream has been silent this long is reported as DEAD. */
    const val DEAD_NS = 12_000_000_000L

    const val STALL_MOVE_WINDOW_NS = 3_000_000_000L
    const val STALL_MOVE_MIN_M = 0.3f
    const val TAPPED_SILENCE_NS = 6_000_000_000L
    const val MAX_REVIVES_IN_A_ROW = 2

    const val LOST_MAP_SILENCE_NS = 6_000_000_000L
    const val LOST_MIN_TRACKED = 2
    const val LOST_ONSET_LOOKBACK_NS = 1_000_000_000L
    const val LOST_RAW_MARGIN_NS = 1_000_000_000L
    const val LOST_RETURN_WINDOW_NS = 1_000_000_000L

    const val NEED_REFUSALS = 2
    const val NEED_WINDOW_NS = 15_000_000_000L
    const val QUIET_NS = 20_000_000_000L
    const val STILL_SWAY_NS = 2_000_000_000L
    const val SWAYED_MIN_M = 0.1f
    const val SWAYED_SILENCE_NS = 3_000_000_000L

    /** Pure: should a revive fire now?  A stall must be found and nothing may hold it. */
    fun shouldRevive(
        nowNs: Long, lastRawNs: Long, lastReviveNs: Long,
        tracking: Boolean, capturing: Boolean, revivesInARow: Int = 0,
        movedM: Float = Float.MAX_VALUE, spotting: Boolean = false, unsettledNs: Long = 0L,
        stalledRefusals: Int = NEED_REFUSALS, silentSinceNs: Long = -1L, rawNs: Long = -1L,
        lostSinceNs: Long = -1L, swayedNs: Long = 0L, spotEndNs: Long = -1L,
    ): Boolean {
        val stall = stallOf(
            nowNs, lastRawNs, lastReviveNs, tracking, capturing, revivesInARow, movedM,
            stalledRefusals, silentSinceNs, rawNs, lostSinceNs, swayedNs, spotEndNs,
        ) ?: return false
        return heldBy(nowNs, spotting, unsettledNs, stalledRefusals, stall) == null
    }

    /** Pure: which stall, if any, is present.  Checked in priority order: SPOT_END, LOST,
     *  MOVING/DEAD, TAPPED. */
    fun stallOf(
        nowNs: Long, lastRawNs: Long, lastReviveNs: Long,
        tracking: Boolean, capturing: Boolean, revivesInARow: Int, movedM: Float,
        stalledRefusals: Int, silentSinceNs: Long = -1L, rawNs: Long = -1L,
        lostSinceNs: Long = -1L, swayedNs: Long = 0L, spotEndNs: Long = -1L,
    ): Stall? {
        // SPOT_END needs no elapsed silence, only the cooldown and the cap. A lastReviveNs of 0
        // means no revive has happened.
        if (capturing && tracking && rawNs >= 0L && spotEndNs >= 0L &&
            (lastReviveNs == 0L || nowNs - lastReviveNs >= REVIVE_COOLDOWN_NS) &&
            revivesInARow < MAX_REVIVES_IN_A_ROW
        ) return Stall.SPOT_END

        // After the first revive in a row, LOST also needs the device to have swayed for
        // SWAYED_SILENCE_NS.
        if (capturing && tracking && rawNs >= 0L && lostSinceNs >= 0L &&
            nowNs - lostSinceNs >= LOST_MAP_SILENCE_NS &&
            (lastReviveNs == 0L || nowNs - lastReviveNs >= REVIVE_COOLDOWN_NS) &&
            revivesInARow < MAX_REVIVES_IN_A_ROW &&
            (revivesInARow == 0 || swayedNs >= SWAYED_SILENCE_NS)
        ) return Stall.LOST

        if (stalled(nowNs, lastRawNs, lastReviveNs, tracking, capturing, revivesInARow, movedM)) {
            // For example, a last raw frame at 0 s makes this DEAD from 12 s on and MOVING before
            // that.
            return if (rawNs >= 0L && nowNs - rawNs >= DEAD_NS) Stall.DEAD else Stall.MOVING
        }

        if (capturing && tracking && silentSinceNs >= 0L && stalledRefusals >= NEED_REFUSALS &&
            nowNs - silentSinceNs >= TAPPED_SILENCE_NS
        ) {
            // A TAPPED stall in cooldown or past the cap gives null rather than any lower stall.
            if (lastReviveNs != 0L && nowNs - lastReviveNs < REVIVE_COOLDOWN_NS) return null
            if (revivesInARow >= MAX_REVIVES_IN_A_ROW) return null
            return Stall.TAPPED
        }
        return null
    }

    /** Pure: is the moving stream stalled?  Revives are capped at two in a row. */
    fun stalled(
        nowNs: Long, lastRawNs: Long, lastReviveNs: Long,
        tracking: Boolean, capturing: Boolean, revivesInARow: Int = 0,
        movedM: Float = Float.MAX_VALUE,
    ): Boolean {
        if (!capturing || !tracking) return false
        if (movedM < STALL_MOVE_MIN_M) return false       // the device did not move
        /** Before the sensor ever spoke, silence is startup. */
        if (lastRawNs < 0L) return false
        // For example, a last raw frame at 5 s is not stalled at 7.9 s but is at 8 s.
        if (nowNs - lastRawNs < STALL_REVIVE_NS) return false

        val recentlyRevived = lastReviveNs != 0L && nowNs - lastReviveNs < REVIVE_COOLDOWN_NS
        if (recentlyRevived) return false

        if (revivesInARow >= MAX_REVIVES_IN_A_ROW) return false
        return true
    }

    /** Pure: what holds this stall back, or null when nothing does.  LOST and SPOT_END are
     *  only held by spotting. */
    fun heldBy(
        nowNs: Long, spotting: Boolean, unsettledNs: Long, stalledRefusals: Int,
        stall: Stall = Stall.MOVING,
    ): Hold? {
        if (spotting) return Hold.SPOT
        if (stall != Stall.LOST && stall != Stall.SPOT_END) {
            // An unsettledNs of 0 means the device was never unsettled.
            if (unsettledNs != 0L && nowNs - unsettledNs < QUIET_NS) return Hold.UNSETTLED
            // A DEAD stall fires without the usual stalled refusals.
            if (stall != Stall.DEAD && stalledRefusals < NEED_REFUSALS) return Hold.NOT_NEEDED
        }
        return null
    }

    /** Pure: why depth is out, or null when it is not known to be out. */
    fun depthOut(
        nowNs: Long, lastRawNs: Long, lostSinceNs: Long, lostOnsetNs: Long,
        lastReviveNs: Long, reviveBackNs: Long, revivesInARow: Int,
    ): Out? {
        if (lastRawNs < 0L) return null
        // No raw frame since the revive, and the revive came back less than 2s ago (or not yet).
        if (lastReviveNs != 0L && lastRawNs < lastReviveNs &&
            (reviveBackNs == 0L || nowNs - reviveBackNs < 2_000_000_000L)
        ) return Out.RESTARTING
        // This is LOST_MAP only if no revive came after the onset and none has run in a row.
        if (lostSinceNs >= 0L && lastReviveNs < lostOnsetNs && revivesInARow == 0) return Out.LOST_MAP
        return null
    }

    /** Pure: have the revives run out while a stall still stands? */
    fun givenUp(
        nowNs: Long, lastRawNs: Long, lastReviveNs: Long,
        tracking: Boolean, capturing: Boolean, revivesInARow: Int,
        movedM: Float = Float.MAX_VALUE, stalledRefusals: Int = 0,
        silentSinceNs: Long = -1L, lostSinceNs: Long = -1L, swayedNs: Long = 0L,
    ): Boolean {
        if (!capturing || !tracking) return false
        if (revivesInARow < MAX_REVIVES_IN_A_ROW) return false
        if (lastReviveNs != 0L && nowNs - lastReviveNs < REVIVE_COOLDOWN_NS) return false
        // These repeat the stall tests without the cap, so the method is true only once the cap is
        // reached and a stall still stands.
        val stillMoving = movedM >= STALL_MOVE_MIN_M && lastRawNs >= 0L &&
            nowNs - lastRawNs >= STALL_REVIVE_NS
        val stillTapped = stalledRefusals >= NEED_REFUSALS && silentSinceNs >= 0L &&
            nowNs - silentSinceNs >= TAPPED_SILENCE_NS
        val stillLost = lostSinceNs >= 0L && nowNs - lostSinceNs >= LOST_MAP_SILENCE_NS &&
            swayedNs >= SWAYED_SILENCE_NS
        return stillMoving || stillTapped || stillLost
    }

    /** Pure: has the stream been silent while the device stood still, so a sway is worth asking for? */
    fun shouldAskForSway(
        nowNs: Long, lastRawNs: Long, tracking: Boolean, capturing: Boolean, movedM: Float,
    ): Boolean {
        if (!capturing || !tracking || lastRawNs < 0L) return false
        if (nowNs - lastRawNs < STILL_SWAY_NS) return false
        return movedM < STALL_MOVE_MIN_M
    }

    /** Tracks the "anchors present but none tracking" state. */
    class HiddenReset {
        var on = false
            private set
        private var revivePaused = false

        fun revived() {
            revivePaused = true
        }

        /** Returns the change of state, if any.  An onset right after a revive, or a quiet one,
         *  is not reported. */
        fun look(anchors: Int, tracking: Int, quietly: Boolean): Change? {
            // Any tracked anchor ends the pause set by revived().
            if (tracking > 0) revivePaused = false
            val hidden = anchors > 0 && tracking == 0
            if (hidden == on) return null
            on = hidden
            // CLEARED is reported even when quiet or paused. A swallowed onset still sets `on`, so
            // that loss never reports ONSET later.
            if (!hidden) return Change.CLEARED
            return if (!quietly && !revivePaused) Change.ONSET else null
        }

        fun clear() {
            on = false
            revivePaused = false
        }

        enum class Change { ONSET, CLEARED }
    }

    /** Tracks when the map was lost, from the HiddenReset changes. */
    class LostMap {
        var onsetNs = 0L
            private set
        var clockNs = 0L
            private set
        var trackedBefore = 0
            private set
        var onReturn = false
            private set
        private var lastLookTracking = 0
        private var trackedNs = 0L
        private var returnNs = 0L

        fun returned(nowNs: Long) {
            returnNs = nowNs
        }

        /** Returns true when a lost-map onset starts.  An onset only counts if enough anchors
         *  were tracked just before, or if it follows a return. */
        fun look(nowNs: Long, tracking: Int, quietly: Boolean, change: HiddenReset.Change?): Boolean {
            var started = false
            when (change) {
                HiddenReset.Change.ONSET -> {
                    // The check accepts only a look with at least LOST_MIN_TRACKED anchors within
                    // 1 s before now. A clock that went backwards fails it.
                    val wasTracked = trackedNs != 0L && nowNs >= trackedNs &&
                        nowNs - trackedNs <= LOST_ONSET_LOOKBACK_NS
                    val justReturned = returnNs != 0L && nowNs >= returnNs &&
                        nowNs - returnNs <= LOST_RETURN_WINDOW_NS
                    // This reads the previous look's count, because lastLookTracking is only
                    // updated at the end.
                    trackedBefore = lastLookTracking
                    onReturn = justReturned
                    if (!wasTracked && !justReturned) {
                        onsetNs = 0L
                        clockNs = 0L
                    } else {
                        onsetNs = nowNs
                        clockNs = nowNs
                        started = true
                    }
                }
                HiddenReset.Change.CLEARED -> {
                    onsetNs = 0L
                    clockNs = 0L
                }
                null -> {}
            }
            // The order matters: a quiet look forgets the tracked time, but a look with enough
            // anchors sets it again.
            if (quietly) trackedNs = 0L
            if (tracking >= LOST_MIN_TRACKED) trackedNs = nowNs
            lastLookTracking = tracking
            return started
        }

        fun restartClock(nowNs: Long) {
            // The clock only moves forward, and only while an onset stands.
            if (onsetNs != 0L && nowNs > clockNs) clockNs = nowNs
        }

        fun turned(nowNs: Long) {
            onsetNs = nowNs
            clockNs = nowNs
            trackedBefore = 0
            onReturn = false
        }

        /** Since when the map counts as lost, or -1 when it does not. */
        fun sinceNs(lastRawNs: Long, captureTracking: Int): Long {
            if (onsetNs != 0L && captureTracking <= 0 && lastRawNs >= 0L) {
                // A raw frame more than a second after the onset means the stream lived on past
                // the loss, so the map does not count as lost. For example, an onset at 10 s and a
                // raw frame at 11.5 s give -1.
                if (lastRawNs > onsetNs + LOST_RAW_MARGIN_NS) return -1L
                // The loss is timed from the later of the clock and the last raw frame. For
                // example, a clock of 10 s and a raw frame at 10.4 s give 10.4 s.
                return max(clockNs, lastRawNs)
            }
            return -1L
        }

        fun clear() {
            onsetNs = 0L
            clockNs = 0L
            trackedBefore = 0
            onReturn = false
            lastLookTracking = 0
            trackedNs = 0L
            returnNs = 0L
        }
    }

    /** Measures silence that only counts the time the device spent moving. */
    class MovingSilence(private val minM: Float = STALL_MOVE_MIN_M) {
        private var hasLast = false
        private var lastNs = 0L
        var movingNs = 0L
            private set
        private var from = Long.MIN_VALUE

        fun update(nowNs: Long, stallFromNs: Long, movedM: Float): Long {
            // A negative start means no stall, so the state resets and the method returns -1.
            if (stallFromNs < 0L) {
                from = stallFromNs
                movingNs = 0L
                lastNs = nowNs
                hasLast = true
                return -1L
            }
            // A newer stall start restarts the count. The first start always passes this, because
            // `from` begins at Long.MIN_VALUE.
            if (stallFromNs > from) {
                from = stallFromNs
                movingNs = 0L
            } else if (movedM >= minM && hasLast && nowNs > lastNs) {
                // An interval counts in full only when this look reports movement, and a clock
                // that goes backwards adds nothing.
                movingNs += nowNs - lastNs
            }
            lastNs = nowNs
            hasLast = true
            // This returns a shifted timestamp, so that nowNs minus it equals the moving time. For
            // example, 4 s of moving time returns nowNs - 4 s.
            return nowNs - movingNs
        }
    }

    /** Remembers recent stalled refusals and the last unsettled moment. */
    class ReviveGate {
        var unsettledNs = 0L
            private set
        /**
         * This holds the last NEED_REFUSALS refusal times, oldest first, where 0 marks an empty
         * slot.
         */
        private val refusedNs = LongArray(NEED_REFUSALS)

        fun unsettled(nowNs: Long) {
            if (nowNs > unsettledNs) unsettledNs = nowNs
        }

        fun refusedStalled(nowNs: Long, movedM: Float = Float.MAX_VALUE) {
            // Refusals with less than SWAYED_MIN_M of movement are not counted.
            if (movedM < SWAYED_MIN_M) return
            // This shifts left and drops the oldest refusal.
            System.arraycopy(refusedNs, 1, refusedNs, 0, refusedNs.size - 1)
            refusedNs[refusedNs.size - 1] = nowNs
        }

        fun refusalsWithin(nowNs: Long): Int =
            refusedNs.count { it != 0L && it <= nowNs && nowNs - it <= NEED_WINDOW_NS }

        fun revived() {
            refusedNs.fill(0L)
        }

        fun depthBack() {
            refusedNs.fill(0L)
        }
    }

    /** Tracks a spot that ended before the raw stream moved past its onset. */
    class SpotEnd {
        private var endNs = 0L
        var onsetNs = 0L
            private set

        fun onset(nowNs: Long, spotting: Boolean) {
            if (spotting) onsetNs = nowNs
        }

        fun ended(nowNs: Long, lastRawNs: Long) {
            // An end is kept only while the stream has not passed onset + 1 s. Otherwise the spot
            // is dropped.
            if (standing(lastRawNs)) {
                endNs = nowNs
                return
            }
            clear()
        }

        fun owedNs(lastRawNs: Long): Long =
            if (endNs != 0L && standing(lastRawNs)) endNs else -1L

        // No raw frame later than one second past the onset.
        private fun standing(lastRawNs: Long): Boolean =
            onsetNs != 0L && lastRawNs >= 0L && lastRawNs <= onsetNs + 1_000_000_000L

        fun revived() {
            clear()
        }

        fun clear() {
            onsetNs = 0L
            endNs = 0L
        }
    }

    /** Detects a sudden turn of the world offset: a steady recent window that differs from a
     *  steady earlier window by more than `STEP_DEG`.  Returns the step in radians, or NaN. */
    class WorldTurn {
        private var lastNs = 0L
        private var size = 0
        private val tNs = LongArray(CAP)
        private val off = FloatArray(CAP)
        private var gen = Int.MIN_VALUE
        private var epoch = Int.MIN_VALUE

        fun add(nowNs: Long, offsetRad: Float, sensorGen: Int, epoch: Int): Float {
            if (offsetRad.isNaN()) return Float.NaN
            // A new sensor generation or epoch, a gap over GAP_NS, or a non-increasing time starts
            // the history afresh.
            if (sensorGen != gen || epoch != this.epoch ||
                (size > 0 && (nowNs - lastNs > GAP_NS || nowNs <= lastNs))
            ) {
                size = 0
                gen = sensorGen
                this.epoch = epoch
            }
            // When the history is full, the oldest reading is dropped.
            if (size == CAP) {
                System.arraycopy(tNs, 1, tNs, 0, CAP - 1)
                System.arraycopy(off, 1, off, 0, CAP - 1)
                size--
            }
            tNs[size] = nowNs
            off[size] = offsetRad
            size++
            lastNs = nowNs

            // The recent window is (now-0.6 s, now] and the base is (now-2.6 s, now-1 s]. Each
            // needs MIN_READINGS readings.
            val recent = window(nowNs - RECENT_NS, nowNs) ?: return Float.NaN
            val base = window(nowNs - BASE_FROM_NS, nowNs - BASE_TO_NS) ?: return Float.NaN
            if (recent.spread > Math.toRadians(RECENT_SPREAD_DEG).toFloat() ||
                base.spread > Math.toRadians(BASE_SPREAD_DEG).toFloat()
            ) return Float.NaN
            // Wrapping gives the short way round. For example, a base at 350° and a recent mean at
            // 10° is a 20° step, not -340°.
            val step = wrap(recent.mean - base.mean)
            if (abs(step) <= Math.toRadians(STEP_DEG).toFloat()) return Float.NaN
            // Clearing the history stops the same turn from being reported again.
            size = 0
            return step
        }

        fun clear() {
            size = 0
            gen = Int.MIN_VALUE
            epoch = Int.MIN_VALUE
            lastNs = 0L
        }

        /** Circular mean and largest deviation of the readings in (fromNs, toNs]. */
        private fun window(fromNs: Long, toNs: Long): Window? {
            var sumSin = 0.0
            var sumCos = 0.0
            var count = 0
            for (i in 0 until size) {
                val t = tNs[i]
                if (t > fromNs && t <= toNs) {
                    sumSin += sin(off[i].toDouble())
                    sumCos += cos(off[i].toDouble())
                    count++
                }
            }
            if (count < MIN_READINGS) return null
            // A circular mean keeps readings on either side of ±PI from averaging towards 0.
            val mean = atan2(sumSin, sumCos).toFloat()
            var spread = 0f
            for (i in 0 until size) {
                val t = tNs[i]
                if (t > fromNs && t <= toNs) {
                    spread = max(spread, abs(wrap(off[i] - mean)))
                }
            }
            return Window(mean, spread)
        }

        private class Window(val mean: Float, val spread: Float)

        companion object {
            const val BASE_FROM_NS = 2_600_000_000L
            const val BASE_SPREAD_DEG = 15.0
            const val BASE_TO_NS = 1_000_000_000L
            private const val CAP = 80
            const val GAP_NS = 500_000_000L
            const val MIN_READINGS = 5
            const val RECENT_NS = 600_000_000L
            const val RECENT_SPREAD_DEG = 12.0
            const val STEP_DEG = 35.0

            /** Wraps an angle into (-PI, PI]. */
            fun wrap(a: Float): Float {
                var x = a
                // These loops terminate because `a` is finite here: NaN is rejected before the
                // mean, and sums of sin and cos give a finite atan2.
                while (x > PI) x -= (2 * PI).toFloat()
                while (x <= -PI) x += (2 * PI).toFloat()
                return x
            }
        }
    }
}
