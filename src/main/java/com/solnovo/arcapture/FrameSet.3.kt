package com.solnovo.arcapture

import java.util.TreeMap
import java.util.TreeSet

class FrameSet {
    /**
     * Which room the camera is in right now. When it is null, the most recently
     * attached room stands in for it.
     */
    var currentRoom: TapSketch? = null
    /**
     * One id counter across ALL rooms, so a tap id names exactly one tap in the whole
     * session rather than one per room.
     */
    private var nextId = 0
    /**
     * The epoch stack: one frame per epoch. A tap keeps the epoch it was authored at for
     * life. Epoch 0 never moves; a later entry is the current frame of its epoch until
     * taps land at that epoch, after which a frame change opens a new epoch instead.
     */
    private val frames = ArrayList<TapSketch.Frame>()
    /** The rooms, in the order they were attached. */
    private val rooms = ArrayList<TapSketch>()
    private val registrations = TreeMap<Int, TapSketch.Registration>()
    private val placements = TreeMap<Int, TapSketch.Placement>()
    /** A new epoch opened after an unchecked one, keyed to the epoch it was copied from. */
    private val newMapCopies = HashMap<Int, Int>()
    private val linkParents = TreeMap<Int, Int>()
    private val linkCorners = TreeMap<Int, LinkCorner>()
    private val unconfirmedReseats = TreeSet<Int>()
    /**
     * Per epoch, the tap-id ranges [start, end) held in doubt, sorted by start; a window
     * still open ends at Int.MAX_VALUE.
     */
    private val doubtWindows = TreeMap<Int, ArrayList<IntArray>>()
    /** The epochs each epoch's frame was derived from. */
    private val derivedFrom = HashMap<Int, Set<Int>>()
    /** Every anchored registration, across every host room. */
    private val anchorList = ArrayList<Anchored>()

    private fun windowIndex(epoch: Int, id: Int): Int {
        val list = doubtWindows[epoch] ?: return -1
        for ((i, window) in list.withIndex()) {
            if (id >= window[0] && id < window[1]) return i
        }
        return -1
    }

    private fun windowOf(t: TapSketch.Tap): Int = windowIndex(t.epoch, t.id)

    /**
     * Puts every tap of the blind window before a tracking drop into a one-tap doubt
     * window of [fromEpoch], returning the ids newly put in doubt.
     */
    fun flagBeforeDrop(fromEpoch: Int, lostS: Float): List<Int> {
        val ids = taps
            .filter { TapHold.inBlindWindow(it.tS, it.epoch, lostS, fromEpoch) }
            .map { it.id }
            .sorted()
        if (ids.isEmpty()) return ids
        val windows = doubtWindows.getOrPut(fromEpoch) { ArrayList() }
        val added = ArrayList<Int>()
        for (id in ids) {
            if (windowIndex(fromEpoch, id) < 0) {
                // keep the windows sorted by their start
                var at = windows.size
                // Insertion position that keeps starts ascending, e.g. starts [2, 9] plus id 5
                // gives [2, 5, 9].
                while (at > 0 && windows[at - 1][0] > id) at--
                windows.add(at, intArrayOf(id, id + 1))
                added.add(id)
            }
        }
        if (windows.isEmpty()) doubtWindows.remove(fromEpoch)
        return added
    }

    private fun noteDoubt(
        current: Int,
        inDoubt: Boolean,
        fresh: Boolean,
        groups: Map<Int, List<Pair<TapSketch.Tap, TapSketch.AnchorNow>>>,
        fits: Map<Int, Fit>,
    ) {
        if (!inDoubt && doubtWindows.isEmpty()) return
        val allTaps = taps
        // close open windows; one that closes without a tap in it is dropped
        for ((epoch, windows) in doubtWindows) {
            val open = windows.lastOrNull() ?: continue
            // Skips windows already closed, and the current epoch's open window while it stays in
            // doubt and isn't fresh. Closing sets the end to nextId, so the window covers exactly
            // the ids issued while it was open.
            if (open[1] != Int.MAX_VALUE || epoch == current && inDoubt && !fresh) continue
            open[1] = nextId
            // A window that closes with no tap inside it holds nothing in doubt, so it is dropped
            // rather than kept empty.
            if (allTaps.none { it.epoch == epoch && it.id >= open[0] && it.id < open[1] }) {
                windows.removeAt(windows.size - 1)
            }
        }
        if (inDoubt) {
            val windows = doubtWindows.getOrPut(current) { ArrayList() }
            val last = windows.lastOrNull()
            // Opens a window at the next id only when none is open, so an epoch never holds two
            // open windows.
            if (last == null || last[1] != Int.MAX_VALUE) windows.add(intArrayOf(nextId, Int.MAX_VALUE))
        }
        // a moving fit that also used taps outside any window clears the closed windows it touched
        for ((epoch, windows) in doubtWindows) {
            if (fits[epoch]?.move == null) continue
            val group = groups[epoch] ?: continue
            val hit = group.map { windowIndex(epoch, it.first.id) }.toSet()
            // Only a fit that also used at least one tap outside every window (index -1) may clear
            // the windows it touched.
            if (-1 !in hit) continue
            // Removes from the highest index down so the lower indices stay valid; a still-open
            // window is kept.
            for (w in hit.filter { it >= 0 }.sortedDescending()) {
                if (windows[w][1] != Int.MAX_VALUE) windows.removeAt(w)
            }
        }
        doubtWindows.entries.removeAll { it.value.isEmpty() }
    }

