package com.solnovo.arcapture

import java.util.Locale
import java.util.TreeMap
import kotlin.math.abs
import kotlin.math.hypot

/**
 * A capture of one or more [TapSketch] rooms across levels, all sharing one
 * [FrameSet].
 */
class TapCapture {

    val frames = FrameSet()

    private val rooms = ArrayList<TapSketch>()

    /** User-given level names; a missing or blank one reads as the default. */
    private val levelNames = HashMap<Int, String>()

    /** The level in use from each epoch on (see [levelOfEpoch]). */
    private val epochLevels = TreeMap<Int, Int>()

    /**
     * Properties initialise in declaration order, so [exterior] and [job] do not exist yet here.
     * Nothing called from this block may touch them.
     */
    init {
        rooms += withCeilingCarry(TapSketch(frames))
        moveTo(0)
    }

    /**
     * Give a room the ceiling carried from its level's main room; none when
     * it is the main room itself.
     */
    private fun withCeilingCarry(room: TapSketch): TapSketch = room.apply {
        // The lambda reads [level] each time it runs, so a room that changes level picks up its
        // new level's main room.
        ceilingCarry = {
            val src = mainCeiling(level)
            if (src == null || rooms[src.first] === this)
                null
            else TapSketch.CarriedCeiling(nameOf(src.first), src.second.lowM)
        }
    }

    /**
     * The `(room index, ceiling fit)` of the first room on [level] whose
     * ceiling is measured and FLAT, or null while there is none.
     */
    fun mainCeiling(level: Int = currentLevel): Pair<Int, CeilingFit.Ceiling>? =
        rooms.withIndex().firstNotNullOfOrNull { (i, r) ->
            if (r.level != level) null
            else r.ownCeiling().let { c ->
                if (!c.measured || c.shape != CeilingFit.Shape.FLAT) null
                else i to c
            }
        }

    /** The current room's level. */
    val currentLevel: Int get() = current.level

    // ---- Registration ----

    var registerToPolygon: Boolean
        get() = frames.registerToPolygon
        set(value) { frames.registerToPolygon = value }

    /** The frames' current epoch. */
    val currentEpoch: Int get() = frames.currentEpoch
    /** Adopt [epoch] as the frames' current epoch. */
    fun setEpoch(epoch: Int) = frames.setEpoch(epoch)
    /** Begin a reseat at [epoch], optionally from [seed] (see [FrameSet]). */
    fun beginReseatEpoch(epoch: Int, seed: TapSketch.Frame? = null) =
        frames.beginReseatEpoch(epoch, seed)

    /** Arm a lone teleport re-seat for [epoch] (see [FrameSet.beginLoneBreak]). */
    fun beginLoneBreak(epoch: Int): Boolean = frames.beginLoneBreak(epoch)

    /** The value a room added later starts with. */
    private var guardSmoothedJambsDefault = true

    /** True only while every room has it on; setting it sets every room. */
    var guardSmoothedJambs: Boolean
        get() = rooms.all { it.guardSmoothedJambs }
        set(value) {
            // The getter is true only when all rooms agree. Setting it also sets the default that
            // later rooms start with.
            rooms.forEach { it.guardSmoothedJambs = value }
            guardSmoothedJambsDefault = value
        }

    /** Forwarded to the frames, which then register what is pending. */
    var placeOrphans: Boolean
        get() = frames.placeOrphans
        set(value) { frames.placeOrphans = value; frames.registerPending() }

    /** Forwarded to the frames, which then register what is pending. */
    var squareToHouse: Boolean
        get() = frames.squareToHouse
        set(value) { frames.squareToHouse = value; frames.registerPending() }

    /**
     * Squaring, applied to every room. Held here beside [rooms] so a room
     * added later starts with it.
     */
    var squareUp: Boolean = true
        set(value) {
            field = value
            rooms.forEach { it.squareUp = value }
        }

    val levels: List<Int> get() = rooms.map { it.level }.distinct().sorted()

    fun roomsOn(level: Int) = rooms.indices.filter { rooms[it].level == level }

