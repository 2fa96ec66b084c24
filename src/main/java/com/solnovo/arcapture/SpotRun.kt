package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.hypot

/**
 * The spot orbit's decision code - pure inside, so the whole run can be driven in a unit test.
 *
 * It decides when to start from the phone's rotation sensor, which sensor reading
 * stands for the phone's orientation at a frame, where each dot points, which dot
 * is aimed at now, and where to steer while between dots. Android types appear only
 * through the inputs the caller extracts (floats, matrices as FloatArray).
 *
 * Not thread-safe by itself. The fields read from other threads ([hint], [ended],
 * [targets], the pivot and its epoch) are @Volatile. [wantsLook] follows [targets],
 * so it needs none of its own.
 */
class SpotRun(val index: Int) {

    /** The steering hint for the UI; null while there is no dot to steer to. */
    @Volatile var hint: String? = null
        private set
    /** Set from outside to stop the run. */
    @Volatile var ended: Boolean = false

    /** The dots; null until the spot has started. */
    @Volatile var targets: SpotTargets? = null
        private set
    /** ARCore's tracking-stretch epoch the pivot was taken in. */
    @Volatile var originEpoch = -1
        private set

    /** One frame chosen for a dot. */
    class Grab(
        val dot: Int,       // index into the targets' list
        val raw: FloatArray,
        val epoch: Int,
        val look: Look,
        internal val aimHeading: Float,
        /** Yaw rate in deg/s at the reading the grab was made on. */
        internal val turn: Float,
        internal val note: String,
    )

    /** The camera's projection and image geometry. */
    class Look(
        val proj: FloatArray,
        val axes: FloatArray, // texture corners in the image
        val lens: FloatArray, // fx, fy, cx, cy
        val texW: Int,
        val texH: Int,
    )

    /** Everything one tick can see, gathered by the caller. */
    class Input(
        val frameNs: Long,
        /** The newest camera image's time - the instant a sensor reading is matched against. */
        val cameraNs: Long,
        val nowNs: Long,
        val tracking: Boolean,
        val epoch: Int,
        /** tx ty tz qx qy qz qw of the body pose. */
        val pose: FloatArray?,
        val sensorGen: Int,
        val ring: SensorRing,
        // Null while no camera look has been read yet.
        val look: Look?,
        val blurred: Boolean,
        val hiddenReset: Boolean,
        /** An anchor movement that is not yet weighed. */
        val moveInSight: Boolean,
        val rotationDeg: Int,
        val viewportW: Int,
        val viewportH: Int,
        /** The display rotation the dots' view matrix is built for. */
        val displayRotation: Int = 0,
    )

    /** Everything one tick may do - the caller executes, this class only decides. */
    class Out {
        var dots: FloatArray? = null
        var grab: Grab? = null
        val log = ArrayList<String>()
        /** Named transitions only - "hint", "frame", "done", "sensor". */
        val events = ArrayList<String>()
    }

    /** Last frame time seen as a new image - for the stall line. */
    private var lastFrameNs = Long.MIN_VALUE
    private var lastImageAtNs = 0L
    private var imageStallSaid = false
    /** Set once the rotation sensor restarted; the run takes no more steps. */
    private var sensorEnded = false
    /** Rotation generation the pivot was taken in. */
    private var sensorGen = -1
    /** True while calibration found a sensor reading matched to its image. */
    private var matched = true
    /** Yaw offset calibrated once at start, so "where the phone points now" is a direct read afterwards. */
    private var psiRad = 0f
    private var lastGrabNs = 0L
    /** The dot aimed at best, and the frame time it became so. */
    private var heldDot = -1
    private var heldSinceNs = 0L
    /** The camera look taken at start. */
    private var look: Look? = null
    /** The pivot: a point on the turn axis. */
    @Volatile var pivotX = Float.NaN; private set
    @Volatile var pivotY = Float.NaN; private set
    @Volatile var pivotZ = Float.NaN; private set

