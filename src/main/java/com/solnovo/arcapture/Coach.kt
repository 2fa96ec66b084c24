package com.solnovo.arcapture

import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * The capture-time coaching state machine.
 *
 * Fed sharpness, light, poses, depth arrivals and tracking each camera tick; [update]
 * decides which one-line prompt to show. Prompts show after sustained conditions and
 * clear after a grace period, so a single blurred or dropped frame never flips the line.
 */
class Coach {

    @Volatile var prompt: String? = null
        private set(value) {
            // lastShown outlives the line going blank, so update() still knows whether the line
            // that just left was guidance.
            if (value != null) { lastShown = value; lastShownGuidance = Copy.isGuidance(value) }
            field = value
        }

    /** Thermal status, written from another thread than the camera thread, hence @Volatile. */
    @Volatile var thermalStatus = 0

    /**
     * Currently blurred relative to the best sharpness in the last 3 s. Fast on-off is
     * fine here.
     */
    @Volatile var blurred = false
        private set

    /**
     * A depth-stall revive was requested and not yet done. While [restarting] is up
     * [decide] shows the "one moment" line.
     */
    @Volatile var reviveWanted = false
        private set

    /** The revive is under way; decide() keeps showing the "one moment" line until [restartSettled]. */
    @Volatile var restarting = false
        private set

    /** Latched once a revive wasn't enough: show the give-up line, stop retrying. */
    @Volatile var depthDead = false
        private set

    /** Set → decide() shows "Sway a step sideways, then tap". */
    @Volatile var swayWanted = false
        private set

    /**
     * Cumulative walked distance from the camera pose (metres). Cheap trajectory filter:
     * step displacements under 1 cm are jitter, over 50 cm are tracking jumps.
     */
    @Volatile var walkedM = 0f
        private set

    /** True while a warm-up has been asked for and not yet finished or timed out. */
    val warmingUp: Boolean get() = warmUpRoom > 0

    private var candidate: String? = null
    private var candidateSinceNs = 0L
    private var shownSinceNs = 0L

    // lastShown remembers the most recent on-screen copy, and whether it was guidance
    private var lastShown: String? = null
    private var lastShownGuidance = false

    // recent sharpness values for the blur reference
    private val sharpNs = LongArray(SHARP_HISTORY)
    private val sharpVal = FloatArray(SHARP_HISTORY)
    private var sharpNext = 0
    private var sharpCount = 0

    // too-plain guard: a run of low-sharpness readings, and the clear streak that ends it
    private var plainSinceNs = 0L
    private var plainReadings = 0
    private var clearSinceNs = 0L

    // prompt guards: per-prompt timed cooldown, so a prompt that just left the screen
    // can't snap back at once
    private val lastHiddenNs = HashMap<String, Long>()

    // trajectory filter for the distance readout: ring of recent camera poses
    private val poseNs = LongArray(POSE_HISTORY)
    private val poseX = FloatArray(POSE_HISTORY)
    private val poseZ = FloatArray(POSE_HISTORY)
    private var poseNext = 0
    private var poseCount = 0
    private var lastPoseX = Float.NaN
    private var lastPoseZ = Float.NaN

    // ── warm-up ──
    // Asked for from the UI thread per room, applied and timed on the camera thread.
    private val warmUpAsked = AtomicInteger(0)
    private var warmUpRoom = 0
    private var warmUpLastRoom = 0
    @Volatile private var warmUpShown = 0    // human-facing room number for the line
    private var warmUpStartNs = 0L
    private var warmUpTrackedSinceNs = 0L
    private var warmUpDrops = 0
    private var warmUpText: String? = null

    // warm-up end requests (UI thread) + the finished line for the log
    private val tappedAsked = AtomicBoolean(false)
    private val endAsked = AtomicReference<String?>(null)
    private var warmUpEnd: String? = null

    // sweep: accumulated signed yaw deltas since warm-up start (camera thread)
    private var sweepLast = Float.NaN
    private var sweepTurn = 0f
    private var sweepMin = 0f
    private var sweepMax = 0f