    /** Flat form: the unconfirmed reseats, then per epoch -1 - epoch and its window bounds. */
    private fun heldState(): List<Int> {
        val held = ArrayList<Int>(unconfirmedReseats)
        for ((epoch, windows) in doubtWindows) {
            // Epoch markers are negative (epoch 0 gives -1, epoch 3 gives -4), so they can't be
            // mistaken for tap ids, which count up from 0.
            held.add(-1 - epoch)
            for (window in windows) {
                held.add(window[0])
                held.add(window[1])
            }
        }
        return held
    }

    val roomList: List<TapSketch> get() = rooms

    internal fun attach(room: TapSketch) {
        if (rooms.any { it === room }) return
        rooms.add(room)
    }

    private fun isCurrent(room: TapSketch): Boolean = room === (currentRoom ?: rooms.lastOrNull())

    internal fun detach(room: TapSketch) {
        rooms.removeAll { it === room }
        if (currentRoom === room) currentRoom = null
        // Every anchor tied to the room is taken off before the list drops it, then pending
        // registrations are retried.
        for (anchored in anchorList) {
            if (anchored.room === room || anchored.host === room) takeOff(anchored)
        }
        anchorList.removeAll { it.room === room || it.host === room }
        registerPending()
    }

    internal fun newTapId(): Int = nextId++

    val taps: List<TapSketch.Tap>
        get() {
            if (rooms.size == 1) return rooms[0].taps
            val all = ArrayList<TapSketch.Tap>()
            for (room in rooms) all.addAll(room.taps)
            return all
        }

    val currentEpoch: Int get() = frames.size - 1

    fun frameOf(epoch: Int): TapSketch.Frame {
        if (epoch < 0) return TapSketch.Frame.IDENTITY
        // A negative epoch maps to the identity frame; an epoch past the stack falls back to the
        // latest frame.
        return frames.getOrNull(epoch) ?: frames.last()
    }

    fun setEpoch(epoch: Int) {
        // Fills every missing epoch with a copy of the last frame, each derived from the one
        // before. With 2 frames, setEpoch(4) adds epochs 2, 3 and 4.
        while (frames.size <= epoch) {
            frames.add(frames.last())
            derive(frames.size - 1, listOf(frames.size - 2))
            if (isUnchecked(frames.size - 2)) newMapCopies[frames.size - 1] = frames.size - 2
        }
    }

    /**
     * Records which epochs [epoch] derives from, and carries each anchor's moved and
     * stage-1 epochs over to it when they already cover all of them.
     */
    private fun derive(epoch: Int, from: Collection<Int>) {
        // An epoch never derives from itself; an empty parent set leaves no entry at all.
        val set = from.filter { it != epoch }.toSet()
        if (set.isEmpty()) derivedFrom.remove(epoch) else derivedFrom[epoch] = set
        for (anchored in anchorList) {
            var moved = anchored.movedEpochs.filter { it != epoch }
            // The epoch inherits an anchor's moved state only when every parent epoch already has
            // it; it is stripped first, so a re-derive starts clean.
            if (anchored.move != null && set.isNotEmpty() && moved.containsAll(set)) moved = moved + epoch
            anchored.movedEpochs = moved
            var staged = anchored.stage1Epochs.filter { it != epoch }
            if (anchored.stage1 != null && set.isNotEmpty() && staged.containsAll(set)) staged = staged + epoch
            anchored.stage1Epochs = staged
        }
    }

    /**
     * Whether every epoch [e] derives from is in [set], or is an earlier untapped epoch
     * that itself comes from [set].
     */
    private fun comesFrom(e: Int, set: Collection<Int>, tapped: Set<Int>): Boolean {
        val parents = derivedFrom[e] ?: return false
        if (parents.isEmpty()) return false
        // Each recursive step goes only to a lower epoch, so the walk always ends.
        return parents.all { it in set || it < e && it !in tapped && comesFrom(it, set, tapped) }
    }

    val frameTheta: Float get() = frames.last().theta
    val frameTx: Float get() = frames.last().tx
    val frameTy: Float get() = frames.last().ty
    val frameThetaDeg: Float get() = frames.last().thetaDeg
    val frameIsIdentity: Boolean get() = frames.last().isIdentity

    fun setFrame(theta: Float, tx: Float, ty: Float) {
        setCurrentFrame(TapSketch.Frame(theta, tx, ty))
    }

    fun resetFrame() {
        setFrame(0f, 0f, 0f)
    }

    fun toReference(raw: TapSketch.Point): TapSketch.Point = frames.last().apply(raw)

    internal fun setCurrentFrame(f: TapSketch.Frame, against: Collection<Int> = emptyList()) {
        val epoch = currentEpoch
        if (f.sameAs(frames[epoch])) return
        // Epoch 0 is never overwritten; any change to it appends a new epoch.
        if (epoch != 0) {
            // taps already at this epoch freeze its frame: open a new epoch instead
            if (taps.any { it.epoch == epoch }) {
                frames.add(f)
                derive(currentEpoch, against)
                return
            }
            // Only an untapped epoch is overwritten in place, and its old link parent and corner
            // no longer apply.
            frames[epoch] = f
            linkParents.remove(epoch)
            linkCorners.remove(epoch)
        } else {
            frames.add(f)
        }
        derive(currentEpoch, against)
    }

    internal fun replayFrame(epoch: Int, f: TapSketch.Frame) {
        setEpoch(epoch)
        stripAnchors()
        stripSquarings()
        for (e in registrations.keys.toList()) stripRegistration(e)
        for (e in placements.keys.toList()) stripPlacement(e)
        // All anchors, squarings, registrations and placements are stripped first, so the replayed
        // frame starts with no parents.
        frames[epoch] = f
        derive(epoch, emptyList())
    }
}
