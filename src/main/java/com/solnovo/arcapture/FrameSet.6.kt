package com.solnovo.arcapture

import java.util.TreeMap
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class FrameSet {

    companion object {
        /** Stretches whose headings differ by less than this are taken to share a frame. */
        private val SAME_FRAME_RAD = Math.toRadians(1.0).toFloat()
    }

    private val frames = ArrayList<TapSketch.Frame>()
    private val rooms = ArrayList<TapSketch>()
    private var squareToHouse = false
    private val squarings = TreeMap<Int, TapSketch.Frame>()
    private var houseAxisRadians = Double.NaN
    private var houseEpoch = -1
    private val linkParents = TreeMap<Int, Int>()
    private val anchorList = ArrayList<Anchored>()

    internal fun anchorPending(): List<Int> {
        if (anchorList.isEmpty()) return emptyList()
        stripAnchors()
        val touched = ArrayList<Int>()
        // anchors are applied in the order their rooms were drawn
        for (a in anchorList.sortedBy { anchored -> rooms.indexOfFirst { it === anchored.room } }) {
            // Reset on every pass so a skipped anchor reports no move or slide left from an
            // earlier run.
            a.move = null
            val mySide = a.room.anchorSide(a.myTapId)
            val hostSide = a.host.anchorSide(a.hostTapId)
            if (mySide == null || hostSide == null) {
                a.why = "the door the rooms were laid against is no longer on a wall"
                continue
            }
            // Fitting square needs both rooms to read their walls at the house axis.
            val square = isSquareToHouse(a.room) && isSquareToHouse(a.host)
            val fit = RoomAnchor.fit(hostSide, mySide, square)
            a.widthGapM = fit.widthGapM
            a.why = fit.why
            a.slideM = 0f
            a.alongM = 0f
            // With no move, a.move stays null and a.why holds the reason from the fit.
            val stage1 = fit.move ?: continue

            // which frames carry the room that is being moved: its own stretches, plus the untapped
            // stretches that come from them
            val owned = epochsOwnedBy(a.room)
            if (owned.isEmpty()) {
                a.why = "this room shares every tracking stretch with another"
                continue
            }
            val tapped = taps.mapTo(HashSet()) { it.epoch }
            val loose = (0..currentEpoch).filter { it !in tapped }
            val carried = (owned + loose.filter { comesFrom(it, owned, tapped) }).sorted()

            // first the stretches holding the room's door are swung on their own
            var roomSide: RoomAnchor.Side = mySide
            var movement: TapSketch.Frame = stage1
            val door = doorStretches(a, owned, tapped)
            if (door != null) {
                val spanning = (door + loose.filter { comesFrom(it, door, tapped) }).sorted()
                for (e in spanning) frames[e] = frames[e].then(stage1)
                // Read again after the swing above, so the second fit starts from where stage1
                // left the door.
                val doorSide = a.room.anchorSide(a.myTapId)
                val doorMove = if (doorSide == null) null else RoomAnchor.fit(hostSide, doorSide, square).move
                if (doorSide != null && doorMove != null) {
                    // the door is on a wall: the rest of the move is fitted from there
                    a.stage1 = stage1
                    a.stage1Epochs = spanning
                    // touched lists each stretch once, in the order it was first moved.
                    for (e in spanning) if (e !in touched) touched.add(e)
                    roomSide = doorSide
                    movement = doorMove
                } else {
                    // the door is NOT on a wall: undo the swing and move the whole room instead
                    for (e in spanning) frames[e] = frames[e].then(stage1.inverse())
                }
            }

            val hostSketch = a.host.outlineAsRead()
            val mySketch = a.room.outlineAsRead()
            val (afterWall, slide) = if (mySketch != null && hostSketch != null)
                RoomAnchor.sharedWall(movement, hostSide, roomSide, hostSketch.xy, mySketch.xy)
            else movement to 0f
            // only the rooms drawn before this one, on the same level, can hold the wall it is slid along
            val drawn = rooms.takeWhile { it !== a.room }
            val neighbours = drawn.filter { it.level == a.room.level }.mapNotNull { it.outlineAsRead()?.xy }
            val (wholeMove, along) = if (mySketch != null)
                RoomAnchor.alongWall(afterWall, hostSide, mySketch.xy, neighbours)
            else afterWall to 0f
            a.slideM = slide
            a.alongM = along
            for (e in carried) {
                frames[e] = frames[e].then(wholeMove)
                if (e !in touched) touched.add(e)
            }
            a.move = wholeMove
            a.movedEpochs = carried
        }
        return touched
    }

    private fun doorStretches(a: Anchored, owned: List<Int>, tapped: Set<Int>): List<Int>? {
        val opening = a.room.openings.firstOrNull { it.first.id == a.myTapId } ?: return null
        val host = a.host.taps.firstOrNull { it.id == a.hostTapId } ?: return null
        val beyondSame = host.epoch
        // the stretches rigid with the door but not with the host's tap
        val willado = owned.filter { rigidWith(it, opening.first.epoch) && !rigidWith(it, beyondSame) }
            .toMutableList()
        // they must be only part of the room and hold both ends of the opening
        if (willado.isEmpty() || willado.size == owned.size) return null
        if (!willado.contains(opening.first.epoch) || !willado.contains(opening.second.epoch)) return null
        // once some other stretch is rigid with the host, every remaining stretch that is not has to
        // come from the door's stretches and be neither placed nor registered
        for (e in owned) {
            if (e in willado || !rigidWith(e, beyondSame)) continue
            for (seed in owned) {
                if (seed in willado || rigidWith(seed, beyondSame)) continue
                // A placed or registered stretch cannot be swung with the door, so the split is
                // given up.
                if (isPlaced(seed) || isRegistered(seed)) return null
                if (comesFrom(seed, willado, tapped)) {
                    willado.add(seed)
                } else {
                    return null
                }
            }
            return willado.sorted()
        }
        // Also null when no stretch outside the door's set is rigid with the host's tap.
        return null
    }

    fun isSquared(epoch: Int): Boolean = squarings.containsKey(epoch)

    /** The CORRECTION applied to one stretch to square it with the house — 0 if it needed none. */
    fun squaringDegOf(epoch: Int): Float = squarings[epoch]?.thetaDeg ?: 0f

    /** Does this room read its walls at the axis the sketch squares itself to? */
    private fun isSquareToHouse(room: TapSketch): Boolean {
        if (!squareToHouse || houseAxisRadians.isNaN()) return false
        return HouseSquare.isSquare(HouseSquare.axisOf(room.squaringWalls()), houseAxisRadians)
    }

    /** Undoes every squaring and returns the stretches that had one. */
    private fun stripSquarings(): List<Int> {
        // Keys are copied before the map is cleared, so the caller still learns which stretches
        // changed.
        val back = squarings.keys.toList()
        for ((e, f) in squarings) frames[e] = frames[e].then(f.inverse())
        squarings.clear()
        return back
    }

    /**
     * Finds the house axis — the best evidence axis of the first room that has one — and turns
     * every stretch that is not fixed so its walls square to it. Returns the stretches whose
     * frames changed.
     */
    internal fun squarePending(): List<Int> {
        val bad = ArrayList<Int>()
        // Cleared on every call, so a pass that finds no evidence leaves no stale axis for
        // isSquareToHouse.
        houseAxisRadians = Double.NaN
        houseEpoch = -1
        if (!squareToHouse || rooms.isEmpty()) return bad
        val perRoom = rooms.map { it.squaringWalls() }
        for (walls in perRoom) {
            var best: HouseSquare.Axis? = null
            var bestEpoch = -1
            var bestLinked = false
            for (e in walls.map { it.epoch }.distinct()) {
                val axis = HouseSquare.axisOf(walls.filter { it.epoch == e }) ?: continue
                if (!axis.isEvidence) continue
                // an unlinked stretch beats a linked one; between equals the longer total wins
                val linked = e in linkParents
                // An unlinked stretch is taken over a linked best; between two of the same kind a
                // later one must be strictly longer, so equal totals keep the first found.
                if (best != null && (!bestLinked || linked) && (bestLinked != linked || !(axis.totalM > best.totalM))) continue
                best = axis
                bestLinked = linked
                bestEpoch = e
            }
            if (best != null) {
                houseAxisRadians = best.radians
                houseEpoch = bestEpoch
                // Only the first room with evidence sets the house axis; later rooms never replace
                // it, even with longer walls.
                break
            }
        }
        if (houseEpoch < 0) return bad

        for ((ri, room) in rooms.withIndex()) {
            val isOfRoom = perRoom[ri]
            val housed = ArrayList<Triple<Int, Float, TapSketch.Frame?>>()   // each stretch with its heading and the correction it got
            for (e in epochsOwnedBy(room)) {
                val theta = frames[e].theta
                val parent = linkParents[e]
                // the unlinked house stretch and any placed or registered stretch keep their frames
                if ((e == houseEpoch && parent == null) || isPlaced(e) || isRegistered(e)) {
                    // A fixed stretch is still listed so later stretches can match its heading,
                    // but they then copy its null correction and stay unturned.
                    housed.add(Triple(e, theta, null)); continue
                }

                val dominant = HouseSquare.axisOf(isOfRoom.filter { it.epoch == e })
                val move = if (parent != null) {
                    linkedMove(e, parent, dominant)
                } else if (dominant == null || !dominant.isEvidence) {
                    // without evidence of its own, a stretch takes the correction of the latest
                    // stretch that shares its heading
                    housed.asReversed().firstOrNull { (_, ref, _) ->
                        val d = ref - theta
                        // atan2 of sin and cos wraps the difference into -π..π, so headings of
                        // 3.14 and -3.14 rad count as 0.003 apart, not 6.28.
                        abs(atan2(sin(d), cos(d))) < SAME_FRAME_RAD
                    }?.third
                } else {
                    HouseSquare.turnFor(dominant, houseAxisRadians)?.let { turnAbout(room, e, it.toFloat()) }
                }
                housed.add(Triple(e, theta, move))
                // With no correction the stretch gets no squarings entry, so isSquared stays false
                // for it.
                if (move == null) continue
                frames[e] = frames[e].then(move)
                // Recorded so stripSquarings can undo exactly this correction.
                squarings[e] = move
                if (e !in bad) bad.add(e)
            }
        }

        return bad
    }

}
