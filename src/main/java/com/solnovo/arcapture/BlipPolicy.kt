package com.solnovo.arcapture

import kotlin.math.sqrt

object BlipPolicy {
    /** Longest tracking gap that can still be judged a blip. */
    const val MAX_UNTRACKED_NS = 300_000_000L

    /** Camera movement across a gap must stay below this to count as a blip. */
    const val MAX_MOVE_M = 0.10f

    /** A held tap is refused only once its gap has been judged a loss. */
    fun refusesHeldTap(verdict: Verdict) = verdict == Verdict.LOSS

    /**
     * The range is inclusive, 0 to 300 ms. A negative gap never qualifies, and a NaN movement
     * fails the < test.
     */
    fun isBlip(untrackedNs: Long, movedM: Float): Boolean =
        untrackedNs in 0..MAX_UNTRACKED_NS && movedM < MAX_MOVE_M

    enum class Verdict {
        /** No pending drop — frames pass through. */
        NONE,
        /** Drop pending and tracking still off — keep accumulating the gap. */
        WAIT,
        /** Tracking back, gap & move within bounds — a blip: continue. */
        BLIP,
        /** Gap too long, movement too large, or no baseline — a real loss. */
        LOSS,
    }

    /**
     * Per-drop state machine: remembers when and where tracking was lost and
     * judges the gap once tracking returns or the gap grows too long.
     */
    class Gap {
        var pending = false
            private set
        /** Nanoseconds since tracking was lost; -1 when there was no baseline. */
        var untrackedNs = 0L
            private set
        private var lostNs = -1L
        private val lostAt = FloatArray(3)
        /** Camera translation moved across the judged gap; NaN when unknown —
         *  unknown never qualifies a blip. */
        var movedM = Float.NaN
            private set

        /** Tracking was lost; [lastTrackedNs] and [lastTracked] (x,y,z) are the
         *  time and camera position of the last tracked frame. */
        fun dropped(lastTrackedNs: Long, lastTracked: FloatArray) {
            pending = true
            lostNs = lastTrackedNs
            // The position is copied, so the caller may reuse its array.
            lastTracked.copyInto(lostAt, 0, 0, 3)
            untrackedNs = 0L
            movedM = Float.NaN
        }

        /** Judge the current frame at [nowNs]; [x],[y],[z] is the current camera
         *  position, used only when [tracking]. Returns NONE when nothing is pending. */
        fun judge(nowNs: Long, tracking: Boolean, x: Float, y: Float, z: Float): Verdict {
            if (!pending) return Verdict.NONE
            // lostNs is -1 before any dropped() call and after clear(). This yields a single LOSS
            // and ends the pending state.
            if (lostNs < 0L) { // no baseline to judge against (that reads as a real loss)
                pending = false
                untrackedNs = -1L
                return Verdict.LOSS
            }
            // For example, lost at 1_000_000_000 ns and judged at 1_250_000_000 ns gives 250 ms,
            // which is still inside the window.
            untrackedNs = nowNs - lostNs
            if (!tracking) {
                // Still dark: keep waiting while the gap can still be a blip.
                if (untrackedNs !in 0..MAX_UNTRACKED_NS) {
                    pending = false
                    return Verdict.LOSS // too long to be a blip
                }
                return Verdict.WAIT
            }
            // Tracking has returned, so the gap is judged exactly once, whatever the verdict.
            pending = false
            val dx = x - lostAt[0]; val dy = y - lostAt[1]; val dz = z - lostAt[2]
            // Full 3D distance. For example, 0.06 m in x and 0.08 m in z gives 0.10 m, which is
            // not below MAX_MOVE_M, so the verdict is LOSS.
            movedM = sqrt(dx * dx + dy * dy + dz * dz)
            return if (isBlip(untrackedNs, movedM)) Verdict.BLIP else Verdict.LOSS
        }

        /**
         * After clear(), judge returns NONE until dropped() is called again.
         */
        fun clear() {
            pending = false
            lostNs = -1L
        }
    }

}
