package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * The exterior capture: the sides of a house walked round outside, each tapped at its two bottom
 * corners, with its eaves, peak, windows, doors and cladding areas; turned into a footprint and one
 * elevation per side. The exterior counterpart of [TapSketch], held by [TapCapture] beside its rooms.
 *
 * Taps keep their raw points, (x, -z, y) of the epoch they were taken in; [shiftOf] maps an epoch
 * into the model plan, from [seed] until a bottom corner tapped again re-links it.
 */
class Exterior {

    /** The frame an epoch starts from, before any re-link. */
    var seed: (Int) -> TapSketch.Frame = { TapSketch.Frame.IDENTITY }

    /** The finish JSON (see [ExteriorFinish]), or null before any. */
    var finish: String? = null

    /** True: each side gets every photo that sees it. False: only the photos taken on that side. */
    var photosOnEveryWall = true

    enum class Kind(val json: String) {
        CORNER("corner"), EAVE("eave"), PEAK("peak"), WINDOW("window"), DOOR("door"),
        MATERIAL("material"),
        /** A bottom corner tapped again after tracking was lost: it re-links its epoch. */
        LINK("link");

        fun isOpening() = this == WINDOW || this == DOOR
    }

    enum class Cladding(val json: String, val display: String) {
        STUCCO("stucco", "Stucco"), VINYL("vinyl", "Vinyl"), WOOD_SHAKE("wood_shake", "Wood shake"),
        EIFS("eifs", "EIFS"), WOOD("wood", "Wood"), FIBRE_CEMENT("fibre_cement", "Fibre cement"),
        BRICK("brick", "Brick"), STONE("stone", "Stone"), METAL("metal", "Metal"),
        PARGING("parging", "Parging"),
    }

    /**
     * One tap. [first] marks an opening's first corner, [base] a side's bottom corner; [shape] is
     * the cladding area a material point belongs to, [closes] marks the point that closes it, and
     * [snap] the id of the tap a point was laid onto. Without a [raw] hit the point is where the
     * ray from [cameraRaw] along [rayRaw] meets the floor at [floorZ] (a bottom corner) or the
     * side's wall.
     */
    class Tap(
        val id: Int,
        val kind: Kind,
        val side: Int,
        val epoch: Int,
        val first: Boolean = false,
        val base: Boolean = false,
        val shape: Int = -1,
        val closes: Boolean = false,
        val snap: Int = -1,
        val raw: TapSketch.Point?,
        val cameraRaw: TapSketch.Point,
        val rayRaw: TapSketch.Point,
        val floorZ: Float,
        val tS: Float,
    )

    /** One side of the house and its taps, in the order they were made. */
    class Side {
        internal val own = ArrayList<Tap>()
        internal var name: String? = null
        /** The cladding new areas take. */
        internal var material = Cladding.STUCCO
        /** Each area's cladding, by shape index. */
        internal val materials = ArrayList<Cladding>()

        /** Its bottom corners: left, then right. */
        val base: List<Tap> get() = own.filter { it.base }
        /** A window's or door's first corner, waiting for its second. */
        val pending: Tap? get() = own.lastOrNull { it.kind.isOpening() }?.takeIf { it.first }
        /** The cladding area still being tapped round, or -1. */
        val openShape: Int get() = own.lastOrNull { it.kind == Kind.MATERIAL }?.takeIf { !it.closes }?.shape ?: -1

        /** An area's corners in order, each laid-on point standing as the tap it was laid onto. */
        fun corners(shape: Int): List<Tap> = own.filter { it.shape == shape && !it.closes }
            .map { t -> own.firstOrNull { it.id == t.snap } ?: t }
    }

    /** Maps an epoch's raw points into the model plan. */
    class Shift(private val frame: TapSketch.Frame) {
        private val rotation = TapSketch.Frame(frame.theta, 0f, 0f)
        fun apply(p: TapSketch.Point): TapSketch.Point = frame.apply(p)
        fun turn(p: TapSketch.Point): TapSketch.Point = rotation.apply(p)
    }