    // ── light / dim-room line ──
    // ISO×exposure per tick, scaled to a 60 Hz exposure so the shutter doesn't confound
    // "the lights are off" with "the shutter shortened". The median, not the latest tick.
    private val lightNs = LongArray(LIGHT_HISTORY)
    private val lightIso = FloatArray(LIGHT_HISTORY)
    private var lightNext = 0
    private var lightCount = 0
    private var lightRoom = -1
    private var lightRoomSinceNs = 0L
    private var dimDoneRoom = -1            // the dim line is done for this room
    private var dimUpNs = 0L                // label up since – 0 while not shown
    private var dimMedian = Float.NaN       // the light that drew the label (log)
    private val dimNote = AtomicReference<String?>(null)
    private var windowLight = Float.NaN
    private var recentLight = Float.NaN
    private val lightScratch = FloatArray(LIGHT_HISTORY)

    /**
     * One sharpness reading: feeds the blur reference (best over the last 3 s) and the
     * too-plain guard.
     */
    fun onSharpness(nowNs: Long, sharpness: Float) {
        if (sharpness.isNaN()) return
        sharpNs[sharpNext] = nowNs; sharpVal[sharpNext] = sharpness
        sharpNext = (sharpNext + 1) % SHARP_HISTORY
        if (sharpCount < SHARP_HISTORY) sharpCount++
        var best = 0f
        for (i in 0 until sharpCount) {
            if (nowNs - sharpNs[i] <= SHARP_WINDOW_NS && sharpVal[i] > best) best = sharpVal[i]
        }
        // The current reading is in the window, so best is never below it. With best 20, readings
        // under 11 are blurred. An all-zero history never counts as blurred.
        blurred = best > 0f && sharpness < best * BLUR_FRACTION
        // Readings from 6 up to 9 reset both streaks, so neither the arming nor the clearing can
        // creep on through the middle band.
        if (sharpness < PLAIN_BELOW) {
            if (plainSinceNs == 0L) { plainSinceNs = nowNs; plainReadings = 0 }
            plainReadings++
            clearSinceNs = 0L  // the debounce restarts from a genuinely clear streak
            return
        }
        plainSinceNs = 0L; plainReadings = 0
        // hysteresis: a clear streak only starts at PLAIN_CLEAR or above
        if (sharpness >= PLAIN_CLEAR) {
            if (clearSinceNs == 0L) clearSinceNs = nowNs
        } else clearSinceNs = 0L
    }

    /**
     * Arming needs both 3 readings and 0.5 s, so two readings far apart cannot arm it.
     */
    private fun plainRun(nowNs: Long) =
        plainSinceNs != 0L && plainReadings >= PLAIN_MIN_READINGS &&
            nowNs - plainSinceNs >= PLAIN_HOLD_NS
    private fun plainCleared(nowNs: Long) =
        clearSinceNs != 0L && nowNs - clearSinceNs >= PLAIN_CLEAR_NS

    /** The revive ran: back to the normal machine, with a fresh depth-rate history. */
    fun onRevived() {
        reviveWanted = false
        // The rate restarts from zero after the revive. restarting stays up until
        // restartSettled().
        depthArrivals.fill(0L)
    }

    fun requestRevive(nowNs: Long) {
        // Idempotent while a revive is pending. The line is set directly, bypassing the wait and
        // hold rules in update().
        if (reviveWanted) return
        reviveWanted = true
        restarting = true
        candidate = STALL_PROMPT; candidateSinceNs = nowNs
        prompt = STALL_PROMPT; shownSinceNs = nowNs
    }

    /** The restart has settled: take the "one moment" line down if it's still up. */
    fun restartSettled(nowNs: Long) {
        restarting = false
        if (prompt == STALL_PROMPT) {
            // The cooldown keeps the stall line from coming straight back.
            lastHiddenNs[STALL_PROMPT] = nowNs
            prompt = null
            if (candidate == STALL_PROMPT) candidate = null
        }
    }