    /**
     * False until the first grab's frame has settled the pivot; until then it is
     * the one taken from the press at start.
     */
    private var pivotSettled = false

    private var staleSaid = false
    /** Whether the frame geometry has been logged. */
    private var framesSaid = false
    private var lastHintNs = 0L
    private var waitSinceNs = Long.MIN_VALUE
    private var waitSaid = false

    /**
     * Reused on every tick to avoid allocation, which is one reason step must not run on two
     * threads at once.
     */
    private val view = FloatArray(16)
    private val clip = FloatArray(4)

    val wantsLook: Boolean get() = targets == null

    fun step(i: Input): Out {
        val out = Out()
        if (ended || sensorEnded) return out

        // A new image resets the stall watch; a repeated one is logged once past a second.
        val newImage = i.frameNs != lastFrameNs
        if (i.frameNs == lastFrameNs) {
            if (!imageStallSaid && lastImageAtNs != 0L
                && i.nowNs - lastImageAtNs >= IMAGE_STALL_NS
            ) {
                imageStallSaid = true
                out.log.add("spot $index: no new camera image for " +
                    "%.1f".format((i.nowNs - lastImageAtNs) / 1e9f) +
                    " s - it waits, no frame until one comes")
            }
            // Calibration runs on repeated images too, so a stalled camera does not hold up the
            // start once pose, look and readings are there.
            if (targets == null && !calibrate(i, out)) return out
        } else {
            lastFrameNs = i.frameNs
            lastImageAtNs = i.nowNs
            if (imageStallSaid) { imageStallSaid = false }
            if (targets == null && !calibrate(i, out)) return out
        }
        // Non-null here: either targets were already set, or calibrate just returned true, which
        // happens only after it sets them.
        val t = targets!!

        // A sensor restart mid-spot ends it: its yaw may have moved.
        if (i.sensorGen != sensorGen) {
            sensorEnded = true
            out.log.add("spot ${index}: the rotation sensor restarted (an app pause, " +
                "generation $sensorGen to ${i.sensorGen}) - its yaw may have moved, " +
                "so the spot ends with ${t.count} of ${t.total} dots")
            out.events.add("sensor")
            return out
        }

        // The reading matched to the image when calibration had one, else the newest.
        val matchedSample = if (matched) i.ring.nearest(i.cameraNs, MATCH_NS) else null
        val s = matchedSample ?: i.ring.latest() ?: return out
        val fresh = if (matched) matchedSample != null
            else i.nowNs - s.atNs <= FRESH_NS
        val world = SpotPose.deviceToWorld(psiRad, s.m)
        val d = SpotPose.forward(world)
        val heading = SpotPose.headingDeg(d)

        // Infinite when there is no reading about 33 ms back; this value goes to the aligned
        // checks unchanged.
        val turn = turnOf(i.ring, s, d)

        val steer = dots(t, world, d, i.viewportW, i.viewportH, i.displayRotation, out)

        // Hints follow frame time, not wall time, at most once per 400 ms, so about 2.5 per
        // second.
        if (i.frameNs - lastHintNs > HINT_EVERY_NS) {
            lastHintNs = i.frameNs
            // "here" needs both steer parts within 9. A steer of (5, -12) is not here, and with
            // |r| > |n| it reads "down". Ties go to left or right.
            val here = steer?.let { (n, r) -> abs(n) <= 9f && abs(r) <= 9f } == true
            hint = if (here) "here" else steer?.let { (n, r) ->
                if (abs(r) > abs(n)) { if (r > 0f) "up" else "down" }
                else { if (n > 0f) "right" else "left" }
            }
            out.events.add("hint")

            // Nearly done and no grab for ten seconds: the spot ends.
            if (t.nearlyDone && lastGrabNs > 0 && (i.frameNs - lastGrabNs) / 1e9f > 10f) {
                out.events.add("done")
                return out
            }
        }

        // Only a new image can be grabbed.
        if (!newImage) {
            return out
        }

        if (!fresh) {
            // Dropping the held dot restarts the one-second hold, so time without fresh readings
            // never counts toward it.
            heldDot = -1
            if (!staleSaid) {
                staleSaid = true
                out.log.add("spot $index: no sensor reading " +
                    (if (matched) "within ${MATCH_NS / 1_000_000} ms of the image"
                     else "newer than ${FRESH_NS / 1_000_000} ms (it arrived " +
                          "${(i.nowNs - s.atNs) / 1_000_000} ms ago)") +
                    " - the dots hold, no frame until one comes")
            }
            return out
        }
        if (staleSaid) { staleSaid = false; out.log.add("spot $index: sensor readings back with the image") }

        val aligned = t.aligned(d, turn, i.blurred)
        // The fallback ignores blur, so best can be a blurred dot that only the one-second hold
        // lets through.
        val best = if (aligned >= 0) aligned else t.aligned(d, turn, false)
        // Any change of best, including to -1, restarts the hold clock.
        if (best != heldDot) { heldDot = best; heldSinceNs = i.frameNs }
        // With lastGrabNs still 0, grace holds only while frameNs is under 150 ms.
        val grace = i.frameNs - lastGrabNs < GRAB_GAP_NS

        // Outside the gap after the last grab, a dot aligned now wins; otherwise one
        // held for a second is taken even if blurred.
        val upheld = best >= 0 && (i.frameNs - heldSinceNs) / 1e9f >= 1f
        val chosen = if (grace) -1 else if (aligned >= 0) aligned else if (upheld) best else -1

        if (chosen >= 0) {
            val t0 = t.targets[chosen]
            // The pivot settles on the first chosen frame, whether or not took is later called for
            // it.
            if (!pivotSettled) settlePivot(i, s, t0.pitchDeg, chosen, out)

            val p = SpotPose.cameraAt(floatArrayOf(pivotX, pivotY, pivotZ), d, t0.pitchDeg)
            val q = SpotPose.cameraQuat(world, i.rotationDeg)
            val raw = floatArrayOf(p[0], p[1], p[2], q[0], q[1], q[2], q[3])
            // look is set by calibrate along with targets, so it is non-null here.
            out.grab = Grab(chosen, raw, originEpoch, look!!, heading, turn, note(i, s))
        }
        return out
    }