    /** A side's face in plan, left to right as seen from outside; its ends are where it meets the
     *  sides beside it, where it does. */
    class Face(
        val left: TapSketch.Point,
        val right: TapSketch.Point,
        internal val leftJoined: Boolean,
        internal val rightJoined: Boolean,
        private val scale: Float,
    ) {
        internal val length = TapSketch.planDistance(left, right)
        internal val ux = (right.x - left.x) / length
        internal val uy = (right.y - left.y) / length

        /** Metres [p] stands in front of the face; negative behind it. */
        fun front(p: TapSketch.Point): Float = ((p.x - left.x) * uy - (p.y - left.y) * ux) * scale
    }

    /** The sides laid end to end in walk order. */
    class Footprint(
        val closed: Boolean,
        /** True when each next side lies round the right-hand corner. */
        val rightward: Boolean,
        val vertices: List<TapSketch.Point>,
        val corners: List<Corner>,
        val sides: List<Int>,
        internal val faces: Map<Int, Face>,
        internal val scale: Float,
    ) {
        /** Where side [from] meets side [to]; [outside] for a corner that points out of the house. */
        class Corner(val p: TapSketch.Point, val from: Int, val to: Int, val outside: Boolean)
    }

    class RoofAt(val kind: String, val alongM: Float, val upM: Float, val outM: Float)

    class Dot(val alongM: Float, val upM: Float)

    /** A cladding area: [polygon] holds along/up pairs in metres; its area counts once closed. */
    class Shape(
        val material: Cladding,
        val closed: Boolean,
        val polygon: FloatArray,
        val areaM2: Float,
        val openingsM2: Float,
        val netM2: Float,
        /** The other areas of the side that it overlaps. */
        val overlaps: List<Int>,
    )

    /** A window or door, clipped to the wall; [trimmed] when the clip cut it. */
    class Opening(
        val kind: Kind, val number: Int, val fromM: Float, val widthM: Float,
        val sillM: Float, val headM: Float, val trimmed: Boolean,
    )

    class Area(val cladding: Cladding, val grossM2: Float, val openingsM2: Float, val netM2: Float)

    /**
     * One side drawn flat: metres along from its left end and up from grade. [frame] is the grade
     * origin x, y, the unit along x, y and the unit outward normal x, y, in the model plan.
     */
    class Elevation(
        val index: Int,
        val name: String,
        val lengthM: Float,
        val leftJoined: Boolean,
        val rightJoined: Boolean,
        /** "floor" when a floor was found under the bottom corners, else "corners". */
        val gradeFrom: String,
        val gradeZ: Float,
        val bottomLeftM: Float,
        val bottomRightM: Float,
        val eaveLeftM: Float,
        val eaveRightM: Float,
        val hasEave: Boolean,
        val hasPeak: Boolean,
        val peakAlongM: Float,
        val peakM: Float,
        /** Rise per 12 of run, NaN when no eave and peak give it. */
        val pitch: Float,
        val frame: FloatArray,
        val shapes: List<Shape>,
        val roofline: List<RoofAt>,
        val openings: List<Opening>,
        val areas: List<Area>,
        val openingTrimM: Float,
        val dots: List<Dot>,
        val pending: Dot?,
    )

    private val sides = arrayListOf(Side())
    private val linkTaps = ArrayList<Tap>()
    private var nextId = 0

    var currentIndex = 0
        private set
    val current: Side get() = sides[currentIndex]
    fun side(i: Int): Side = sides[i]
    val sideIndices: List<Int> get() = sides.indices.toList()

    /** Every tap, the re-links included, in the order they were made. */
    val taps: List<Tap> get() = (sides.flatMap { it.own } + linkTaps).sortedBy { it.id }

    var tapedSide = -1
        private set
    var tapedM = 0f
        private set

    /** Metres per model unit: what the taped side makes of its length, else 1. */
    val scale: Float get() = footprint().scale

    fun nameOf(i: Int): String = sides.getOrNull(i)?.name ?: "Side ${i + 1}"

    // ---- epochs and re-links ----