    /** The revive wasn't enough either: show the give-up line, stop retrying. */
    fun depthGivenUp(nowNs: Long) {
        // Latched; only a depth frame or reset() clears it.
        if (depthDead) return
        depthDead = true
        reviveWanted = false
        restarting = false
        candidate = STALL_DEAD_PROMPT; candidateSinceNs = nowNs
        prompt = STALL_DEAD_PROMPT; shownSinceNs = nowNs
    }

    /**
     * Largest horizontal distance from the newest pose back over the last [windowNs]
     * (nanoseconds), stopping at the first tracking jump between neighbouring poses.
     */
    fun movedInLast(nowNs: Long, windowNs: Long): Float {
        var maxD = 0f
        if (poseCount == 0) return maxD
        // Adding POSE_HISTORY keeps the index non-negative when poseNext is 0.
        val nowX = poseX[(poseNext - 1 + POSE_HISTORY) % POSE_HISTORY]
        val nowZ = poseZ[(poseNext - 1 + POSE_HISTORY) % POSE_HISTORY]
        var prevX = nowX
        var prevZ = nowZ
        for (i in 0 until poseCount) {
            val slot = (poseNext - 1 - i + POSE_HISTORY) % POSE_HISTORY
            // The 0.25 below compares a squared distance, so it is JUMP_M (0.5 m) squared. The
            // walk runs from the newest pose backwards; each distance is measured to the newest
            // pose, not to the neighbour, and the first slot is the newest pose itself (distance
            // 0).
            if (nowNs - poseNs[slot] > windowNs) break
            // a step of more than JUMP_M between neighbouring poses is a tracking jump
            if ((poseX[slot] - prevX).let { dx -> dx * dx } +
                (poseZ[slot] - prevZ).let { dz -> dz * dz } > 0.25f) break
            val dx = poseX[slot] - poseX[(poseNext - 1 + POSE_HISTORY) % POSE_HISTORY]
            val dz = poseZ[slot] - poseZ[(poseNext - 1 + POSE_HISTORY) % POSE_HISTORY]
            val d = kotlin.math.sqrt(dx * dx + dz * dz)
            if (d > maxD) maxD = d
            prevX = poseX[slot]; prevZ = poseZ[slot]
        }
        return maxD
    }

    /** Show the sway instruction until [cancelSway] or a depth frame arrives. */
    fun requestSway() { swayWanted = true }

    /** Drops the sway request and takes its line down if it is waiting or showing. */
    fun cancelSway(nowNs: Long) {
        swayWanted = false
        // The next candidate's wait starts now. Unlike the other removals, no cooldown is recorded
        // for sway.
        if (candidate == SWAY_PROMPT) { candidate = null; candidateSinceNs = nowNs }
        if (prompt == SWAY_PROMPT) { prompt = null; candidate = null; shownSinceNs = nowNs }
    }

    /**
     * Ask for a warm-up when entering [room] – called from the UI thread. [shown]
     * (default: [room]) is the room number the warm-up line names.
     */
    fun askWarmUp(room: Int, shown: Int = room) {
        // The shown number is written before the room. A reader that sees the room then also sees
        // this number or a later one.
        warmUpShown = shown; warmUpAsked.set(room)
    }

    /** A capture tap (UI thread): ends an active warm-up. */
    fun tapped() { tappedAsked.set(true) }

    /** An explicit end reason for the warm-up (UI thread). */
    fun endWarmUp(why: String) { endAsked.set(why) }

    /** The "finished" line, once, for the log. */
    fun takeWarmUpEnd(): String? { val e = warmUpEnd; warmUpEnd = null; return e }

    private fun resetSweep() { sweepLast = Float.NaN; sweepTurn = 0f; sweepMin = 0f; sweepMax = 0f }
    private fun sweptDeg() = Math.toDegrees((sweepMax - sweepMin).toDouble()).toFloat()

