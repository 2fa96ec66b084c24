package com.solnovo.arcapture

import java.util.TreeMap

class FrameSet {

    /** Frame of each epoch, indexed by epoch. */
    private val frames = ArrayList<TapSketch.Frame>()

    /** The tapped rooms, in order. */
    private val rooms = ArrayList<TapSketch>()

    /** Whether {@link placePending} also solves the rooms' corner rings. */
    private var placeOrphans = false

    /** Leveled ring placements applied to epochs, by epoch. */
    private val placements = TreeMap<Int, TapSketch.Placement>()

    /** Epoch -> the world it was registered in. */
    private val world = HashMap<Int, Int>()

    /** Loss brackets, keyed by the epoch after the tracking loss. */
    private val brackets = TreeMap<Int, LossBracket>()

    /** Explicit placements of rooms, resolved by {@link anchorPending}. */
    private val anchorList = ArrayList<Anchored>()

    companion object {
        /** Whether {@code epoch} is aligned or was placed in this pass. */
        private fun placePendingBase(frameSet: FrameSet, placed: HashSet<Int>, epoch: Int): Boolean {
            return epoch in frameSet.getAligned() || epoch in placed
        }

        /** The ring's epochs that share {@code epoch}'s world, or just {@code epoch} if it has none. */
        private fun placePendingGroup(frameSet: FrameSet, corners: List<TapSketch.RingCorner>, epoch: Int): List<Int> {
            // An epoch with no registered world forms a group on its own.
            if (frameSet.world[epoch] == null) return listOf(epoch)
            return corners.map { it.epoch }.distinct().filter { frameSet.sameWorld(it, epoch) }
        }

        private fun registerOnlyStrip(frameSet: FrameSet, changed: ArrayList<Int>, epoch: Int) {
            if (frameSet.stripRegistration(epoch)) {
                changed.add(epoch)
            }
        }
    }

    /** Whether {@code epoch} already carries a leveled placement. */
    fun isPlaced(epoch: Int): Boolean = epoch in placements

    /** The leveled placement of {@code epoch}, or null. */
    fun placementOf(epoch: Int): TapSketch.Placement? = placements[epoch]

    /** The epochs that currently carry a leveled placement, oldest first. */
    val placedEpochs: List<Int>
        get() = placements.keys.toList()

    /**
     * Undoes the leveled placement of one epoch. Returns whether there was one to undo.
     */
    internal fun stripPlacement(epoch: Int): Boolean {
        val placement = placements.remove(epoch) ?: return false
        // Composing with the inverse cancels the placement applied in placePending. The entry is
        // removed first, so a second call returns false and changes nothing.
        frames[epoch] = frames[epoch].then(placement.frame.inverse())
        return true
    }