    /** Records that [g]'s photo was taken at [frameNs]. */
    fun took(g: Grab, frameNs: Long): Out {
        val out = Out()
        val t = targets ?: return out
        val i = g.dot
        t.take(i)
        lastGrabNs = frameNs
        val lk = g.look
        if (!framesSaid) {
            framesSaid = true
            out.log.add("spot $index: frames ${lk.texW}x${lk.texH}, texture corners " +
                "in the image ${lk.axes.joinToString(", ") { "%.2f".format(it) }}, " +
                "lens fx ${"%.1f".format(lk.lens[0])} fy ${"%.1f".format(lk.lens[1])} " +
                "cx ${"%.1f".format(lk.lens[2])} cy ${"%.1f".format(lk.lens[3])}")
        }
        out.log.add("spot $index: dot ${t.count}/${t.total} " +
            "(heading ${"%.0f".format(t.targets[i].headingDeg)} pitch " +
            "${"%.0f".format(t.targets[i].pitchDeg)}) " +
            "aim heading ${"%.0f".format(g.aimHeading)} turning " +
            "${"%.0f".format(g.turn)} deg/s " +
            "epoch ${g.epoch} - ${g.note}")
        out.events.add(if (t.done) "done" else "frame")
        return out
    }

    /** Settles the pivot at the first grab: from ARCore's pose if it still agrees, else the press's stays. */
    private fun settlePivot(i: Input, s: SensorRing.Sample, dotPitch: Float, dot: Int, out: Out) {
        // Set before any check, so a failed settle is never retried and the press's pivot stays
        // for the whole spot.
        pivotSettled = true
        val p = i.pose
        val dPsiDeg = if (i.tracking && p != null) psiDisagreementDeg(p, s, i.rotationDeg) else Float.NaN
        // The first matching cause is the one logged. With tracking and a pose, dPsiDeg is a
        // number, so the yaw check never compares NaN.
        val trouble = when {
            !i.tracking || p == null -> "not tracking"
            i.epoch != originEpoch -> "stretch $originEpoch no longer current (${i.epoch})"
            i.hiddenReset -> "a hidden reset on"
            i.moveInSight -> "an anchor move not yet weighed"
            abs(dPsiDeg) > PSI_AGREE_DEG -> "ARCore's yaw ${"%.1f".format(dPsiDeg)} deg off the start's"
            else -> null
        }
        val agree = if (dPsiDeg.isNaN()) "-" else "${"%.1f".format(dPsiDeg)} deg"
        if (trouble == null && p != null) {
            val body = SpotPose.quatToMatrix(floatArrayOf(p[3], p[4], p[5], p[6]))
            val pv = SpotPose.pivot(p[0], p[1], p[2], SpotPose.forward(body), dotPitch)
            out.log.add("spot $index: pivot from its first frame (dot ${dot + 1}): " +
                "(${"%.2f".format(pv[0])}, ${"%.2f".format(pv[1])}, ${"%.2f".format(pv[2])}), " +
                "${"%.2f".format(pv[1] - pivotY)} m from the press's height - yaw there " +
                "$agree from the start's")
            pivotX = pv[0]; pivotY = pv[1]; pivotZ = pv[2]
        } else {
            out.log.add("spot $index: pivot from the press " +
                "(${"%.2f".format(pivotX)}, ${"%.2f".format(pivotY)}, " +
                "${"%.2f".format(pivotZ)}) - at its first frame $trouble; " +
                "yaw there $agree from the start's")
        }
    }