    /** Re-linked epochs' frames, in place of the seed. */
    private val links = HashMap<Int, TapSketch.Frame>()
    /** Epochs begun after corners were down, not yet tied back to them. */
    private val unlinked = HashSet<Int>()
    /** The corner asked for again, while the ask stands. */
    private var askFor: Tap? = null
    private val notes = ArrayList<String>()
    val linkNotes: List<String> get() = notes

    fun shiftOf(epoch: Int): Shift = Shift(links[epoch] ?: seed(epoch))

    /** A new epoch began: once any bottom corner is down, ask for the last one again. */
    fun carryOn(epoch: Int, why: String) {
        val last = sides.flatMap { it.base }.maxByOrNull { it.id } ?: return
        unlinked += epoch
        askFor = last
        notes += "epoch $epoch ($why): asked for ${cornerName(last)} again"
    }

    val relinkPending: Boolean get() = askFor != null

    fun askLine(): String = askFor?.let { "Tap ${cornerName(it)} again" } ?: "Tap a bottom corner again"

    /** Photos of [epoch] can't go on the walls until a corner ties it back. */
    fun photoNeedsLink(epoch: Int): Boolean = epoch in unlinked

    /** Leaves the ask: the walk carries on where the phone puts it. */
    fun skipLink(): String {
        val t = askFor ?: return "Nothing to re-link."
        askFor = null
        notes += "re-link of ${cornerName(t)} skipped"
        return "Carrying on – photos from here go on the walls once a corner is tapped again."
    }

    private fun cornerName(t: Tap): String =
        "the bottom-${if (sides[t.side].base.firstOrNull() === t) "left" else "right"} corner of ${nameOf(t.side)}"

    /** Ties [epoch] back: its raw hit is the asked corner, else the nearest one tapped before. */
    private fun link(raw: TapSketch.Point?, epoch: Int, tap: (Tap) -> Tap): String {
        if (raw == null) return "Nothing measured there – aim at the corner and tap again."
        if (epoch !in unlinked) return "Nothing to re-link – tap on."
        val guess = seed(epoch).apply(raw)
        val target = askFor ?: sides.flatMap { it.base }.filter { it.epoch != epoch }
            .minByOrNull { t -> pointOf(t, null)?.let { TapSketch.planDistance(it, guess) } ?: Float.MAX_VALUE }
            ?: return "No bottom corner to tie back to."
        val p = pointOf(target, null) ?: return "No bottom corner to tie back to."
        val theta = seed(epoch).theta
        val turned = TapSketch.Frame(theta, 0f, 0f).apply(raw)
        links[epoch] = TapSketch.Frame(theta, p.x - turned.x, p.y - turned.y)
        unlinked -= epoch
        askFor = null
        linkTaps += tap(target)
        nextId++
        notes += "epoch $epoch linked at ${cornerName(target)}, %.2f m from where the phone put it"
            .format(java.util.Locale.US, TapSketch.planDistance(guess, p))
        return "Back on the walls – that was ${cornerName(target)}."
    }

    // ---- taps ----