    private fun warmUp(nowNs: Long, tracking: Boolean) {
        // End requests are taken before a new room, so a tap ends the current warm-up rather than
        // the next one. A request made with no warm-up running is consumed and dropped.
        endAsked.getAndSet(null)?.let { if (warmUpRoom > 0) finishWarmUp(nowNs, it) }
        if (tappedAsked.getAndSet(false) && warmUpRoom > 0) finishWarmUp(nowNs, "tapped")

        val asked = warmUpAsked.getAndSet(0)
        // A room that just ran its warm-up is not restarted by asking again. Only a different room
        // starts a new one.
        if (asked > 0 && asked != warmUpRoom && asked != warmUpLastRoom) {
            if (warmUpRoom > 0) finishWarmUp(nowNs, "left")
            warmUpRoom = asked; warmUpLastRoom = asked
            warmUpText = Copy.warmUp(if (warmUpShown > 0) warmUpShown else asked)
            warmUpStartNs = nowNs; warmUpTrackedSinceNs = 0L; warmUpDrops = 0
            resetSweep()
        }
        if (warmUpRoom == 0) return

        // losing tracking restarts the tracked clock and the sweep, and counts as a drop
        if (!tracking) {
            // A drop counts only once tracking was established, so a run of untracked ticks counts
            // once.
            if (warmUpTrackedSinceNs != 0L) warmUpDrops++
            warmUpTrackedSinceNs = 0L
            resetSweep()
        } else if (warmUpTrackedSinceNs == 0L) {
            warmUpTrackedSinceNs = nowNs
        }

        // The turn is the spread of the accumulated heading (max minus min). Turning 30° left and
        // then 30° right meets the 60° mark. This check returns first so the line cannot be
        // finished twice in one tick.
        if (tracking && nowNs - warmUpTrackedSinceNs >= WARM_UP_TRACKED_NS &&
            sweptDeg() >= WARM_UP_TURN_DEG) { finishWarmUp(nowNs, "done"); return }
        // The 8 s cap counts from the request, tracked or not. After finishing, warmUpRoom is 0,
        // so later ticks stop at the early return.
        if (nowNs - warmUpStartNs >= WARM_UP_MAX_NS) finishWarmUp(nowNs, "8 s max")
    }

    private fun finishWarmUp(nowNs: Long, why: String) {
        // 0 when tracking was lost at the finish.
        val trackedS = if (warmUpTrackedSinceNs != 0L) (nowNs - warmUpTrackedSinceNs) / 1e9f else 0f
        warmUpEnd = String.format(Locale.US,
            "warm-up: Room %d over after %.1f s – %s (tracked %.1f s, turned %.0f deg, %d drop%s)",
            warmUpRoom, (nowNs - warmUpStartNs) / 1e9f, why, trackedS, sweptDeg(),
            warmUpDrops, if (warmUpDrops == 1) "" else "s")
        // clear the warm-up line immediately and let update() decide what shows next
        if (prompt != null && prompt == warmUpText) {
            // Cleared directly with no cooldown, so the next line is free to show.
            prompt = null
            if (candidate == warmUpText) { candidate = null; candidateSinceNs = nowNs }
            shownSinceNs = nowNs
        }
        warmUpRoom = 0; warmUpText = null; resetSweep()
    }

    /** One camera tick's exposure. */
    fun onLight(nowNs: Long, iso: Int, exposureNs: Long, room: Int) {
        if (iso <= 0) return
        // Changing room restarts the light window. dimDoneRoom holds a single room and is not
        // cleared here.
        if (room != lightRoom) {
            lightRoom = room
            lightRoomSinceNs = nowNs
            lightCount = 0; lightNext = 0; dimUpNs = 0L
        }
        // unknown exposure → ratio 1
        val ratio = if (exposureNs > 0) exposureNs / REFERENCE_EXPOSURE_NS.toFloat() else 1f
        lightNs[lightNext] = nowNs
        lightIso[lightNext] = iso * ratio
        lightNext = (lightNext + 1) % LIGHT_HISTORY
        if (lightCount < LIGHT_HISTORY) lightCount++
        windowLight = lightMedian(nowNs, DIM_WINDOW_NS, DIM_MIN_READINGS)
        recentLight = lightMedian(nowNs, DIM_CLEAR_NS, DIM_CLEAR_MIN_READINGS)
    }