    /**
     * Starts the spot once ARCore tracks and a camera look and a sensor reading are
     * there: calibrates the sensor's yaw, lays the dots and takes the pivot from the press.
     */
    private fun calibrate(i: Input, out: Out): Boolean {
        val p = i.pose
        if (!i.tracking || p == null) return false
        val lk = i.look
        val ai = i.ring.latest()
        val aiMatched = i.ring.nearest(i.cameraNs, MATCH_NS)
        val why = when {
            lk == null -> "no camera look (projection, texture) read yet"
            ai == null -> "no rotation sensor reading yet"
            aiMatched != null -> null
            // 300 ms of readings is the least taken as enough to tell a clock gap from a young
            // ring.
            i.ring.spanNs() < YOUNG_RING_NS -> "no sensor reading within " +
                "${MATCH_NS / 1_000_000} ms of the image, and only " +
                "${i.ring.spanNs() / 1_000_000} ms of readings - too few to tell " +
                "whether the clocks are apart"
            // A newest reading under 40 ms old falls through to null, so the spot starts unmatched
            // on that reading.
            i.nowNs - ai.atNs > MATCH_NS -> "no sensor reading within " +
                "${MATCH_NS / 1_000_000} ms of the image, and the newest arrived " +
                "${(i.nowNs - ai.atNs) / 1_000_000} ms ago"
            else -> null
        }
        if (why == null && lk != null && ai != null) {
            val match = aiMatched ?: ai
            // dt is measured against the newest reading, even when a matched one is used.
            val dt = i.cameraNs - ai.tNs
            val cal = SpotPose.calibrate(
                floatArrayOf(p[3], p[4], p[5], p[6]), match.m, i.rotationDeg)
            psiRad = cal.psiRad
            // Kept so step can end the spot when the sensor generation changes.
            sensorGen = i.sensorGen
            matched = aiMatched != null
            look = lk
            originEpoch = i.epoch
            val world = SpotPose.deviceToWorld(psiRad, match.m)
            val d = SpotPose.forward(world)
            val h = SpotPose.headingDeg(d)
            val pit = SpotPose.pitchDeg(d)
            // Volatile targets is written after psiRad, look and originEpoch, so a thread that
            // reads it non-null sees those. The pivot is written after it.
            targets = SpotTargets(h)
            val hp = SpotPose.pivot(p[0], p[1], p[2], d, pit)
            pivotX = hp[0]; pivotY = hp[1]; pivotZ = hp[2]
            out.log.add("spot $index: started at heading " +
                "${"%.0f".format(h)} pitch ${"%.0f".format(pit)} in epoch ${i.epoch}, " +
                "its dots on the phone's rotation sensor - yaw " +
                "${"%.1f".format(Math.toDegrees(psiRad.toDouble()))} deg, " +
                "tilt check ${"%.1f".format(cal.tiltDeg)} deg, image - newest " +
                "sensor reading ${dt / 1_000_000} ms, ${if (aiMatched != null)
                "its own reading ${(match.tNs - i.cameraNs) / 1_000_000} ms from it (matched)"
                else "none within ${MATCH_NS / 1_000_000} ms of it (latest)"}, " +
                "sensor ${i.rotationDeg} deg, the press at " +
                "(${"%.2f".format(p[0])}, ${"%.2f".format(p[1])}, " +
                "${"%.2f".format(p[2])})" +
                (if (i.hiddenReset) " - inside a hidden reset" else "") +
                (if (i.moveInSight) " - an anchor move not yet weighed" else ""))
            return true
        }
        waiting(i, why ?: "", out)
        return false
    }

    private fun waiting(i: Input, why: String, out: Out) {
        // The first waiting tick only starts the clock. The line is logged once, after at least a
        // second of waiting.
        if (waitSinceNs == Long.MIN_VALUE) waitSinceNs = i.frameNs
        else if (!waitSaid && i.frameNs - waitSinceNs >= START_WAIT_SAID_NS) {
            waitSaid = true
            out.log.add("spot $index: tracking but not started after " +
                "${"%.1f".format((i.frameNs - waitSinceNs) / 1e9f)} s - $why")
        }
    }

    /** Turn rate in deg/s between [s] and a reading about [TURN_SPAN_NS] earlier; infinite without one. */
    private fun turnOf(ring: SensorRing, s: SensorRing.Sample, d: FloatArray): Float {
        // Looks for a reading 33.3 ms back, within ±16.7 ms of that time.
        val early = ring.nearest(s.tNs - TURN_SPAN_NS, TURN_SPAN_NS / 2) ?: return Float.POSITIVE_INFINITY
        val span = (s.tNs - early.tNs) / 1e9f
        // early can be s itself when s is the only reading in reach.
        if (early === s || span <= 0f) return Float.POSITIVE_INFINITY

        val dEarly = SpotPose.forward(SpotPose.deviceToWorld(psiRad, early.m))
        // For example, 2 degrees over 0.0333 s gives 60 deg/s.
        return SpotTargets.angleDeg(dEarly, d) / span
    }

    /**
     * Projects the dots into the viewport and fills [Out.dots]: whether the next dot
     * is on screen, the steer toward it, then x, y and kind per dot. Returns the steer.
     */
    private fun dots(
        t: SpotTargets, world: FloatArray, d: FloatArray, vw: Int, vh: Int,
        displayRotation: Int, out: Out,
    ): Pair<Float, Float>? {
        val lk = look ?: return null
        SpotPose.viewMatrix(world, view, displayRotation)
        val next = t.next(d)
        // Three header floats (on screen, steer n, steer r), then x, y and kind per dot. Eight
        // dots make 27 floats.
        val state = FloatArray(3 * t.total + 3)
        var golden = false
        for (tg in t.targets) {
            val gz = DOT_DISTANCE_M
            SpotPose.project(lk.proj, view, tg.dir[0] * gz, tg.dir[1] * gz, tg.dir[2] * gz, clip)
            val j = tg.index * 3
            // 2 taken, 1 the next dot, 0 any other; -1 behind the camera
            val dkind = if (t.isTaken(tg.index)) 2f else if (tg === next) 1f else 0f
            // A clip w at or near zero or below means the dot is behind the camera. It gets kind
            // -1 and zeroed coordinates.
            if (clip[3] <= 1e-4f) { state[j + 3] = 0f; state[j + 4] = 0f; state[j + 5] = -1f; continue }
            // NDC to pixels with y flipped. An NDC of (0, 0) lands at (vw/2, vh/2), and NDC y = 1
            // lands at the top row, 0.
            val sx = (clip[0] / clip[3] + 1f) / 2f * vw
            val sy = (1f - clip[1] / clip[3]) / 2f * vh
            state[j + 3] = sx; state[j + 4] = sy; state[j + 5] = dkind
            // Only the next dot counts, and only inside the viewport; other dots on screen leave
            // it false.
            if (dkind == 1f && sx in 0f..vw.toFloat() && sy in 0f..vh.toFloat()) golden = true
        }
        val nxt = next?.let { t.steer(d, it) }
        state[0] = if (golden) 1f else 0f
        state[1] = nxt?.first ?: 0f; state[2] = nxt?.second ?: 0f
        out.dots = state
        return nxt
    }

    /** A summary of tracking and sensor state at a grab. */
    private fun note(i: Input, s: SensorRing.Sample): String {
        val p = i.pose
        // Drift and offset are reported only in the start's epoch with no reset or anchor move
        // pending, else "-".
        val y = if (i.tracking && p != null && i.epoch == originEpoch && !i.hiddenReset
            && !i.moveInSight) "${"%.1f".format(psiDisagreementDeg(p, s, i.rotationDeg))} deg" else "-"
        val off = if (i.tracking && p != null && i.epoch == originEpoch && !i.hiddenReset
            && !i.moveInSight) {
            val d = SpotPose.forward(SpotPose.quatToMatrix(
                floatArrayOf(p[3], p[4], p[5], p[6])))
            val b = SpotPose.bodyAt(p[0], p[2], d)
            "${"%.2f".format(hypot((b[0] - pivotX).toDouble(), (b[1] - pivotZ).toDouble()).toFloat())} m"
        } else "-"
        return "tracking ${if (i.tracking) "TRACKING" else "PAUSED"} in stretch ${i.epoch}, " +
            "sensor ${if (matched) "matched" else "latest"}, drift $y, off $off"
    }

    /** Degrees between the yaw a fresh calibration gives and the start's. */
    private fun psiDisagreementDeg(p: FloatArray, s: SensorRing.Sample, rotationDeg: Int): Float =
        SpotAngles.between(
            Math.toDegrees(SpotPose.calibrate(floatArrayOf(p[3], p[4], p[5], p[6]), s.m, rotationDeg)
                .psiRad.toDouble()).toFloat(),
            Math.toDegrees(psiRad.toDouble()).toFloat())

    companion object {
        const val HINT_EVERY_NS = 400_000_000L
        /** How far a sensor reading may sit from the camera image to count as its own. */
        const val MATCH_NS = 40_000_000L
        const val START_WAIT_SAID_NS = 1_000_000_000L
        const val IMAGE_STALL_NS = 1_000_000_000L
        const val YOUNG_RING_NS = 300_000_000L

        /** How far ARCore's yaw may be off the start's for the pivot to settle from its pose. */
        const val PSI_AGREE_DEG = 2f
        /** How far back the turn rate reaches from a reading. */
        const val TURN_SPAN_NS = 33_333_333L
        /** Least time between two grabs. */
        const val GRAB_GAP_NS = 150_000_000L
        /** Distance at which the dots are projected. */
        const val DOT_DISTANCE_M = 4f
        /** How old the newest reading may be when readings are not matched to images. */
        const val FRESH_NS = 40_000_000L
    }
}