    /**
     * Places a tap of [kind] on the current side (a re-link while one is asked for, or for
     * [Kind.LINK]); returns the line to show. A side takes its two bottom corners first, then
     * eaves, peaks, windows and doors (two opposite corners each) and cladding points, tapped
     * round an area back to its first corner.
     */
    fun tap(
        kind: Kind, raw: TapSketch.Point?, cameraRaw: TapSketch.Point, rayRaw: TapSketch.Point,
        floorZ: Float, tS: Float, epoch: Int,
    ): String {
        fun make(k: Kind, side: Int, first: Boolean = false, shape: Int = -1, closes: Boolean = false, snap: Int = -1) =
            Tap(nextId, k, side, epoch, first, k == Kind.CORNER, shape, closes, snap, raw, cameraRaw, rayRaw, floorZ, tS)
        if (kind == Kind.LINK || relinkPending) return link(raw, epoch) { make(Kind.LINK, it.side, snap = it.id) }
        val s = current
        val name = nameOf(currentIndex)
        s.pending?.let { if (it.kind != kind) return "Finish the ${it.kind.json} first – or Undo it." }
        if (kind == Kind.CORNER) {
            if (s.base.size >= 2) return "$name has both bottom corners – press Next side."
        }
        val face = if (kind == Kind.CORNER) null else faceOf(currentIndex) ?: return "Tap $name's two bottom corners first."
        var t = make(kind, currentIndex, first = kind.isOpening() && s.pending == null)
        val p = pointOf(t, face) ?: return "Nothing measured there – aim at it and tap again."
        if (kind == Kind.MATERIAL) {
            val open = s.openShape
            val shape = if (open >= 0) open else s.materials.size
            val corners = if (open >= 0) s.corners(open) else emptyList()
            fun gap(o: Tap) = pointOf(o, face)?.let { hypot(hypot(it.x - p.x, it.y - p.y), it.z - p.z) } ?: Float.MAX_VALUE
            val closes = corners.size >= 3 && gap(corners[0]) <= SNAP_M
            val onto = if (closes) corners[0]
                else s.own.filter { it.snap < 0 && it.shape != shape }.minByOrNull(::gap)?.takeIf { gap(it) <= SNAP_M }
            if (open < 0) s.materials += s.material
            t = make(kind, currentIndex, shape = shape, closes = closes, snap = onto?.id ?: -1)
        }
        nextId++
        s.own += t
        return line(t)
    }

    /** What a tap just made, in words. */
    private fun line(t: Tap): String {
        val name = nameOf(t.side)
        val s = sides[t.side]
        val e = elevation(t.side)
        return when (t.kind) {
            Kind.CORNER -> if (e == null) "$name: bottom-left corner. Now the bottom-right."
                else "$name: ${TapSketch.feetInches(e.lengthM)} – Next side when it is done."
            Kind.EAVE -> "Eave: ${TapSketch.feetInches(e?.dots?.last()?.upM ?: 0f)} up"
            Kind.PEAK -> "Peak: ${TapSketch.feetInches(e?.peakM ?: 0f)} up" +
                if (e == null || e.pitch.isNaN()) "" else " · ${pitchText(e.pitch)}"
            Kind.WINDOW, Kind.DOOR -> if (t.first) {
                if (t.kind == Kind.DOOR) "Door: now the opposite top corner." else "Window: now its opposite corner."
            } else e?.openings?.lastOrNull { it.kind == t.kind }?.let {
                "${t.kind.json.replaceFirstChar { c -> c.uppercase() }} ${it.number}: " +
                    "${TapSketch.feetInches(it.widthM)} × ${TapSketch.feetInches(it.headM - it.sillM)}"
            } ?: name
            Kind.MATERIAL -> {
                val m = s.materials[t.shape].display
                if (t.closes) "$m closed: " + String.format("%.0f", (e?.shapes?.get(t.shape)?.netM2 ?: 0f) * 10.7639f) + " SF"
                else "$m: corner ${s.corners(t.shape).size} – back to the first corner to close it."
            }
            Kind.LINK -> name
        }
    }

    /** Takes back the current side's last tap; from an empty last side, goes back a side. */
    fun undo(): String {
        val s = current
        val last = s.own.lastOrNull()
        if (last == null) {
            if (currentIndex == 0 || currentIndex != sides.lastIndex) return "Nothing to undo on ${nameOf(currentIndex)}."
            sides.removeAt(currentIndex)
            currentIndex--
            return "Back on ${nameOf(currentIndex)}."
        }
        s.own.remove(last)
        // Areas are tapped one after another, so a shape left with no point is the last one.
        if (last.shape >= 0 && s.own.none { it.shape == last.shape }) s.materials.removeAt(last.shape)
        return "Took back the ${last.kind.json} on ${nameOf(currentIndex)}."
    }

    /** Starts the next side, or goes to the last one while it is still short of its corners. */
    fun nextSide(): String {
        val s = current
        s.pending?.let { return "Finish the ${it.kind.json} first – or Undo it." }
        if (s.base.size < 2) return "Tap ${nameOf(currentIndex)}'s two bottom corners first."
        if (sides.last().base.size >= 2) sides += Side()
        currentIndex = sides.lastIndex
        return "${nameOf(currentIndex)}: tap its bottom-left corner."
    }