    /** Median ISO-equivalent over the last [windowNs], or NaN below [minReadings]. */
    private fun lightMedian(nowNs: Long, windowNs: Long, minReadings: Int): Float {
        var n = 0
        for (i in 0 until lightCount) {
            if (nowNs - lightNs[i] <= windowNs) lightScratch[n++] = lightIso[i]
        }
        if (n < minReadings) return Float.NaN
        lightScratch.sort(0, n)
        // n = 16 gives index 8.
        return lightScratch[n / 2]   // upper median
    }

    /**
     * The dim-room line: a mostly full first window, and the room still dim (median at/over
     * [DIM_ISO]). Once per room; the label stays [DIM_SHOWN_NS] unless the light comes on.
     */
    private fun dimLine(nowNs: Long): String? {
        if (lightRoom < 0 || dimDoneRoom == lightRoom) return null
        if (dimUpNs != 0L) {
            // label up: hold it, clear when the time is up or the light came on
            val lit = !recentLight.isNaN() && recentLight < DIM_CLEAR_ISO
            // The label holds 6 s, or less if the last 3 s median drops under 550. After that it
            // is done for this room.
            if (nowNs - dimUpNs < DIM_SHOWN_NS && !lit) return DIM_PROMPT
            dimDoneRoom = lightRoom
            dimNote.set(String.format(Locale.US,
                "light: dim line down in Room %d after %.1f s – %s",
                lightRoom + 1, (nowNs - dimUpNs) / 1e9f,
                if (lit) "lit, ISO-equivalent %.0f over the last %.0f s"
                    .format(Locale.US, recentLight, DIM_CLEAR_NS / 1e9f) else "its time"))
            return null
        }
        // The label needs 18 s in the room and at least 16 readings in the 20 s window. The ring
        // keeps 48 readings, so the window reaches its full 20 s only at 2.4 readings per second
        // or fewer.
        if (nowNs - lightRoomSinceNs < DIM_WINDOW_FULL_NS) return null   // fair window not full
        if (windowLight.isNaN() || windowLight < DIM_ISO) return null
        // no label over a lit last few seconds either
        if (!recentLight.isNaN() && recentLight < DIM_CLEAR_ISO) return null
        dimMedian = windowLight
        return DIM_PROMPT
    }

    /** The latest dim-line log note, once. */
    fun takeDimNote(): String? = dimNote.getAndSet(null)

    fun reset() {
        prompt = null; candidate = null
        lastShown = null; lastShownGuidance = false
        poseCount = 0; poseNext = 0
        reviveWanted = false; depthDead = false; swayWanted = false; restarting = false
        // lastHiddenNs is not cleared, so cooldowns carry across reset().
        depthArrivals.fill(0L); walkedM = 0f; lastPoseX = Float.NaN; lastPoseZ = Float.NaN
        sharpCount = 0; sharpNext = 0; blurred = false
        plainSinceNs = 0L; plainReadings = 0; clearSinceNs = 0L
        warmUpAsked.set(0); tappedAsked.set(false); endAsked.set(null); warmUpRoom = 0
        warmUpText = null; warmUpLastRoom = 0; warmUpEnd = null
        warmUpTrackedSinceNs = 0L; warmUpDrops = 0; resetSweep()
        lightCount = 0; lightNext = 0; lightRoom = -1; lightRoomSinceNs = 0L
        windowLight = Float.NaN; recentLight = Float.NaN; dimDoneRoom = -1
        dimUpNs = 0L; dimMedian = Float.NaN; dimNote.set(null)
    }