    /**
     * Strips every leveled placement and, when orphan placement is on, solves the rooms'
     * corner rings again. Returns the epochs whose placement changed.
     */
    internal fun placePending(): List<Int> {
        val revealedBy = ArrayList<Int>()

        // Undo every leveled placement before solving the rings again.
        for (origin in placements.keys.toList()) if (stripPlacement(origin)) revealedBy += origin
        // With orphan placement off, the result is only the epochs whose placement was stripped.
        if (!placeOrphans) return revealedBy
        val rootPlaced = HashSet<Int>()
        val skipped = HashSet<Int>()
        val house = houseAxis()
        for (room in rooms) {
            val current = isCurrent(room)
            // Each room gets at most 16 solving attempts.
            for (attempt in 0 until 16) {
                val ring = room.cornerRing() ?: break
                val corners = ring.corners
                // The ring is treated as a closed loop when its lap is complete or the room is not
                // the current one.
                val heldLoop = ring.lapComplete || !current
                val size = corners.size
                if (size < 3) break
                // Pick the unplaced group of epochs that forms one contiguous run of corners
                // with the most placed neighbours on either side of it.
                var ringFrom: List<Int> = emptyList()
                var openAt = -1
                var ringPass = 0
                var singlyJoined = 0
                for (passStart in corners.map { it.epoch }.distinct()) {
                    if (placePendingBase(this, rootPlaced, passStart) || passStart in skipped) continue
                    val passFrames = placePendingGroup(this, corners, passStart)
                    val entries = corners.indices.filter { corners[it].epoch in passFrames }
                    // The current room's group holding the current epoch is set aside while it has
                    // fewer than two corners, since a lone corner cannot be solved yet.
                    if (current && getCurrentEpoch() in passFrames && entries.size < 2) {
                        skipped.addAll(passFrames)
                        continue
                    }
                    // A group that covers every corner has no neighbour to join to.
                    if (entries.size >= size) continue
                    // This is the start of the group's run: the first entry whose previous corner,
                    // wrapping around the ring, is outside the group.
                    val exitAfter = entries.firstOrNull {
                        corners[(it - 1 + size) % size].epoch !in passFrames
                    } ?: continue
                    var contiguous = true
                    // The group's entries.size corners, read from exitAfter onward, must all
                    // belong to the group. Example: six corners with the group at 1, 2 and 4 give
                    // exitAfter 1, but corner 3 is outside, so the group is skipped.
                    for (offset in 0 until entries.size) {
                        if (corners[(exitAfter + offset) % size].epoch !in passFrames) contiguous = false
                    }
                    if (!contiguous) {
                        skipped.addAll(passFrames)
                        continue
                    }
                    val before = corners[(exitAfter - 1 + size) % size].epoch
                    val after = corners[(exitAfter + entries.size) % size].epoch
                    val joined = (if (placePendingBase(this, rootPlaced, before)) 1 else 0) +
                        (if (placePendingBase(this, rootPlaced, after)) 1 else 0)
                    // Strictly greater, so a group with no placed neighbour is never picked, and
                    // on a tie the first group found wins.
                    if (joined > singlyJoined) {
                        singlyJoined = joined
                        ringFrom = passFrames
                        ringPass = entries.size
                        openAt = exitAfter
                    }
                }
                // No unplaced group touches a placed epoch, so this room has nothing more to
                // solve.
                if (ringFrom.isEmpty()) break
                // Each corner starts from its own camera position; loss brackets may then replace
                // some of these values.
                val solved = FloatArray(size) { corners[it].camX }
                val witnessZ = FloatArray(size) { corners[it].camY }
                val reachedX = FloatArray(size) { corners[it].camX }
                val reachedZ = FloatArray(size) { corners[it].camY }

                // Where a loss bracket spans the edge between two consecutive epochs, its
                // sightings stand in for the camera positions at the ends of that edge.
                for (i in 0 until size) {
                    val from = (i + 1) % size
                    val epoch = corners[i].epoch
                    val otherEpoch = corners[from].epoch
                    val bracket = brackets[otherEpoch] ?: continue

                    // A bracket is used only when the edge runs from an epoch to the very next one
                    // and the bracket starts at that epoch.
                    if (otherEpoch != epoch + 1 || bracket.fromEpoch != epoch) continue
                    val backSpot = frameOf(epoch).apply(bracket.lostRaw)
                    val unreachedSpot = frameOf(otherEpoch).apply(bracket.backRaw)
                    solved[i] = backSpot.x; witnessZ[i] = backSpot.y
                    reachedX[from] = unreachedSpot.x; reachedZ[from] = unreachedSpot.y
                }
                val result = ChainPlacement.place(corners.mapIndexed { i, corner ->
                    ChainPlacement.Corner(corner.x, corner.y,
                        placePendingBase(this, rootPlaced, corner.epoch), corner.camX, corner.camY,
                        reachedX[i], reachedZ[i], solved[i], witnessZ[i])
                }, openAt, ringPass, heldLoop, houseAxis = house)
                // A failed group is skipped for the rest of this room's attempts unless a later
                // success clears the skip set.
                if (result == null) { skipped.addAll(ringFrom); continue }
                // A success can give earlier failed groups a placed neighbour, so they become
                // eligible again.
                skipped.clear()
                for (epoch in ringFrom) {
                    // The placement is recorded per epoch so stripPlacement can later undo exactly
                    // this frame.
                    frames[epoch] = frames[epoch].then(result.frame)
                    placements[epoch] = TapSketch.Placement(epoch, result)
                    rootPlaced += epoch
                    // An epoch that was stripped and is placed again is listed only once.
                    if (epoch !in revealedBy) revealedBy += epoch
                }
            }
        }
        return revealedBy
    }

    // Explicit placements and their undo.

    /**
     * Every explicit room placement, in the order it was given.
     * Empty once nothing has been placed.
     */
    val anchors: List<Anchored>
        get() = anchorList

    /** Whether {@code room} has an explicit placement. */
    fun isAnchored(room: TapSketch): Boolean = anchorList.any { it.room === room }

    /** The explicit placement table entry of {@code room}, or null. */
    fun anchorOf(room: TapSketch): Anchored? = anchorList.firstOrNull { it.room === room }