    /** Whether room [index] is the first room on its level. */
    fun isFirstOnLevel(index: Int): Boolean {
        val l = rooms.getOrNull(index)?.level ?: return false
        return rooms.indexOfFirst { it.level == l } == index
    }

    fun levelName(level: Int): String =
        levelNames[level]?.takeIf { it.isNotBlank() } ?: defaultLevelName(level)

    /** True once [level] carries a name the user gave, not the default. */
    fun isLevelNamed(level: Int): Boolean = !levelNames[level].isNullOrBlank()

    /** Blank reverts to the default name. */
    fun nameLevel(level: Int, name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) levelNames.remove(level) else levelNames[level] = trimmed
    }

    /** The level in use at [epoch], else the first room's level. */
    fun levelOfEpoch(epoch: Int): Int =
        epochLevels.floorEntry(epoch)?.value ?: rooms[0].level

    /**
     * Start a new level above or below the existing ones and name it [name];
     * [thisName], if given, names the current level. An empty last room moves
     * to the new level; otherwise a new room is begun there. Refused while a
     * tap is pending or while the current room is open.
     */
    fun addLevel(above: Boolean, name: String, thisName: String? = null): String {
        val cur = current
        if (cur.hasPending) return "Finish ${pendingWhat(cur)} first \u2013 or Undo it."
        // Only an empty room that is also the last room is moved to the new level. Any other
        // current room must be closed, and a new room is begun instead.
        val freshEmpty = cur.isEmpty && currentIndex == rooms.lastIndex
        if (!freshEmpty && cur.outline() == null) {
            var why = cur.outlineError()
            // Errors about too few corners are replaced by the shorter line below. Other errors
            // get their first letter lowercased so they read on after the dash.
            if (why != null && !why.startsWith("Tap at least 3 corners")) {
                // Locale.US keeps the lowercasing independent of the device's locale.
                if (why.isNotEmpty()) why = why[0].lowercase(Locale.US) + why.substring(1)
                return "Close this room first \u2013 $why"
            }
            return "Close this room first \u2013 it needs 3 corners"
        }
        if (thisName != null) nameLevel(cur.level, thisName)
        // [rooms] always holds at least one room, so [levels] is never empty. The new level sits
        // one beyond the highest or lowest.
        val newLevel = if (above) levels.last() + 1 else levels.first() - 1
        nameLevel(newLevel, name)
        if (!freshEmpty) {
            addRoom(newLevel, "${levelName(newLevel)} begun")
        } else {
            // The empty room itself moves to the new level.
            breakEpochForRoom("${levelName(newLevel)} begun")
            cur.level = newLevel
            // This comes after breakEpochForRoom, so it is the new epoch that maps to the new
            // level.
            epochLevels[frames.currentEpoch] = newLevel
        }
        return "${levelName(newLevel)} started \u2013 tap its first room's first corner."
    }

    /** Move to the last room on [level]. */
    fun goToLevel(level: Int): String {
        if (level == currentLevel) return "${levelName(level)} \u2013 tapping here already."
        val target = roomsOn(level).lastOrNull() ?: return "There is no ${levelName(level)}."
        val refusal = selectRoom(target)
        // selectRoom returns a message whether it moved or refused. Only the index shows which
        // happened.
        if (currentIndex != target) return refusal // current room refused the hop
        return "Back on ${levelName(level)}, in $currentName."
    }

    // ---- Rooms ----

    val roomCount: Int get() = rooms.size
    val roomList: List<TapSketch> get() = rooms
    fun room(index: Int): TapSketch = rooms[index]

    // One routine for every move of the current room, so the frames and the
    // epoch's level follow it.
    var currentIndex = 0
        private set

    private fun moveTo(i: Int) {
        currentIndex = i
        frames.currentRoom = rooms[i]
        // Every move records the level for the current epoch. Callers that change rooms break the
        // epoch first, so the earlier epoch keeps its old level.
        epochLevels[frames.currentEpoch] = rooms[i].level
    }
    val current: TapSketch get() = rooms[currentIndex]

    /** Make room [index] current, breaking the epoch; refused while a tap is pending. */
    fun selectRoom(index: Int): String {
        if (index !in rooms.indices) return "There is no ${nameOf(index)}."
        if (index == currentIndex) return "$currentName \u2013 tapping here already."
        val cur = current
        if (cur.hasPending) return "Finish ${pendingWhat(cur)} first \u2013 or Undo it."
        // The epoch is broken before the move; moveTo then tags the new epoch with the new room's
        // level.
        breakEpochForRoom("back in ${nameOf(index)}")
        moveTo(index)
        return "Back in $currentName \u2013 tap, Undo and the tape act on it."
    }

    fun closeLap() = current.closeLap()

    /** Go back to the room before the current one. */
    fun previousRoom(): String {
        if (currentIndex == 0) return "This is Room 1 \u2013 there is no room before it."
        return selectRoom(currentIndex - 1)
    }

    // ---- Anchored placement ----
    //
    // A room may be laid against a door of another room on its level.

    /** A door of room [roomIndex] a room may be laid against; [label] is
     *  what the picker shows. */
    class DoorChoice(
        val roomIndex: Int,
        val tapId: Int,
        val label: String,
        val widthM: Float,
        /** A closet door: pairs only from the bigger room's side
         *  (see [closetPairOk]). */
        val closetDoor: Boolean = false,
    )

    /** A door of one room against a door of another. [apartM] is how far
     *  apart the two doors' sides stand; [widthsAgree] whether the two
     *  measured widths are within 0.15 m. */
    class JoinPair(
        val mine: DoorChoice,
        val theirs: DoorChoice,
        val apartM: Float,
        val widthsAgree: Boolean,
    )

    /** The doors of room [index] it may be laid against another room by. */
    fun anchorChoices(index: Int): List<DoorChoice> {
        val r = rooms.getOrNull(index) ?: return emptyList()
        return r.anchorCandidates().map { c ->
            DoorChoice(index, c.opening.first.id,
                "${c.opening.label.display} ${c.number} (${TapSketch.feetInches(c.widthM)})",
                c.widthM, c.opening.label == TapSketch.Label.CLOSET_DOOR)
        }
    }

    /** Door pairs by which room [index] could be laid against a host room:
     *  pairs touching [prefer] first, then the nearest, a width mismatch
     *  counting as [WIDTH_MISMATCH_M] further apart. */
    fun joinPairs(index: Int, prefer: Int? = null): List<JoinPair> {
        val mine = rooms.getOrNull(index) ?: return emptyList()
        val mineChoices = anchorChoices(index)
        if (mineChoices.isEmpty()) return emptyList()
        return anchorHosts(index).flatMap { host ->
            anchorChoices(host).flatMap { their ->
                mineChoices.mapNotNull { m ->
                    if (!closetPairOk(index, m, host, their)) return@mapNotNull null
                    // A pair is skipped when either room has no anchor side for its door.
                    val a = mine.anchorSide(m.tapId)?.midpoint() ?: return@mapNotNull null
                    val b = rooms[host].anchorSide(their.tapId)?.midpoint() ?: return@mapNotNull null
                    JoinPair(m, their, hypot(a.x - b.x, a.y - b.y),
                        abs(m.widthM - their.widthM) <= 0.15f)
                }
            }
        }.sortedWith(compareBy(
            { prefer != null && it.mine.tapId != prefer && it.theirs.tapId != prefer },
            { it.apartM + if (it.widthsAgree) 0f else WIDTH_MISMATCH_M },
        ))
    }

    /** Pairs without a closet door always pass; otherwise the closet door
     *  must be on the bigger room's side, [myRoom] winning a tie. */
    private fun closetPairOk(myRoom: Int, mine: DoorChoice, theirRoom: Int,
                             their: DoorChoice): Boolean {
        if (!mine.closetDoor && !their.closetDoor) return true
        // The >= lets [myRoom] win a tie in area.
        val mineBigger = rooms[myRoom].areaM2() >= rooms[theirRoom].areaM2()
        return if (mineBigger) mine.closetDoor else their.closetDoor
    }

    /** Set one room side flush against a door of another room. */
    fun anchorRoom(index: Int, myTapId: Int, hostIndex: Int, hostTapId: Int): String {
        val r = rooms.getOrNull(index) ?: return "There is no ${nameOf(index)}."
        val host = rooms.getOrNull(hostIndex) ?: return "There is no ${nameOf(hostIndex)}."
        // A null refusal from the frames means the anchor was set.
        val refusal = frames.anchorRoom(r, host, myTapId, hostTapId)
            ?: return "${nameOf(index)} laid against ${nameOf(hostIndex)} there."
        return "Cannot lay ${nameOf(index)} against ${nameOf(hostIndex)}: $refusal."
    }

    /** Rooms that could host an anchor for [index]: other rooms on its
     *  level with a door to offer that are not laid back against it. */
    fun anchorHosts(index: Int): List<Int> {
        val level = rooms.getOrNull(index)?.level ?: return emptyList()
        return rooms.indices.filter {
            // Hosts whose chain already reaches [index] are excluded, so accepting one can never
            // close an anchor loop.
            it != index && rooms[it].level == level &&
                anchorChoices(it).isNotEmpty() && !leadsBackTo(it, index)
        }
    }

    /** Whether [fromRoom]'s anchor chain passes through [toRoom], followed
     *  for at most 32 hops. */
    private fun leadsBackTo(fromRoom: Int, toRoom: Int): Boolean {
        var cur: TapSketch? = rooms.getOrNull(fromRoom)
        var hops = 0
        // The hop cap stops the walk if anchors ever form a loop. At most 32 rooms are visited.
        while (cur != null && hops++ < 32) {
            if (cur === rooms.getOrNull(toRoom)) return true
            cur = frames.anchorOf(cur)?.host
        }
        return false
    }

    /** End room [index]'s laying against another room. */
    fun clearAnchor(index: Int): String {
        val r = rooms.getOrNull(index) ?: return "There is no ${nameOf(index)}."
        return if (frames.clearAnchor(r)) "${nameOf(index)} is no longer laid against another room."
            else "${nameOf(index)} was not laid against another room."
    }

    fun isAnchored(index: Int): Boolean =
        rooms.getOrNull(index)?.let { frames.isAnchored(it) } ?: false

    /**
     * Set one door's style and give its twins in other rooms the same door
     * as seen from their side. Returns the names of the rooms whose twin
     * changed with it.
     */
    fun setDoorStyle(index: Int, tapId: Int, style: TapSketch.DoorStyle): List<String> {
        val mine = rooms.getOrNull(index) ?: return emptyList()
        // If this door's style is not set, no twin is touched.
        if (!mine.setDoorStyle(tapId, style)) return emptyList()
        val span = mine.doorSpan(tapId) ?: return emptyList()
        return doorTwins(index, tapId).mapNotNull { (hostIdx, hostTapId) ->
            rooms[hostIdx].doorSpan(hostTapId)?.let { twinSpan ->
                val twinStyle = styleSeenFrom(style, span, twinSpan)
                // Only twins whose style actually changed are named.
                if (rooms[hostIdx].setDoorStyle(hostTapId, twinStyle)) nameOf(hostIdx)
                else null
            }
        }
    }

    /**
     * The same door as seen from other rooms, as (room index, tap id):
     * anchored pairings first, then styled doors on the same level that face
     * it, stand within [TWIN_APART_M] of its wall and overlap at least half
     * the narrower width. De-duped.
     */
    fun doorTwins(index: Int, tapId: Int): List<Pair<Int, Int>> {
        val mine = rooms.getOrNull(index) ?: return emptyList()
        val span = mine.doorSpan(tapId) ?: return emptyList()
        val twins = LinkedHashSet<Pair<Int, Int>>()
        for (a in frames.anchors) {
            // An anchor may name this door from either end, so both the room side and the host
            // side are checked.
            if (a.room === mine && a.myTapId == tapId) twins += rooms.indexOf(a.host) to a.hostTapId
            if (a.host === mine && a.hostTapId == tapId) twins += rooms.indexOf(a.room) to a.myTapId
        }
        // Unit direction along the door's span, so projections read in metres.
        val len = (span.bx - span.ax) / span.widthM.coerceAtLeast(1e-4f)
        val lenY = (span.by - span.ay) / span.widthM.coerceAtLeast(1e-4f)
        for (hostIdx in rooms.indices) {
            val host = rooms[hostIdx]
            if (hostIdx == index || host.level != mine.level) continue
            for (cand in host.openingsOnEdges()) {
                if (cand.style == null) continue
                val osp = host.doorSpan(cand.opening.first.id) ?: continue
                // Twins must face roughly opposite ways: the dot of the two normals has to be at
                // or below -0.87, so within about 30° of straight opposite.
                if (span.nx * osp.nx + span.ny * osp.ny > -TWIN_FACING_COS) continue
                val cx = (osp.ax + osp.bx) / 2f - span.ax
                val cy = (osp.ay + osp.by) / 2f - span.ay
                // This is how far the candidate's midpoint stands off the line of this door's
                // wall, measured along this door's normal.
                if (abs(cx * span.nx + cy * span.ny) > TWIN_APART_M) continue
                val ta = (osp.ax - span.ax) * len + (osp.ay - span.ay) * lenY
                val tb = (osp.bx - span.ax) * len + (osp.by - span.ay) * lenY
                // Both candidate ends are projected onto this door's span, then clipped to
                // 0..widthM. For example, a 0.9 m door with candidate ends at 0.1 and 1.2 overlaps
                // by min(0.9, 1.2) - max(0, 0.1) = 0.8 m.
                val overlap = minOf(span.widthM, maxOf(ta, tb)) - maxOf(0f, minOf(ta, tb))
                // The overlap must cover at least half the narrower of the two doors. Against an
                // 0.8 m candidate, that means at least 0.4 m.
                if (overlap < minOf(span.widthM, osp.widthM) * 0.5f) continue
                twins += hostIdx to cand.opening.first.id
            }
        }
        // indexOf gives -1 for an anchor room that is no longer in [rooms], so those entries are
        // dropped here. The room's own index is dropped too.
        return twins.filter { it.first >= 0 && it.first != index }
    }

    /**
     * Whether room [index]'s position rests on guesswork; never for the
     * first room on a level.
     */
    fun positionUncertain(index: Int): Boolean {
        if (rooms.getOrNull(index) == null) return false
        // The first room on a level sets that level's placement, so it is never uncertain.
        if (isFirstOnLevel(index)) return false
        return frames.positionRestsOnGuesswork(rooms[index])
    }

    private fun pendingWhat(r: TapSketch): String {
        val pl = r.pendingLabel ?: return "the tap"
        return when (pl) {
            TapSketch.Label.STAIRS -> "the stairs"
            TapSketch.Label.WALL -> "the wall"
            else -> "the ${pl.display.lowercase(Locale.US)}"
        }
    }

    // Unnamed rooms number by position on their level, so a fresh level's
    // first room reads as Room 1 rather than inheriting the global count.
    fun nameOf(index: Int): String {
        // An index outside [rooms] still yields a name, for use in refusal messages.
        val r = rooms.getOrNull(index) ?: return "Room ${index + 1}"
        val custom = r.name
        if (!custom.isNullOrBlank()) return custom
        // Only earlier rooms on the same level are counted. With room levels [0, 0, 1, 0], index 3
        // reads as Room 3 and index 2 as Room 1.
        val ordinal = (0 until index).count { rooms[it].level == r.level } + 1
        return "Room $ordinal"
    }

    /** Closed rooms with no taped wall yet. */
    fun roomsUntaped(): List<Int> =
        rooms.indices.filter { rooms[it].outline() != null && !rooms[it].hasTapedWall }

    val currentName: String get() = nameOf(currentIndex)

    val isEmpty: Boolean get() = rooms.all { it.isEmpty }

    // ---- current-room forwards ----

    val taps: List<TapSketch.Tap> get() = frames.taps
    val lastTapId: Int get() = current.lastTapId
    /**
     * The angle comes from the first room with a closed outline, and stays NaN while there is
     * none.
     */
    val theta: Float get() = rooms.firstNotNullOfOrNull { it.outline()?.theta } ?: Float.NaN
    val thetaDeg: Float
        get() {
            val t = theta; return if (t.isNaN()) 0f else Math.toDegrees(t.toDouble()).toFloat()
        }

    /** Begin a new epoch for a room change through [beginEpoch], if one is set. */
    private fun breakEpochForRoom(why: String) {
        // This does nothing while [beginEpoch] is unset. Otherwise the returned epoch is adopted,
        // noted as a room break, and carried into the exterior.
        beginEpoch?.invoke(why)?.let {
            frames.setEpoch(it)
            frames.noteBegun(it, FrameSet.Begun.ROOM)
            exterior.carryOn(it, why)
        }
    }

    /**
     * Start the next room on the current level, or go to the level's last
     * room while that one is empty or open. Refused while a tap is pending
     * or while the current room is open.
     */
    fun nextRoom(): String {
        val cur = current
        if (cur.hasPending) return "Finish ${pendingWhat(cur)} first \u2013 or Undo it."
        // The list always holds at least the current room, so last() cannot fail.
        val last = roomsOn(cur.level).last()
        if (currentIndex != last) {
            val lastRoom = rooms[last]
            when {
                lastRoom.isEmpty -> return selectRoom(last)
                lastRoom.outline() == null ->
                    return "${selectRoom(last)} Close it before adding another."
            }
        }
        if (cur.outline() == null) {
            var why = cur.outlineError()
            if (why != null && !why.startsWith("Tap at least 3 corners")) {
                if (why.isNotEmpty()) why = why[0].lowercase(Locale.US) + why.substring(1)
                return "Close this room first \u2013 $why"
            }
            return "Close this room first \u2013 it needs 3 corners"
        }
        return addRoom()
    }

    // Begin a new room on [level], breaking the epoch with [why]. Numbers
    // count from 1 on the new room's level.
    private fun addRoom(
        level: Int = currentLevel,
        why: String = "Room ${roomsOn(level).size + 1} begun",
    ): String {
        breakEpochForRoom(why)
        // The new room starts from the capture-wide settings, not from the previous room's.
        rooms += withCeilingCarry(TapSketch(frames)).apply {
            guardSmoothedJambs = guardSmoothedJambsDefault
            squareUp = this@TapCapture.squareUp
            this.level = level
        }
        moveTo(rooms.lastIndex)
        return "$currentName started \u2013 tap its first corner."
    }

    /**
     * Record a tap in the current room. A wet-area tap, unless a wet tap is
     * already pending, goes to the room on this level whose walls stand
     * nearest, which then becomes current.
     */
    fun tap(
        label: TapSketch.Label,
        rawPoint: TapSketch.Point,
        distanceM: Float,
        estimated: Boolean,
        tS: Float,
        floorZ: Float = Float.NaN,
        ceilingM: Float = Float.NaN,
        epoch: Int = frames.currentEpoch,
        tier: TapSketch.Tier = TapSketch.Tier.BASE,
        camera: TapSketch.Point? = null,
        shape: TapSketch.BlockShape = TapSketch.BlockShape.RECTANGLE,
        readKind: String? = null,
        alt: TapSketch.Point? = null,
    ): String? {
        if (label.isWet) {
            val pending = current.pendingLabel
            if (pending == null || !pending.isWet) {
                // The raw point is placed in the house frame of the tap's own epoch before walls
                // are compared.
                val posHouse = frames.frameOf(epoch).apply(rawPoint)
                wetRoomFor(posHouse)?.let { target ->
                    if (target != currentIndex && !current.hasPending) {
                        moveTo(target)
                        val confirm = current.tap(label, rawPoint, distanceM, estimated,
                            tS, floorZ, ceilingM, epoch, tier, camera,
                            shape, readKind, alt)
                        return confirm?.let { "$currentName \u2013 $it" }
                    }
                }
            }
        }
        return current.tap(label, rawPoint, distanceM, estimated,
            tS, floorZ, ceilingM, epoch, tier, camera, shape,
            readKind, alt)
    }

    /**
     * The room on the current level whose walls stand nearest [house], within
     * 0.5 m, the current room winning near-ties; null when none is that near.
     */
    private fun wetRoomFor(house: TapSketch.Point): Int? {
        var best = -1
        var dBest = Float.MAX_VALUE
        for (i in roomsOn(currentLevel)) {
            val d = rooms[i].wallDistanceM(house)
            // A rival must beat the best so far by more than 0.05 m to take over. The current room
            // takes over whenever it is within 0.05 m of the best. So with the current room at
            // 0.32 m and another at 0.30 m, the current room wins in either loop order.
            if (d < dBest - 0.05f || (i == currentIndex && d <= dBest + 0.05f)) {
                dBest = d; best = i
            }
        }
        // Nothing is chosen when no room's walls come within 0.5 m.
        return if (best >= 0 && dBest <= 0.5f) best else null
    }

    val hasMoisture: Boolean get() = rooms.any { it.hasMoisture }

    /**
     * Undo the last tap. An empty room, when it is not the only one, is left
     * instead: removed when it is the last room, and the previous room on its
     * level becomes current.
     */
    fun undo(): String? {
        val cur = current
        if (cur.isEmpty && rooms.size > 1) {
            val wasCurrent = currentIndex
            // This is read before any removal, since removing the room may drop a level.
            val hadLevels = levels.size > 1
            // Only an empty last room is removed. An empty room in the middle stays and is merely
            // left.
            if (wasCurrent == rooms.lastIndex) {
                val gone = rooms.removeAt(rooms.lastIndex)
                frames.detach(gone)
            }
            // The last earlier room on the same level, else the one before.
            var landing: Int? = null
            for (j in 0 until wasCurrent) if (rooms[j].level == cur.level) landing = j
            // When no earlier room shares the level, the room just before is used. From index 0
            // this clamps to 0.
            moveTo(maxOf(0, landing ?: (wasCurrent - 1)))
            // Name the level only when it changed.
            if (rooms[currentIndex].level != cur.level && hadLevels)
                return "Back on ${levelName(currentLevel)}, in $currentName"
            return "Back in $currentName"
        }
        return cur.undo()
    }

    fun clear() {
        // Room 0 is kept and reset, so [rooms] is never empty.
        while (rooms.size > 1) {
            val gone = rooms.removeAt(rooms.lastIndex)
            frames.detach(gone)
        }
        rooms[0].clear()
        rooms[0].level = 0
        frames.clear()
        levelNames.clear()
        epochLevels.clear()
        job.clear()
        exterior.clear()
        // This runs after frames.clear() and epochLevels.clear(), so the cleared frames' epoch is
        // recorded with level 0.
        moveTo(0)
    }

    /** The exterior capture, seeded with the frames' frame for an epoch. */
    val exterior: Exterior = Exterior().apply { seed = { frames.frameOf(it) } }

    /** The job's moisture record; cleared with the capture. */
    val job: JobMoisture = JobMoisture()

    /** Forwarded to [FrameSet.witness]. */
    fun witness(
        now: List<TapSketch.AnchorNow>,
        atNs: Long? = null,
        tracking: Boolean = true,
        cameraTracking: Boolean = tracking,
    ) = frames.witness(now, atNs, tracking, cameraTracking)

    /** Added, in metres, to a join pair's distance when its door widths disagree. */
    private val WIDTH_MISMATCH_M = 1f

    /** Corrections act on the current room. */
    fun correctWall(edge: Int, metres: Float): String? = current.correctWall(edge, metres)

    fun clearCorrection(edge: Int): String? = current.clearCorrection(edge)

    fun scaleRoomToWall(edge: Int, metres: Float): String = current.scaleRoomToWall(edge, metres)
    fun clearRoomScale(): String = current.clearRoomScale()
    fun unscaleWall(edge: Int): String = current.unscaleWall(edge)

    fun correctOpening(label: TapSketch.Label, number: Int, metres: Float): String =
        current.correctOpening(label, number, metres)
    fun clearOpeningCorrection(label: TapSketch.Label, number: Int): String =
        current.clearOpeningCorrection(label, number)
    fun correctCabinet(number: Int, metres: Float): String =
        current.correctCabinet(number, metres)
    fun clearCabinetCorrection(number: Int): String =
        current.clearCabinetCorrection(number)
    fun clearCorrections(): String = current.clearCorrections()
    val hasCorrections: Boolean get() = current.hasCorrections

    // ---- Summaries ----

    fun summary(): String {
        val base = current.summary()
        val ctx = if (levels.size > 1) "${levelName(currentLevel)} \u00B7 $currentName" else currentName
        // A lone room with an empty summary yields an empty string, with no room name.
        return if (base.isEmpty()) { if (rooms.size == 1) "" else ctx } else "$ctx \u00B7 $base"
    }

    // ---- Bundle snapshot ----
    //
    // Rooms off the given level project as a blank room's snapshot; a null
    // level takes every room. `names` stays index-parallel for every room.

    class CaptureSnapshot(
        val rooms: List<TapSketch.Snapshot>,
        val names: List<String>,
        val current: Int,
        val theta: Float,
    ) {
        val currentRoom: TapSketch.Snapshot get() = rooms[current]
        val roomCount: Int get() = rooms.size
    }

    fun captureSnapshot(level: Int? = currentLevel): CaptureSnapshot {
        val t = theta
        // The blank snapshot is built at most once, and only when some room is off the level. All
        // such rooms share it.
        val blank by lazy { TapSketch().snapshot(t) }
        return CaptureSnapshot(
            rooms = rooms.map { if (level != null && it.level != level) blank else it.snapshot(t) },
            names = rooms.indices.map(::nameOf),
            current = currentIndex,
            theta = t,
        )
    }

    // ---- Hooks ----

    var beginEpoch: ((why: String) -> Int)? = null

    companion object {
        /** How far, across its wall, another door may stand and still be
         *  the same door seen from the other room. */
        private const val TWIN_APART_M = 0.45f
        /** Facing cut, about cos 30°: twins face opposite ways. */
        private const val TWIN_FACING_COS = 0.87f

        /** Map [style] from [mine]'s side of the door to [twin]'s; type and
         *  double carry over, hinge side and swing are mapped. */
        fun styleSeenFrom(
            style: TapSketch.DoorStyle, mine: TapSketch.DoorSpan, twin: TapSketch.DoorSpan,
        ): TapSketch.DoorStyle {
            // The hinge end of [mine]'s span.
            val hingeAtA = style.hingeSecond != mine.placed.firstAtFrom
            val hingeX = if (hingeAtA) mine.ax else mine.bx
            val hingeY = if (hingeAtA) mine.ay else mine.by
            val secondIsHinge = hypot(hingeX - twin.ax, hingeY - twin.ay) <=
                hypot(hingeX - twin.bx, hingeY - twin.by)
            // This is the direction [mine]'s leaf swings. The twin opens out when that direction
            // points against the twin's normal.
            val myNx = if (style.opensOut) -mine.nx else mine.nx
            val myNy = if (style.opensOut) -mine.ny else mine.ny
            return TapSketch.DoorStyle(
                type = style.type,
                double = style.double,
                hingeSecond = secondIsHinge != twin.placed.firstAtFrom,
                opensOut = myNx * twin.nx + myNy * twin.ny < 0,
            )
        }

        fun defaultLevelName(level: Int): String = when {
            level == 0 -> "Starting level"
            level == 1 -> "Level above"
            level == -1 -> "Level below"
            level > 0 -> "$level levels above"
            else -> "${-level} levels below"
        }
    }
}