    fun selectSide(i: Int): String {
        if (i !in sides.indices) return "There is no ${nameOf(i)}."
        current.pending?.let { return "Finish the ${it.kind.json} first – or Undo it." }
        currentIndex = i
        return "On ${nameOf(i)}."
    }

    /** The cladding for the area being tapped round, and for the areas after it. */
    fun setCladding(c: Cladding): String {
        val s = current
        s.material = c
        if (s.openShape >= 0) s.materials[s.openShape] = c
        return "${nameOf(currentIndex)}: ${c.display} – tap round it, back to the first corner."
    }

    /** Names side [i]; a blank name gives it back its number. */
    fun rename(i: Int, name: String?): String {
        val s = sides.getOrNull(i) ?: return "There is no ${nameOf(i)}."
        s.name = name?.trim()?.takeIf { it.isNotEmpty() }
        return "Named ${nameOf(i)}."
    }

    /** Scales every side to side [i] taped at [metres]; null drops the tape. */
    fun tapeSide(i: Int, metres: Float?): String {
        if (metres == null) {
            tapedSide = -1
            tapedM = 0f
            return "Tape cleared – sizes are the phone's own."
        }
        if (faceOf(i) == null) return "Tap ${nameOf(i)}'s two bottom corners first."
        if (!(metres > 0f)) return "A side can't be that long."
        tapedSide = i
        tapedM = metres
        return "${nameOf(i)} taped at ${TapSketch.feetInches(metres)} – every side is scaled to it."
    }

    fun clear() {
        sides.clear()
        sides += Side()
        currentIndex = 0
        linkTaps.clear()
        nextId = 0
        links.clear()
        unlinked.clear()
        askFor = null
        notes.clear()
        tapedSide = -1
        tapedM = 0f
        finish = null
    }

    // ---- geometry ----

    fun pointOf(t: Tap): TapSketch.Point? = pointOf(t, if (t.base) null else faceOf(t.side))

    /** The tap's point in the model plan: its raw hit shifted, else its ray met with the floor (a
     *  bottom corner) or with [face]'s wall. */
    private fun pointOf(t: Tap, face: Face?): TapSketch.Point? {
        val shift = shiftOf(t.epoch)
        t.raw?.let { return shift.apply(it) }
        val c = shift.apply(t.cameraRaw)
        val d = shift.turn(t.rayRaw)
        val k = if (t.base) {
            if (t.floorZ.isNaN() || abs(d.z) < 1e-6f) return null
            (t.floorZ - c.z) / d.z
        } else {
            if (face == null) return null
            val along = d.y * face.ux - d.x * face.uy
            if (abs(along) < 1e-6f) return null
            ((face.left.y - c.y) * face.ux - (face.left.x - c.x) * face.uy) / along
        }
        return if (k > 0f) TapSketch.Point(c.x + d.x * k, c.y + d.y * k, c.z + d.z * k) else null
    }

    fun faceOf(side: Int): Face? = footprint().faces[side]