    /** Ring of depth-arrival timestamps, for the rolling fps. */
    private val depthArrivals = LongArray(DEPTH_RATE_HISTORY)
    private var depthArrivalNext = 0

    /** Depth frames per second over the last 8 s. */
    fun depthFramesPerSecond(nowNs: Long): Float =
        recentDepthFrames(nowNs) * 1e9f / DEPTH_RATE_WINDOW_NS

    /** Depth arrivals in the last 8 s. */
    private fun recentDepthFrames(nowNs: Long): Int {
        // Zero marks an empty slot. The ring holds 64 arrivals over an 8 s window, so the rate
        // tops out at 64 / 8 = 8.0 fps.
        var n = 0
        for (t in depthArrivals) if (t != 0L && nowNs - t <= DEPTH_RATE_WINDOW_NS) n++
        return n
    }

    fun onPose(nowNs: Long, x: Float, z: Float, headingRad: Float) {
        if (!lastPoseX.isNaN()) {
            val dx = x - lastPoseX; val dz = z - lastPoseZ
            val d = kotlin.math.sqrt(dx * dx + dz * dz)
            // Example: a 0.3 m step adds 0.3; a 5 mm step or a 0.8 m jump adds nothing. The pose
            // is still recorded either way.
            if (d in 0.01f..0.5f) walkedM += d
        }
        lastPoseX = x; lastPoseZ = z
        poseNs[poseNext] = nowNs; poseX[poseNext] = x; poseZ[poseNext] = z
        poseNext = (poseNext + 1) % POSE_HISTORY
        if (poseCount < POSE_HISTORY) poseCount++
        // heading sweep (warm-up): incremental signed deltas wrapped into ±π, so the
        // accumulator is continuous across the ±180° seam
        if (warmUpRoom > 0 && !headingRad.isNaN()) {
            // The first heading after a start or reset only seeds the sweep.
            if (sweepLast.isNaN()) { sweepLast = headingRad; return }
            var d = headingRad - sweepLast
            // Wraps the step into (−π, π]. Going from 170° to −170° gives a raw −340°, which
            // becomes +20°.
            while (d > Math.PI) d -= 2f * Math.PI.toFloat()
            while (d <= -Math.PI) d += 2f * Math.PI.toFloat()
            sweepTurn += d; sweepLast = headingRad
            if (sweepTurn < sweepMin) sweepMin = sweepTurn
            if (sweepTurn > sweepMax) sweepMax = sweepTurn
        }
    }

    fun onDepthFrame(nowNs: Long) {
        // The give-up latch and the sway request end with any depth frame. The stall line stays
        // while the restart is running.
        depthDead = false
        swayWanted = false
        // depth is flowing again: the stall, give-up and sway lines no longer apply
        if (prompt == SWAY_PROMPT || prompt == STALL_DEAD_PROMPT ||
            (prompt == STALL_PROMPT && !restarting)) {
            lastHiddenNs[prompt!!] = nowNs; prompt = null; candidate = null; shownSinceNs = nowNs
        }
        depthArrivals[depthArrivalNext] = nowNs
        depthArrivalNext = (depthArrivalNext + 1) % DEPTH_RATE_HISTORY
    }