    /**
     * Whether a room's position depends on epochs that are not aligned: it is neither the
     * first room nor explicitly placed, and some epoch it was tapped in is unaligned.
     */
    fun positionRestsOnGuesswork(room: TapSketch): Boolean {
        // The first room and explicitly placed rooms never count as resting on guesswork.
        if (rooms.firstOrNull() === room) return false
        if (isAnchored(room)) return false
        val guessed = HashSet<Int>()
        for (epoch in room.taps.map { it.epoch }) if (epoch !in getAligned()) guessed.add(epoch)
        return guessed.any { it !in getAligned() }
    }

    /**
     * The epochs of {@code room}'s taps that no other room's taps share, in order.
     */
    private fun epochsOwnedBy(room: TapSketch): List<Int> {
        val mine = HashSet<Int>()
        for (epoch in room.taps.map { it.epoch }) mine.add(epoch)
        val theirs = HashSet<Int>()
        for (other in rooms) {
            if (other === room) continue
            for (epoch in other.taps.map { it.epoch }) theirs.add(epoch)
        }
        return mine.filter { it !in theirs }.sorted()
    }

    /** The epochs of {@code room}'s taps that other rooms' taps share, in order. */
    private fun sharedEpochs(room: TapSketch): List<Int> {
        val mine = HashSet<Int>()
        for (epoch in room.taps.map { it.epoch }) mine.add(epoch)
        val theirs = HashSet<Int>()
        for (other in rooms) {
            if (other === room) continue
            for (epoch in other.taps.map { it.epoch }) theirs.add(epoch)
        }
        return mine.filter { it in theirs }.sorted()
    }

    /**
     * Lays {@code room} against {@code host} at the given openings. Returns why the placement
     * was refused, or null when it was made. A refused placement restores the room's previous one.
     */
    fun anchorRoom(room: TapSketch, host: TapSketch, myTapId: Int, hostTapId: Int): String? {
        if (room === host) return "a room cannot be laid against itself"
        // Rooms that share a tap epoch move together, so neither can be anchored on its own.
        if (sharedEpochs(room).isNotEmpty())
            return "those two rooms were tapped without a break between them, so one cannot be moved without the other"
        if (room.anchorSide(myTapId) == null) return "that opening is not on a wall of this room"
        if (host.anchorSide(hostTapId) == null) return "that opening is not on a wall of the other room"
        // Refuse when the host already rests, through its chain of hosts, on this room.
        var cursor: TapSketch? = host
        val seen = HashSet<TapSketch>()
        while (cursor != null) {
            if (cursor === room) return "those rooms are already laid against each other the other way round"
            // The seen set stops the walk if the host chain loops back on itself.
            if (!seen.add(cursor)) break
            cursor = anchorOf(cursor)?.host
        }
        // The old entry is kept so a refused placement can restore it.
        val previous = anchorList.firstOrNull { it.room === room }
        anchorList.removeAll { it.room === room }
        val entry = Anchored(room, host, myTapId, hostTapId)
        anchorList.add(entry)
        anchorPending()
        if (entry.move == null) {
            val reason = entry.why ?: "that door does not lay the two rooms against each other"
            anchorList.remove(entry)
            // The restored entry goes to the end of the list, not back to its old position.
            if (previous != null) anchorList.add(previous)
            anchorPending()
            return reason
        }
        return null
    }

    /** Removes {@code room}'s explicit placement and applies the rest again. Returns whether there was one. */
    fun clearAnchor(room: TapSketch): Boolean {
        if (anchorList.none { it.room === room }) return false
        // Every placement is undone before the entry is removed, so takeOff still reaches the
        // entry being cleared. The remaining placements are then applied again.
        stripAnchors()
        anchorList.removeAll { it.room === room }
        anchorPending()
        return true
    }

    /** Undoes every placement, newest first. */
    private fun stripAnchors() {
        // Newest first, because each move was composed on top of the ones before it.
        for (entry in anchorList.asReversed()) takeOff(entry)
    }

    /** Undoes both phases of {@code entry}'s move on the epochs it moved. */
    private fun takeOff(entry: Anchored) {
        val move = entry.move
        if (move != null) {
            // The move is taken off before stage1.
            for (epoch in entry.movedEpochs) frames[epoch] = frames[epoch].then(move.inverse())
        }
        // Clearing both phases makes a second takeOff on the same entry do nothing.
        entry.move = null
        entry.movedEpochs = emptyList()
        val stage1 = entry.stage1
        if (stage1 != null) {
            for (epoch in entry.stage1Epochs) frames[epoch] = frames[epoch].then(stage1.inverse())
        }
        entry.stage1 = null
        entry.stage1Epochs = emptyList()
    }
}