    /** Side [index] drawn flat, or null while it lacks its two bottom corners. */
    fun elevation(index: Int, fp: Footprint = footprint()): Elevation? {
        val face = fp.faces[index] ?: return null
        val side = sides[index]
        val m = fp.scale
        val bottom = side.base.map { pointOf(it, null) ?: return null }
        val floors = side.base.map { it.floorZ }.filter { !it.isNaN() }
        val gradeZ = floors.minOrNull() ?: minOf(bottom[0].z, bottom[1].z)
        val lengthM = face.length * m
        fun along(p: TapSketch.Point) = ((p.x - face.left.x) * face.ux + (p.y - face.left.y) * face.uy) * m
        fun up(p: TapSketch.Point) = (p.z - gradeZ) * m
        val at = side.own.associateWith { pointOf(it, face) }

        // The roof: each eave at the end it is nearer, the highest peak, a pitch from each half.
        val roof = side.own.filter { it.kind == Kind.EAVE || it.kind == Kind.PEAK }.mapNotNull { t ->
            at[t]?.let { RoofAt(t.kind.json, along(it), up(it), face.front(it)) }
        }.sortedWith(RoofAtComparator())
        val eaves = roof.filter { it.kind == Kind.EAVE.json }
        val eaveLeft = eaves.firstOrNull()?.takeIf { it.alongM < lengthM / 2 }
        val eaveRight = eaves.lastOrNull()?.takeIf { it.alongM >= lengthM / 2 }
        val peak = roof.filter { it.kind == Kind.PEAK.json }.maxByOrNull { it.upM }
        fun half(eave: RoofAt?): RoofPitchHalf {
            val run = if (peak == null || eave == null) 0f else abs(peak.alongM - eave.alongM)
            return if (peak == null || eave == null || run < 0.05f) RoofPitchHalf(Float.NaN, false)
                else RoofPitchHalf(12f * (peak.upM - eave.upM) / run, true)
        }
        val halves = listOf(half(eaveLeft), half(eaveRight)).filter { it.read }

        // Windows and doors: each first corner with the second that follows it, numbered per kind.
        val openings = ArrayList<Opening>()
        var firstAt: TapSketch.Point? = null
        for (t in side.own) {
            if (!t.kind.isOpening()) continue
            val p = at[t] ?: continue
            val a = firstAt
            if (t.first || a == null) { firstAt = p; continue }
            firstAt = null
            val from = minOf(along(a), along(p)); val to = maxOf(along(a), along(p))
            val f = from.coerceIn(0f, lengthM); val e = to.coerceIn(0f, lengthM)
            openings += Opening(t.kind, openings.count { it.kind == t.kind } + 1, f, e - f,
                minOf(up(a), up(p)), maxOf(up(a), up(p)), f != from || e != to)
        }

        // Cladding areas, each less the openings whose middle lies in it.
        val polygons = side.materials.indices.map { k ->
            side.corners(k).mapNotNull { at[it] }.flatMap { listOf(along(it), up(it)) }.toFloatArray()
        }
        val shapes = side.materials.mapIndexed { k, c ->
            val poly = polygons[k]
            val closed = side.own.any { it.shape == k && it.closes }
            val area = if (closed) abs(ClosetSpace.area2(poly)) / 2 else 0f
            val holes = if (!closed) 0f else openings.filter {
                RoomNamePlace.pointIn(poly, it.fromM + it.widthM / 2, (it.sillM + it.headM) / 2)
            }.sumOf { (it.widthM * (it.headM - it.sillM)).toDouble() }.toFloat()
            val overlaps = polygons.indices.filter { j -> j != k && overlap(poly, polygons[j]) }
            Shape(c, closed, poly, area, holes, maxOf(0f, area - holes), overlaps)
        }
        val areas = shapes.filter { it.closed }.groupBy { it.material }.map { (c, list) ->
            Area(c, list.sumOf { it.areaM2.toDouble() }.toFloat(), list.sumOf { it.openingsM2.toDouble() }.toFloat(),
                list.sumOf { it.netM2.toDouble() }.toFloat())
        }
        // Trim runs round each window, and up the jambs and over the head of each door.
        val trim = openings.sumOf {
            (if (it.kind == Kind.DOOR) it.widthM + 2 * (it.headM - it.sillM) else 2 * (it.widthM + it.headM - it.sillM)).toDouble()
        }.toFloat()
        return Elevation(
            index = index, name = nameOf(index), lengthM = lengthM,
            leftJoined = face.leftJoined, rightJoined = face.rightJoined,
            gradeFrom = if (floors.isEmpty()) "corners" else "floor", gradeZ = gradeZ,
            bottomLeftM = up(bottom[0]), bottomRightM = up(bottom[1]),
            eaveLeftM = eaveLeft?.upM ?: Float.NaN, eaveRightM = eaveRight?.upM ?: Float.NaN,
            hasEave = eaves.isNotEmpty(), hasPeak = peak != null,
            peakAlongM = peak?.alongM ?: Float.NaN, peakM = peak?.upM ?: Float.NaN,
            pitch = if (halves.isEmpty()) Float.NaN else halves.map { it.pitch }.average().toFloat(),
            frame = floatArrayOf(face.left.x, face.left.y, face.ux, face.uy, face.uy, -face.ux),
            shapes = shapes, roofline = roof, openings = openings, areas = areas, openingTrimM = trim,
            dots = side.own.mapNotNull { t -> at[t]?.let { Dot(along(it), up(it)) } },
            pending = side.pending?.let { at[it] }?.let { Dot(along(it), up(it)) },
        )
    }