    /** Advances the coach one tick and swaps the prompt when the timing rules allow it. */
    fun update(
        nowNs: Long,
        tracking: TrackingState,
        reason: TrackingFailureReason,
        capturing: Boolean,
        spotting: Boolean = false,
    ) {
        val tr = tracking == TrackingState.TRACKING
        // the too-plain guard only runs while tracking and capturing
        if (!tr || !capturing) { plainSinceNs = 0L; plainReadings = 0; clearSinceNs = 0L }
        warmUp(nowNs, tr)
        // a too-plain line on screen leaves at once when tracking or capture stops, or while spotting
        if (prompt == PLAIN_PROMPT && (!tr || spotting || !capturing)) {
            lastHiddenNs[PLAIN_PROMPT] = nowNs; prompt = null; if (candidate == PLAIN_PROMPT) {
                candidate = null; candidateSinceNs = nowNs }; shownSinceNs = nowNs
        }
        val c = decide(nowNs, tracking, reason, capturing, spotting)
        // cooldown: a prompt hidden moments ago can't come straight back
        val effective = if (c != null && c != prompt) {
            val last = lastHiddenNs[c]
            if (last != null && nowNs - last < REPEAT_COOLDOWN_NS) null else c
        } else c
        // The wait restarts only when the candidate changes.
        if (effective != candidate) { candidate = effective; candidateSinceNs = nowNs }
        // Swap rule: the candidate must have waited showAfterNs, and the line on screen
        // must have been up minShownNs. Too-plain, warm-up and dim lines show at once;
        // a guidance line on screen may be replaced at once, except too-plain, which only
        // urgent stall/sway lines replace early.
        val prev = prompt
        val prevShown = lastShown
        // With no candidate, a non-guidance line, or a slot that was already empty, waits 1.5 s
        // before coming down; a guidance line goes at once. The too-plain, warm-up and dim lines
        // show at once; others wait 1 s.
        val showAfterNs = if (candidate == null) {
            if (prev == null || !lastShownGuidance) HIDE_AFTER_NS else 0L
        } else if (candidate == PLAIN_PROMPT || candidate == warmUpText ||
                   candidate == DIM_PROMPT) 0L else SHOW_AFTER_NS
        // When nothing is on screen and the warm-up line is the candidate, there is no hold.
        // Otherwise a guidance line may be replaced at once, except the too-plain line, which only
        // the stall, give-up and sway lines replace early. Everything else must have been up 2.5
        // s.
        val minShownNs = if (prev != null || candidate == null || candidate != warmUpText) {
            if (prevShown != null && lastShownGuidance &&
                (prevShown != PLAIN_PROMPT || candidate == SWAY_PROMPT ||
                 candidate == STALL_DEAD_PROMPT || candidate == STALL_PROMPT)) 0L
            else MIN_SHOWN_NS
        } else 0L
        // Example: a stall candidate 1 s old replaces a non-guidance line only once that line has
        // been up 2.5 s.
        if (candidate != prev &&
            nowNs - candidateSinceNs >= showAfterNs && nowNs - shownSinceNs >= minShownNs) {
            // a replaced line gets the cooldown, except the warm-up line
            if (prev != null && prev != warmUpText) lastHiddenNs[prev] = nowNs
            prompt = candidate; shownSinceNs = nowNs
            // Set once per showing; it starts the 6 s hold in dimLine().
            if (candidate == DIM_PROMPT && dimUpNs == 0L) {
                dimUpNs = nowNs
                dimNote.set(String.format(Locale.US,
                    "light: dim in Room %d – the camera's ISO-equivalent %.0f, the median of the last %.0f s (the line at %.0f or over)",
                    lightRoom + 1, dimMedian, DIM_WINDOW_NS / 1e9f, DIM_ISO))
            }
        }
    }

    /** What should be on screen now, before the cooldown and timing rules in update(). */
    private fun decide(
        nowNs: Long,
        tracking: TrackingState,
        reason: TrackingFailureReason,
        capturing: Boolean,
        spotting: Boolean,
    ): String? {
        // Priority order: not capturing beats everything, a restart beats lost tracking, then
        // give-up, sway, too-plain, warm-up and dim.
        if (!capturing) return null
        if (restarting) return STALL_PROMPT
        if (tracking != TrackingState.TRACKING) return null
        if (depthDead) return STALL_DEAD_PROMPT
        if (swayWanted) return SWAY_PROMPT
        if (!spotting) {
            // a too-plain line on screen stays until the clear streak has lasted
            val suppressed = prompt == PLAIN_PROMPT && !plainCleared(nowNs)
            val held = lastHiddenNs[PLAIN_PROMPT]
            val cooling = prompt != PLAIN_PROMPT &&
                held != null && nowNs - held < REPEAT_COOLDOWN_NS
            // cooling keeps the too-plain line from re-arming within 10 s of leaving, unless it is
            // the line currently on screen.
            if ((suppressed || plainRun(nowNs)) && !cooling) return PLAIN_PROMPT
        }
        // Warm-up outranks the dim line. The dim line is skipped while spotting.
        return warmUpText ?: if (spotting) null else dimLine(nowNs)
    }