    /**
     * Each side with both bottom corners, in walk order, turned square to the house axis the sides
     * vote for ([HouseSquare]) when it is near it; neighbours whose facing ends lie within [JOIN_M]
     * meet at one corner, where their lines cross.
     */
    fun footprint(): Footprint {
        val tapped = sides.indices.mapNotNull { i ->
            val b = sides[i].base
            if (b.size < 2) return@mapNotNull null
            val l = pointOf(b[0], null) ?: return@mapNotNull null
            val r = pointOf(b[1], null) ?: return@mapNotNull null
            if (TapSketch.planDistance(l, r) < MIN_SIDE_M) null else Line(i, l, r, b[0].epoch)
        }
        val segments = tapped.map { HouseSquare.Segment(it.epoch, it.l.x, it.l.y, it.r.x, it.r.y) }
        val axis = HouseSquare.axisOf(segments)?.takeIf { it.isEvidence }
        // The tapped ends, laid on each side's squared line through their middle.
        val lines = tapped.mapIndexed { k, t ->
            val turn = axis?.let { a -> HouseSquare.axisOf(listOf(segments[k]))?.let { HouseSquare.turnFor(it, a.radians) } } ?: 0.0
            val h = atan2((t.r.y - t.l.y).toDouble(), (t.r.x - t.l.x).toDouble()) + turn
            val ux = cos(h).toFloat(); val uy = sin(h).toFloat()
            val mx = (t.l.x + t.r.x) / 2; val my = (t.l.y + t.r.y) / 2
            fun onLine(p: TapSketch.Point): TapSketch.Point {
                val a = (p.x - mx) * ux + (p.y - my) * uy
                return TapSketch.Point(mx + ux * a, my + uy * a, p.z)
            }
            Line(t.i, onLine(t.l), onLine(t.r), t.epoch)
        }
        val n = lines.size
        // Each next side lies round the right-hand corner when its left end is the nearer.
        var votes = 0
        for (k in 0 until n - 1) {
            val a = lines[k]; val b = lines[k + 1]
            votes += if (TapSketch.planDistance(a.r, b.l) <= TapSketch.planDistance(a.l, b.r)) 1 else -1
        }
        val rightward = votes >= 0
        val left = lines.map { it.l }.toMutableList()
        val right = lines.map { it.r }.toMutableList()
        val leftJoined = BooleanArray(n)
        val rightJoined = BooleanArray(n)
        val corners = ArrayList<Footprint.Corner>()
        fun exit(k: Int) = if (rightward) lines[k].r else lines[k].l
        fun entry(k: Int) = if (rightward) lines[k].l else lines[k].r
        fun joins(k: Int) = n >= 2 && (k < n - 1 || n >= 3) && TapSketch.planDistance(exit(k), entry((k + 1) % n)) <= JOIN_M
        val closed = n >= 3 && joins(n - 1)
        for (k in 0 until n) {
            if (!joins(k)) continue
            val j = (k + 1) % n
            val v = meet(lines[k], lines[j], exit(k), entry(j))
            if (rightward) { right[k] = v; rightJoined[k] = true; left[j] = v; leftJoined[j] = true }
            else { left[k] = v; leftJoined[k] = true; right[j] = v; rightJoined[j] = true }
            val turn = lines[k].ux * lines[j].uy - lines[k].uy * lines[j].ux
            corners += Footprint.Corner(v, lines[k].i, lines[j].i, if (rightward) turn > 0f else turn < 0f)
        }
        val vertices = ArrayList<TapSketch.Point>()
        for (k in 0 until n) {
            if (!(if (k == 0) closed else joins(k - 1))) vertices += if (rightward) left[k] else right[k]
            vertices += if (rightward) right[k] else left[k]
        }
        val faceScale = if (tapedSide >= 0) lines.indexOfFirst { it.i == tapedSide }.takeIf { it >= 0 }
            ?.let { tapedM / TapSketch.planDistance(left[it], right[it]) } ?: 1f else 1f
        // A side whose two ends met the same corner has no face.
        val faces = lines.indices.filter { TapSketch.planDistance(left[it], right[it]) >= MIN_SIDE_M }.associate { k ->
            lines[k].i to Face(left[k], right[k], leftJoined[k], rightJoined[k], faceScale)
        }
        return Footprint(closed, rightward, vertices, corners, lines.map { it.i }, faces, faceScale)
    }

    /** A side's squared line, by its two ends. */
    private class Line(val i: Int, val l: TapSketch.Point, val r: TapSketch.Point, val epoch: Int) {
        private val length = TapSketch.planDistance(l, r)
        val ux = (r.x - l.x) / length
        val uy = (r.y - l.y) / length
    }

    /** Where lines [a] and [b] cross, when they aren't near parallel and cross near their facing
     *  ends [pa] and [pb]; else halfway between those ends. */
    private fun meet(a: Line, b: Line, pa: TapSketch.Point, pb: TapSketch.Point): TapSketch.Point {
        val z = (pa.z + pb.z) / 2
        val cross = a.ux * b.uy - a.uy * b.ux
        if (abs(cross) >= PARALLEL_SIN) {
            val s = ((b.l.x - a.l.x) * b.uy - (b.l.y - a.l.y) * b.ux) / cross
            val v = TapSketch.Point(a.l.x + a.ux * s, a.l.y + a.uy * s, z)
            if (TapSketch.planDistance(v, pa) <= JOIN_M && TapSketch.planDistance(v, pb) <= JOIN_M) return v
        }
        return TapSketch.Point((pa.x + pb.x) / 2, (pa.y + pb.y) / 2, z)
    }

    /** Polygons overlap when a corner of one, drawn a hair into its own polygon so that shared
     *  corners and edges don't count, lies in the other, or when their edges cross. */
    private fun overlap(a: FloatArray, b: FloatArray): Boolean {
        if (a.size < 6 || b.size < 6) return false
        fun into(p: FloatArray, q: FloatArray): Boolean {
            val n = p.size / 2
            val cx = (0 until n).sumOf { p[2 * it].toDouble() }.toFloat() / n
            val cy = (0 until n).sumOf { p[2 * it + 1].toDouble() }.toFloat() / n
            return (0 until n).any { RoomNamePlace.pointIn(q, p[2 * it] + (cx - p[2 * it]) * 0.01f, p[2 * it + 1] + (cy - p[2 * it + 1]) * 0.01f) }
        }
        if (into(a, b) || into(b, a)) return true
        val na = a.size / 2; val nb = b.size / 2
        for (i in 0 until na) for (j in 0 until nb) {
            val i2 = (i + 1) % na; val j2 = (j + 1) % nb
            if (RoomNamePlace.segmentsCross(a[2 * i], a[2 * i + 1], a[2 * i2], a[2 * i2 + 1],
                    b[2 * j], b[2 * j + 1], b[2 * j2], b[2 * j2 + 1])) return true
        }
        return false
    }

    companion object {
        /** Facing ends of two sides this near (model metres) meet at one corner. */
        const val JOIN_M = 1.0f
        /** A cladding point this near another tap of its side is laid onto it. */
        const val SNAP_M = 0.25f
        /** Two bottom corners nearer than this make no side. */
        const val MIN_SIDE_M = 0.05f
        /** Sides nearer parallel than this (the sine of about 20°) meet halfway between their ends. */
        const val PARALLEL_SIN = 0.34f

        /** Rise over 12, to the nearest half: "6/12", "6.5/12". */
        fun pitchText(pitch: Float): String {
            val halves = Math.round(pitch * 2)
            return (if (halves % 2 == 0) "${halves / 2}" else "${halves / 2f}") + "/12"
        }
    }
}