    companion object {
        /**
         * Hysteresis for the too-plain guard: it arms on readings under [PLAIN_BELOW]
         * held for [PLAIN_HOLD_NS], and the line can only leave once readings of at
         * least [PLAIN_CLEAR] have lasted [PLAIN_CLEAR_NS].
         */
        const val PLAIN_BELOW = 6f
        const val PLAIN_CLEAR = 9f
        const val PLAIN_HOLD_NS = 500_000_000L
        const val PLAIN_CLEAR_NS = 1_000_000_000L
        private const val PLAIN_MIN_READINGS = 3
        const val PLAIN_PROMPT = "Too plain \u2014 slow down, aim at furniture or a door"

        const val STALL_PROMPT = "One moment \u2014 don't move"
        const val STALL_DEAD_PROMPT = "Depth won't restart \u2014 Stop, then Share or Send, and reopen the app"
        const val SWAY_PROMPT = "Sway a step sideways, then tap"

        /** A line stays at least this long before another replaces it. */
        private const val MIN_SHOWN_NS = 2_500_000_000L
        /** How long a new candidate waits before it shows. */
        private const val SHOW_AFTER_NS = 1_000_000_000L
        /** How long a cleared condition waits before the line is taken down. */
        private const val HIDE_AFTER_NS = 1_500_000_000L

        private const val SHARP_HISTORY = 64
        private const val SHARP_WINDOW_NS = 3_000_000_000L
        /**
         * Blurred below 55 % of the best reading.
         */
        private const val BLUR_FRACTION = 0.55f
        /** A hidden prompt may not come back for this long. */
        private const val REPEAT_COOLDOWN_NS = 10_000_000_000L

        /** Trajectory ring size. */
        private const val POSE_HISTORY = 240
        /**
         * 0.5 m; its square, 0.25, is what movedInLast compares.
         */
        private const val JUMP_M = 0.5f

        /** ISO is scaled to a ~16.67 ms (60 Hz) exposure. */
        private const val REFERENCE_EXPOSURE_NS = 16_666_667L
        private const val LIGHT_HISTORY = 48
        /** The fair window for the dim call: median over this long. */
        const val DIM_WINDOW_NS = 20_000_000_000L
        /**
         * 18 of the 20 s.
         */
        private const val DIM_WINDOW_FULL_NS = 18_000_000_000L   // window mostly present
        private const val DIM_MIN_READINGS = 16
        private const val DIM_CLEAR_MIN_READINGS = 3

        /** Hysteresis like the too-plain guard: dim at [DIM_ISO], lit again under [DIM_CLEAR_ISO]. */
        const val DIM_ISO = 650f
        const val DIM_CLEAR_ISO = 550f
        const val DIM_CLEAR_NS = 3_000_000_000L
        const val DIM_SHOWN_NS = 6_000_000_000L      // label at least this long unless lit
        const val DIM_PROMPT = "Room's dim \u2014 turn the lights on for truer lengths"

        /** Window for recent depth-arrival counts and the rolling fps. */
        private const val DEPTH_RATE_WINDOW_NS = 8_000_000_000L

        /** Ring size for depth arrivals. */
        private const val DEPTH_RATE_HISTORY = 64

        /**
         * The warm-up: [WARM_UP_TRACKED_NS] tracked plus a [WARM_UP_TURN_DEG] turn,
         * hard-capped at [WARM_UP_MAX_NS].
         */
        const val WARM_UP_TRACKED_NS = 3_000_000_000L
        const val WARM_UP_MAX_NS = 8_000_000_000L
        const val WARM_UP_TURN_DEG = 60f
    }
}
