package com.solnovo.arcapture

import java.util.Locale
import kotlin.math.atan2

/**
 * Writes tapped rooms as JSON: a single [TapSketch] as an `arcapture-room/1`
 * file, a multi-room [TapCapture] as an `arcapture-capture/1` file. Both carry
 * the walk plan, the epochs, the corner records and the raw taps.
 */
object TapSketchJson {

    const val CAPTURE_FORMAT = "arcapture-capture/1"
    const val FORMAT = "arcapture-room/1"

    /**
     * One room as an `arcapture-room/1` file. Null while the room has no
     * outline or no dimensions yet.
     */
    fun build(
        sketch: TapSketch,
        shots: List<WalkPlan.Shot> = emptyList(),
        levelName: String? = null,
        job: JobMoisture? = null,
    ): String? {
        // Both checks must pass, so a room with only an outline writes nothing.
        val og = sketch.outline() ?: return null
        val dims = sketch.dims() ?: return null
        val sb = StringBuilder()
        sb.append("{\n  \"format\": \"$FORMAT\",\n  \"source\": \"taps\",\n")
        // A blank name is left out rather than written empty.
        sketch.name?.takeIf { it.isNotBlank() }?.let {
            sb.append("  \"name\": \"${escape(it)}\",\n")
        }
        if (levelName != null) {
            sb.append("  \"level_name\": \"${escape(levelName)}\",\n")
        }
        if (job != null && (sketch.hasMoisture || job.isSet)) {
            moistureJob(sb, job)
        }
        roomBody(sb, sketch, og, dims, "  ")
        // The floor height comes from this room's taps alone.
        val floor = WalkPlan.floorOf(sketch.taps)
        walk(sb, WalkPlan.place(
            shots, sketch.frames::photoFrameOf,
            og::toU, og::toV, floor,
            spotFramesOf(sketch.frames, floor),
        ), "  ", lensOf(shots))
        epochs(sb, sketch.frames, "  ")
        refinds(sb, listOf(sketch), false)
        remeasures(sb, listOf(sketch), false)
        relinks(sb, listOf(sketch), false)
        taps(sb, listOf(sketch), false)
        // This closes the object right after taps, which is written with no trailing comma.
        return sb.append("}\n").toString()
    }

    /**
     * The placed rooms of a capture, one `rooms` entry each, with a shared
     * `walk` and the capture-wide epochs and records. Null when no room has
     * an outline and dimensions.
     *
     * A capture (or a scoped level) with a single room is written as that
     * room's plain `arcapture-room/1` file.
     *
     * [level] scopes the file to one floor of the building. A single-floor
     * building is the whole walk, level or not.
     */
    fun build(
        capture: TapCapture,
        shots: List<WalkPlan.Shot> = emptyList(),
        level: Int? = null,
    ): String? {
        val multiLevel = capture.levels.size > 1
        val rooms = capture.roomList.filter {
            (level == null || it.level == level) &&
                it.outline() != null && it.dims() != null
        }
        if (rooms.isEmpty()) return null
        // A file scoped to one level of a multi-level capture takes only the
        // shots taken on that level.
        val floorShots = if (level != null && multiLevel)
            // The level of each shot is taken from the epoch it was shot in.
            shots.filter { capture.levelOfEpoch(it.epoch) == level }
        else shots
        val floorName = if (level != null && multiLevel) capture.levelName(level) else null
        // A single room is written as the room file for that room.
        if (rooms.size == 1 && (level != null || !multiLevel)) {
            // The room file writes the job block under the same rule as the capture file: the room
            // has moisture or the job is set.
            return build(rooms[0], floorShots, floorName, capture.job)
        }
        val note = capture.theta

        val sb = StringBuilder()
        sb.append("{\n")
        sb.append("  \"format\": \"$CAPTURE_FORMAT\",\n")
        sb.append("  \"source\": \"taps\",\n")
        sb.append("  \"frame\": {\"theta_deg\": ${num(capture.thetaDeg)}},\n")
        // A file scoped to one level of a multi-level capture names that level.
        if (floorName != null) {
            sb.append("  \"level_name\": \"${escape(floorName)}\",\n")
        }
        // The moisture job block, whenever any room has moisture or the job
        // itself is set.
        if (rooms.any { it.hasMoisture }) {
            moistureJob(sb, capture.job)
        } else if (capture.job.isSet) {
            moistureJob(sb, capture.job)
        }
        // An unscoped multi-level file lists its levels.
        if (level == null && multiLevel) {
            sb.append("  \"levels\": [")
            sb.append(capture.levels.joinToString(", ") {
                "{\"level\": $it, \"name\": \"${escape(capture.levelName(it))}\"}"
            })
            sb.append("],\n")
        }
        // The rooms: the body a room file has, plus the room's name and its
        // index in this file.
        sb.append("  \"rooms\": [\n")
        rooms.forEachIndexed { i, sketch ->
            sb.append("    {\n")
            // A blank or missing name falls back to the room's name by its index in the whole
            // capture, which can differ from the index written below.
            val roomName = sketch.name?.takeIf { it.isNotBlank() }
                ?: capture.nameOf(capture.roomList.indexOf(sketch))
            sb.append("      \"name\": \"${escape(roomName)}\",\n")
            // This is the room's position in this file, not in the capture. The "room" field on
            // the refind, remeasure, relink and tap rows uses the same index.
            sb.append("      \"index\": $i,\n")
            // Only an unscoped multi-level file says which level a room is on.
            if (level == null && multiLevel) {
                sb.append("      \"level\": ${sketch.level},\n")
            }
            val body = StringBuilder()
            val og = sketch.outline(note)!!
            // The filter above kept only rooms whose outline() and dims() are not null.
            val dims = sketch.dims()!!
            roomBody(body, sketch, og, dims, "      ", positionNotes(capture, sketch))
            // A body ends "...,\n" on every key; the room object wants the
            // last key without a comma.
            val trimmed = body.toString().let {
                // Each room body is built on its own so that its final ",\n" can be cut. A body
                // ending "...\"closed\": true,\n" becomes "...\"closed\": true", and the room's
                // "}" then follows on the next line.
                if (it.endsWith(",\n")) it.substring(0, it.length - 2) else it
            }
            sb.append(trimmed).append("\n")
            sb.append("    }").append(if (i < rooms.size - 1) "," else "").append("\n")
        }
        sb.append("  ],\n")

        // The walk, laid out in the first room's frame.
        val og = rooms[0].outline(note)!!
        // A scoped file takes the floor height from its own rooms' taps.
        val floorTaps = if (level == null) capture.taps
            else rooms.flatMap { it.taps }
        // A scoped file takes its floor height only from its own rooms' taps; an unscoped file
        // uses every tap in the capture.
        val floor = WalkPlan.floorOf(floorTaps)
        // The walk is placed in the first room's outline frame, so its u/v share the axes of that
        // room.
        walk(sb, WalkPlan.place(
            floorShots, capture.frames::photoFrameOf,
            og::toU, og::toV, floor,
            spotFramesOf(capture.frames, floor),
        ), "  ", lensOf(floorShots))
        epochs(sb, capture.frames, "  ")
        // The corner records and taps of the rooms in this file, each row
        // carrying its room's index here.
        refinds(sb, rooms, true)
        remeasures(sb, rooms, true)
        relinks(sb, rooms, true)
        taps(sb, rooms, true)

        sb.append("}\n")
        return sb.toString()
    }

    /**
     * Notes on where a room stands against the others: laid against a host
     * room at a shared door (and whether that fit holds), or placed by the
     * phone's guess after tracking broke. Empty for a room first on its level,
     * for a room not in the capture, and for a position that is not in doubt.
     */
    private fun positionNotes(
        capture: TapCapture,
        room: TapSketch,
    ): List<String> {
        // The room is matched by identity, so a different room that compares equal is not taken
        // for it.
        val at = capture.roomList.indexOfFirst { it === room }
        // A room that is not in the capture, or comes first on its level, has nothing to stand
        // against and gets no notes.
        if (at < 0 || capture.isFirstOnLevel(at)) return emptyList()
        val a = capture.frames.anchorOf(room)
        val here = capture.nameOf(at)
        return if (a != null) {
            val host = capture.nameOf(capture.roomList.indexOfFirst { it === a.host })
            val why = a.why
            // A null reason means the door fit holds.
            if (why == null) listOf(
                "$here was laid against $host at the door they share.")
            else listOf(
                "$here was laid against $host at a shared door, but the " +
                    "fit does not hold ($why): where it stands is a guess.")
        } else if (capture.positionUncertain(at)) listOf(
            "Where $here stands against the other rooms is the phone's best " +
                "guess - tracking broke between them and nothing was laid " +
                "against. Its size and shape are measured; its POSITION on " +
                "the plan is not.")
        else emptyList()
    }

    /**
     * The moisture job block: the reference reading per material, the water
     * class and the dehumidifier type and size.
     */
    private fun moistureJob(sb: StringBuilder, job: JobMoisture) {
        sb.append("  \"moisture_job\": {\"reference\": {")
        sb.append(job.reference.entries.joinToString(", ") { (m, v) ->
            "\"${m.json}\": ${num(v)}"
        })
        sb.append("}, \"water_class\": ${job.waterClass}")
        sb.append(", \"dehumidifier\": {\"type\": \"${job.dehumidifierType}\"")
        sb.append(", \"size\": \"${job.dehumidifierSize}\"}},\n")
    }

    /**
     * One room's keys at [indent], every line ending ",\n", with
     * [extraNotes] ahead of the room's own notes.
     */
    private fun roomBody(
        sb: StringBuilder,
        sketch: TapSketch,
        og: TapSketch.Outline,
        dims: TapSketch.Dims,
        indent: String,
        extraNotes: List<String> = emptyList(),
    ) {
        val op = sketch.openingsOnEdges()
        val cb = sketch.cabinetsOnEdges()
        val st = sketch.stairsOnOutline()

        sb.append("${indent}\"width_m\": ${num(dims.widthM)},\n")
        sb.append("${indent}\"depth_m\": ${num(dims.depthM)},\n")
        val cf = sketch.ceiling()
        // ceiling_m is always the low height; peak and run are written only for a ceiling that is
        // not flat.
        sb.append("${indent}\"ceiling_m\": ${num(cf.lowM)},\n")
        sb.append("${indent}\"ceiling_type\": \"${cf.shape.name.lowercase(Locale.US)}\",\n")
        sb.append("${indent}\"ceiling_measured\": ${cf.measured},\n")
        if (cf.from != null)
            sb.append("${indent}\"ceiling_from\": \"${escape(cf.from)}\",\n")
        if (cf.shape != CeilingFit.Shape.FLAT) {
            sb.append("${indent}\"ceiling_peak_m\": ${num(cf.highM)},\n")
            sb.append("${indent}\"ceiling_run_m\": ${num(cf.runM)},\n")
            if (cf.hasRise) {
                // The rise's direction in the outline's u/v frame.
                val up = og.toU(cf.riseX, cf.riseY)
                // atan2(v, u) measures the rise from the u axis toward v, in degrees within (-180,
                // 180]. A rise along +v gives 90 and a rise along -u gives 180.
                val turn = Math.toDegrees(
                    atan2(og.toV(cf.riseX, cf.riseY).toDouble(), up.toDouble()))
                sb.append("${indent}\"ceiling_rise_deg\": ${num(turn.toFloat())},\n")
            }
        }
        if (cf.uneven)
            sb.append("${indent}\"ceiling_uneven\": true,\n")
        // The floor polygon's corners as u/v pairs.
        sb.append("${indent}\"outline\": [")
        var ov = 0
        // uv holds the corners flat as u0, v0, u1, v1, and so on. The loop reads pairs and stops
        // short of an odd trailing value, so 8 floats give 4 corners.
        while (ov + 1 < og.uv.size) {
            if (ov > 0) sb.append(", ")
            sb.append("[").append(num(og.uv[ov])).append(", ")
                .append(num(og.uv[ov + 1])).append("]")
            ov += 2
        }
        sb.append("],\n")
        // Whether each corner was tapped.
        sb.append("${indent}\"outline_tapped\": [")
        for (v in 0 until og.vertexCount) {
            if (v > 0) sb.append(", ")
            sb.append(if (og.uvVertexTapped(v)) "true" else "false")
        }
        sb.append("],\n")
        sb.append("${indent}\"squared\": ${og.squared},\n")
        // A squared outline also carries its raw corners, when they match
        // it corner for corner.
        val unsq = if (og.squared) sketch.outlineRaw() else null
        if (unsq != null && unsq.vertexCount == og.vertexCount) {
            val n = og.vertexCount
            sb.append("${indent}\"outline_unsquared\": [")
            for (v in 0 until n) {
                // Follow the squared outline's corner order, reversed with it.
                val sv = if (og.reversed) n - 1 - v else v
                // Raw corners are turned into room coordinates first, then projected with the same
                // toU/toV used for the squared outline, so both lists share one frame.
                val rx = og.roomX(unsq.xy[sv * 2])
                val ry = og.roomY(unsq.xy[sv * 2 + 1])
                if (v > 0) sb.append(", ")
                sb.append("[").append(num(og.toU(rx, ry))).append(", ")
                    .append(num(og.toV(rx, ry))).append("]")
            }
            sb.append("],\n")
        }
        // The opening spans on their walls: placed openings, open spans and
        // stair feet in one list.
        sb.append("${indent}\"outline_openings\": [")
        // One flag serves all three loops, so openings, open spans and stair feet are written as a
        // single comma-separated list.
        var firstSpan = true
        for (o in op) {
            // An opening with a negative edge is not on any wall of the outline and is left out.
            // Cabinets and wet runs follow the same rule below.
            if (o.edge < 0) continue
            if (!firstSpan) sb.append(", ")
            firstSpan = false
            sb.append("{\"edge\": ${o.edge}, ")
            sb.append("\"from_m\": ${num(o.fromM)}, ")
            sb.append("\"width_m\": ${num(o.widthM)}, ")
            sb.append("\"kind\": \"${o.opening.label.json}\", ")
            sb.append("\"sill_m\": ${num(o.sillM)}, ")
            sb.append("\"head_m\": ${num(o.headM)}")
            // A closet door marked as leading into a closet.
            if (o.opening.label == TapSketch.Label.CLOSET_DOOR && o.opening.first.id in sketch.closets)
                sb.append(", \"closet\": true")
            // A door's style: type, leaves, hinge side and swing.
            o.style?.let { st2 ->
                sb.append(", \"door_type\": \"${st2.type.json}\"")
                sb.append(", \"leaves\": \"${if (st2.double) "double" else "single"}\"")
                sb.append(", \"hinge\": \"${if (o.hingeAtFrom) "start" else "end"}\"")
                sb.append(", \"swing\": \"${if (st2.opensOut) "out" else "in"}\"")
            }
            sb.append("}")
        }
        // Open spans take the whole wall, from the floor to the low ceiling.
        val openTop = sketch.ceiling().lowM
        for (e in sketch.openSpans()) {
            if (!firstSpan) sb.append(", ")
            firstSpan = false
            sb.append("{\"edge\": $e, ")
            sb.append("\"from_m\": 0, ")
            sb.append("\"width_m\": ${num(og.uvWallLengthM(e))}, ")
            sb.append("\"kind\": \"opening\", ")
            sb.append("\"sill_m\": 0, ")
            sb.append("\"head_m\": ${num(openTop)}, ")
            sb.append("\"open\": true}")
        }
        // Stair feet open their walls the same way, over the foot's span.
        for (foot in sketch.stairFeetOnEdges()) {
            if (!firstSpan) sb.append(", ")
            firstSpan = false
            sb.append("{\"edge\": ${foot.edge}, ")
            sb.append("\"from_m\": ${num(foot.fromM)}, ")
            sb.append("\"width_m\": ${num(foot.widthM)}, ")
            sb.append("\"kind\": \"opening\", ")
            sb.append("\"sill_m\": 0, ")
            sb.append("\"head_m\": ${num(openTop)}, ")
            sb.append("\"stairs\": true}")
        }
        sb.append("],\n")
        // The room's notes: the extra notes, the room scale, walls shared with
        // earlier rooms, a held wall, then the openings', cabinets' and
        // stairs' own notes.
        sb.append("${indent}\"outline_notes\": [")
        val roomScale = sketch.roomScaleEdges()
        val scaleNote = if (roomScale.isNotEmpty())
            "every wall ×${String.format(Locale.US, "%.3f", og.scale)} the phone's reading"
        else null
        val roomScaleNote = when (roomScale.size) {
            0 -> null
            // Edges are 0-based in the JSON, but walls in the notes are counted from 1: edge 2
            // reads as "wall 3".
            1 -> "Scaled to wall ${roomScale[0] + 1}'s tape " +
                "(${TapSketch.feetInches(sketch.roomScaleTape(roomScale[0]))}): $scaleNote"
            else -> "Scaled to the tapes of walls " +
                "${roomScale.joinToString(", ") {
                    "${it + 1} (${TapSketch.feetInches(sketch.roomScaleTape(it))})"
                }} together: $scaleNote"
        }
        val sharedNote = run {
            val on = (0 until og.vertexCount).filter { og.uvEdgeShared(it) }.map { it + 1 }
            when (on.size) {
                0 -> null
                1 -> "Built off the rooms tapped before it: wall ${on[0]} is theirs, " +
                    "a wall's thickness off."
                else -> "Built off the rooms tapped before it: walls " +
                    "${on.dropLast(1).joinToString(", ")} and ${on.last()} are theirs, " +
                    "a wall's thickness off."
            }
        }
        // The notes keep this order: notes passed in by the caller, then scale, shared walls, held
        // wall, opening notes, opening caveats, cabinet notes and stair notes.
        val notes = extraNotes +
            listOfNotNull(roomScaleNote, sharedNote, sketch.heldWallNote(og)) +
            op.mapNotNull { it.note } +
            op.mapNotNull { it.caveat } +
            cb.mapNotNull { it.note } +
            sketch.stairNotes()
        var firstNote = true
        for (note in notes) {
            if (!firstNote) sb.append(", ")
            firstNote = false
            sb.append("\"").append(escape(note)).append("\"")
        }
        sb.append("],\n")

        // The walls are written empty; the outline keys carry the geometry.
        sb.append("${indent}\"walls\": [],\n")

        // Cabinet runs on their walls.
        sb.append("${indent}\"cabinets\": [")
        var firstCab = true
        for (c in cb) {
            if (c.edge < 0) continue
            if (!firstCab) sb.append(", ")
            firstCab = false
            sb.append("{\"edge\": ${c.edge}, ")
            sb.append("\"from_m\": ${num(c.fromM)}, ")
            sb.append("\"width_m\": ${num(c.widthM)}, ")
            sb.append("\"tier\": \"${c.tier.json}\", ")
            sb.append("\"depth_m\": ${num(c.depthM)}}")
        }
        sb.append("],\n")

        // Islands: position, size, angle, tier and shape.
        sb.append("${indent}\"islands\": [")
        var firstIs = true
        for (isl in sketch.islands(og.theta)) {
            if (!firstIs) sb.append(", ")
            firstIs = false
            sb.append("{\"number\": ${isl.number}")
            sb.append(", \"u\": ${num(isl.u)}, \"v\": ${num(isl.v)}")
            sb.append(", \"width_m\": ${num(isl.widthM)}")
            sb.append(", \"depth_m\": ${num(isl.depthM)}")
            sb.append(", \"depth_measured\": ${isl.depthMeasured}")
            sb.append(", \"angle_deg\": ${num(isl.angleDeg)}")
            // The tapped angle too, where it differs from the one used.
            if (kotlin.math.abs(isl.tappedAngleDeg - isl.angleDeg) > 0.05f)
                sb.append(", \"angle_tapped_deg\": ").append(num(isl.tappedAngleDeg))
            sb.append(", \"tier\": \"${isl.tier.json}\"")
            if (isl.shape != TapSketch.BlockShape.RECTANGLE)
                sb.append(", \"shape\": \"${isl.shape.json}\"")
            sb.append("}")
        }
        sb.append("],\n")

        // Stair flights: corners in u/v, rise (absent while unknown), run,
        // width and direction.
        sb.append("${indent}\"stairs\": [")
        for ((n, f) in st.withIndex()) {
            if (n > 0) sb.append(", ")
            sb.append("{\"corners\": [")
            for ((i, p) in f.points.withIndex()) {
                if (i > 0) sb.append(", ")
                sb.append("[").append(num(og.toU(p.x, p.y))).append(", ")
                    .append(num(og.toV(p.x, p.y))).append("]")
            }
            sb.append("], ")
            // An unknown rise leaves the key out altogether rather than writing it as null.
            if (!f.riseM.isNaN()) sb.append("\"rise_m\": ").append(num(f.riseM)).append(", ")
            sb.append("\"run_m\": ").append(num(f.runM))
            sb.append(", \"width_m\": ").append(num(f.widthM))
            sb.append(", \"direction\": \"").append(f.direction).append("\"}")
        }
        sb.append("],\n")
        // Whether each flight was snapped, in the order of "stairs".
        sb.append("${indent}\"stairs_snapped\": [${st.joinToString(", ") { "${it.snapped}" }}],\n")

        // The moisture records: wet wall runs and the floor and ceiling cells.
        if (sketch.hasMoisture) {
            sb.append("${indent}\"moisture\": {\"walls\": [")
            val wet = sketch.wetOnEdges().filter { it.edge >= 0 }
            for ((wi, wl) in wet.withIndex()) {
                if (wi > 0) sb.append(", ")
                sb.append("{\"number\": ${wl.number}, \"edge\": ${wl.edge}")
                sb.append(", \"from_m\": ${num(wl.fromM)}, \"to_m\": ${num(wl.toM)}")
                sb.append(", \"height_m\": ")
                    .append(if (wl.heightM.isNaN()) "null" else num(wl.heightM))
                if (wl.line.heightTypedM != null) sb.append(", \"height_typed\": true")
                sb.append(", \"material\": \"${wl.line.material.json}\"")
                sb.append(", \"reading\": ")
                    .append(wl.line.reading?.let { num(it) } ?: "null")
                sb.append("}")
            }
            sb.append("], \"floor_cells\": [")
            sb.append(Moisture.scrivnCells(sketch.floorCells, og.uv)
                .joinToString(", ") { "\"$it\"" })
            sb.append("], \"ceiling_cells\": [")
            sb.append(Moisture.scrivnCells(sketch.ceilingCells, og.uv)
                .joinToString(", ") { "\"$it\"" })
            // This is the last key of the moisture object, so it has no comma; the object itself
            // closes with ",\n".
            sb.append("], \"insets_over_18\": ${sketch.insetsOver18}")
            sb.append("},\n")
        }

        // Corrections: wall corrections on placed walls, then width corrections.
        val wallCs = sketch.corrections.filter { it.edge >= 0 }
        val widthCs = sketch.widthCorrections
        if (wallCs.isNotEmpty() || widthCs.isNotEmpty()) {
            sb.append("${indent}\"corrections\": [")
            var firstC = true
            for (c in wallCs) {
                if (!firstC) sb.append(", ")
                firstC = false
                sb.append("{\"kind\": \"wall\", \"edge\": ${c.edge}, \"metres\": ${num(c.metres)}}")
            }
            for (c in widthCs) {
                if (!firstC) sb.append(", ")
                firstC = false
                sb.append("{\"kind\": \"${c.label.json}\", \"number\": ${c.number}")
                sb.append(", \"metres\": ${num(c.metres)}}")
            }
            sb.append("],\n")
        }
        // The room scale: a single tape is written bare, several as a list,
        // each with the room's scale factor.
        if (roomScale.size == 1) {
            sb.append("${indent}\"room_scale\": {\"edge\": ${roomScale[0]}, ")
            sb.append("\"metres\": ${num(sketch.roomScaleTape(roomScale[0]))}, ")
            sb.append("\"factor\": ${num(og.scale)}},\n")
        } else if (roomScale.size > 1) {
            sb.append("${indent}\"room_scale\": {\"tapes\": [")
            var firstT = true
            for (e in roomScale) {
                if (!firstT) sb.append(", ")
                firstT = false
                sb.append("{\"edge\": $e, \"metres\": ")
                sb.append(num(sketch.roomScaleTape(e))).append("}")
            }
            sb.append("], \"factor\": ${num(og.scale)}},\n")
        }
        // closed is written only when true, never as false.
        if (sketch.closed) sb.append("${indent}\"closed\": true,\n")
    }

    /**
     * Each spot's frame and its height over the floor; null where the spot
     * has no place or no frame.
     */
    private fun spotFramesOf(
        frames: FrameSet,
        floorY: (Int) -> Float,
    ): (Int) -> WalkPlan.SpotFrame? = { spot ->
        frames.spotPlaceOf(spot)?.let { place ->
            frames.spotFrameOf(spot)?.let { frame ->
                WalkPlan.SpotFrame(frame, floorY(place.epoch) + place.dz)
            }
        }
    }

    /**
     * The camera each spot was shot with: that of the spot's first shot that
     * carries one. A spot without any rides no camera.
     */
    private fun lensOf(shots: List<WalkPlan.Shot>): (Int) -> WalkPlan.Camera? {
        // Shots without a camera are filtered out before grouping. A spot whose shots all lack one
        // is therefore absent from the map and gets null, and the first camera in list order wins.
        val byPlace = shots.filter { it.camera != null }.groupBy { it.spot }
            .mapValues { (_, s) -> s.first().camera }
        return { spot -> byPlace[spot] }
    }

    /** The `camera` object: image size and intrinsics. */
    private fun lens(sb: StringBuilder, camera: WalkPlan.Camera) {
        sb.append("\"camera\": {\"width\": ${camera.width}, \"height\": ${camera.height}")
            .append(", \"fx\": ").append(num(camera.fx))
            .append(", \"fy\": ").append(num(camera.fy))
            .append(", \"cx\": ").append(num(camera.cx))
            .append(", \"cy\": ").append(num(camera.cy))
            .append("}")
    }

    /**
     * The walk plan block. The main capture (spot 0) writes its photos, with
     * its camera first when known; each extra spot gets its own `spots` entry
     * with its own camera. Nothing is written for an empty walk.
     */
    private fun walk(
        sb: StringBuilder,
        all: List<WalkPlan.Photo>,
        indent: String,
        lensOf: (Int) -> WalkPlan.Camera? = { null },
    ) {
        if (all.isEmpty()) return
        val main = all.filter { it.spot == 0 }
        // Extra spots are sorted by number, so they are always written in ascending order. Only
        // spot 0 counts as the main capture, and a negative spot falls in neither group.
        val extras = all.filter { it.spot > 0 }.groupBy { it.spot }.toSortedMap()
        sb.append("${indent}\"walk\": {\"format\": \"arcapture-walkplan/1\", ")
        // The main spot's camera sits on the walk object itself, ahead of spots and photos.
        lensOf(0)?.let { camera ->
            lens(sb, camera); sb.append(", ")
        }
        if (extras.isNotEmpty()) {
            sb.append("\"spots\": [\n")
            extras.values.forEachIndexed { i, photos ->
                val spot = photos.first().spot
                sb.append(indent).append("  {\"spot\": ").append(spot).append(", ")
                lensOf(spot)?.let { camera ->
                    lens(sb, camera); sb.append(", ")
                }
                sb.append("\"frames\": [")
                var first = true
                for (p in photos) {
                    if (!first) sb.append(", ")
                    first = false
                    photo(sb, p)
                }
                // Every spot entry but the last takes a comma.
                sb.append("]}").append(if (i < extras.size - 1) "," else "").append("\n")
            }
            sb.append(indent).append("], ")
        }
        sb.append("\"photos\": [\n")
        for ((i, p) in main.withIndex()) {
            sb.append(indent).append("  ")
            photo(sb, p)
            sb.append(if (i < main.size - 1) "," else "").append("\n")
        }
        // The walk block ends with a comma because epochs, records and taps always follow it.
        sb.append(indent).append("]},\n")
    }

    // One photo row: position, height, heading and pitch, then the aim
    // vectors and the exposure where present, and the epoch.
    private fun photo(sb: StringBuilder, p: WalkPlan.Photo) {
        sb.append("{\"n\": ${p.n}, \"t_s\": ${num(p.tS)}, ")
            .append("\"u\": ${num(p.u)}, \"v\": ${num(p.v)}, ")
            .append("\"height_m\": ${num(p.heightM)}, ")
            .append("\"heading_deg\": ${num(p.headingDeg)}, ")
            .append("\"pitch_deg\": ${num(p.pitchDeg)}")
        // The aim vectors are written only when both hold exactly three values; otherwise neither
        // is written.
        if (p.forward.size == 3 && p.up.size == 3) {
            sb.append(", \"forward\": [${num(p.forward[0])}, ${num(p.forward[1])}, ${num(p.forward[2])}]")
            sb.append(", \"up\": [${num(p.up[0])}, ${num(p.up[1])}, ${num(p.up[2])}]")
        }
        if (p.iso > 0 && p.exposureNs > 0L)
            // Exposure is written only when both ISO and exposure time are positive. Nanoseconds
            // become milliseconds: 8_333_333 ns gives "8.333".
            sb.append(", \"iso\": ${p.iso}, \"exposure_ms\": ${num(p.exposureNs / 1_000_000f)}")
        sb.append(", \"epoch\": ${p.epoch}")
        sb.append("}")
    }

    /**
     * The epochs 0..currentEpoch, each with its frame and whatever it
     * carries: registration, placement, how it began, the tracking loss
     * before it and new-map facts. An identity epoch with none of these (and
     * not begun alone) is skipped.
     */
    private fun epochs(sb: StringBuilder, frames: FrameSet, indent: String) {
        // An epoch is left out only when every one of these holds: identity frame, not registered,
        // not placed, no loss before it, and not begun alone. One true fact is enough to keep it.
        val rows = (0..frames.currentEpoch).filter { !(
            frames.frameOf(it).isIdentity &&
                !frames.isRegistered(it) &&
                !frames.isPlaced(it) &&
                frames.lossBracketOf(it) == null &&
                frames.begunOf(it) != FrameSet.Begun.LONE
            ) }
        if (rows.isEmpty()) return
        sb.append("${indent}\"epochs\": [")
        var first = true
        for (epoch in rows) {
            val f = frames.frameOf(epoch)
            if (!first) sb.append(", ")
            first = false
            sb.append("{\"epoch\": $epoch, \"theta_deg\": ${num(f.thetaDeg)}, ")
                .append("\"tx_m\": ${num(f.tx)}, \"ty_m\": ${num(f.ty)}")
            if (frames.isRegistered(epoch)) sb.append(", \"registered\": true")
            if (frames.isPlaced(epoch)) sb.append(", \"placed\": true")
            frames.begunOf(epoch)?.let { sb.append(", \"begun\": \"${it.json}\"") }
            // The tracking loss before this epoch: how long it lasted, where
            // the camera was lost and where it came back, and the epoch that
            // lost it when that is not the previous one.
            frames.lossBracketOf(epoch)?.let { b ->
                val lost = frames.frameOf(b.fromEpoch).apply(b.lostRaw)
                val back = f.apply(b.backRaw)
                sb.append(", \"untracked_s\": ${num(b.untrackedS)}")
                sb.append(", \"lost_cam\": [${num(lost.x)}, ${num(lost.y)}]")
                sb.append(", \"back_cam\": [${num(back.x)}, ${num(back.y)}]")
                // lost_epoch is omitted when the loss came from the epoch just before, which
                // readers can take as the default.
                if (b.fromEpoch != epoch - 1)
                    sb.append(", \"lost_epoch\": ${b.fromEpoch}")
            }
            // A new-map epoch carries the turn of the new map in the world.
            if (frames.isNewMap(epoch)) {
                sb.append(", \"new_map\": true, \"world_turn_deg\": ")
                    .append(num(Math.toDegrees(frames.newMapTurnOf(epoch).toDouble()).toFloat()))
                if (frames.isUnchecked(epoch)) sb.append(", \"unchecked\": true")
            } else if (frames.isLoneBreak(epoch) && frames.isUnchecked(epoch)) {
                sb.append(", \"unchecked\": true")
            }
            sb.append("}")
        }
        sb.append("],\n")
    }

    // The corner remeasure records of all rooms, written when any room has one.
    private fun remeasures(sb: StringBuilder, rooms: List<TapSketch>, withRoom: Boolean) {
        // Records are written at the top-level indent in both file kinds. No block is written when
        // no room has a row, so the key may be absent.
        if (rooms.isEmpty()) return
        val any = rooms.any { it.remeasures.isNotEmpty() }
        if (!any) return
        sb.append("  \"remeasures\": [")
        var first = true
        for ((ri, sketch) in rooms.withIndex()) {
            for (row in sketch.remeasures) {
                if (!first) sb.append(", ")
                first = false
                sb.append("{")
                if (withRoom) sb.append("\"room\": $ri, ")
                sb.append("\"corner\": ${row.cornerNumber}, ")
                sb.append("\"raw\": [${num(row.raw.x)}, ${num(row.raw.y)}], ")
                sb.append("\"epoch\": ${row.epoch}, ")
                sb.append("\"off_m\": ${num(row.offM)}, ")
                sb.append("\"nearest\": ${row.nearest}, ")
                sb.append("\"in_line\": ${row.inLine}, ")
                sb.append("\"ok\": ${row.ok}")
                row.refusal?.let { sb.append(", \"refusal\": \"${it.json}\"") }
                sb.append("}")
            }
        }
        sb.append("],\n")
    }

    // The corner refind records of all rooms, written when any room has one.
    private fun refinds(sb: StringBuilder, rooms: List<TapSketch>, withRoom: Boolean) {
        if (rooms.isEmpty()) return
        val any = rooms.any { it.refinds.isNotEmpty() }
        if (!any) return
        sb.append("  \"refinds\": [")
        var first = true
        for ((ri, sketch) in rooms.withIndex()) {
        for (row in sketch.refinds) {
            if (!first) sb.append(", ")
            first = false
            sb.append("{")
            if (withRoom) sb.append("\"room\": $ri, ")
            sb.append("\"corners\": [")
                .append(row.pairs.joinToString(", ") { it.cornerNumber.toString() })
                .append("], ")
            sb.append("\"raw\": [")
                .append(row.pairs.joinToString(", ") {
                    "[${num(it.raw.x)}, ${num(it.raw.y)}]"
                })
                .append("], ")
            sb.append("\"epochs\": [")
                .append(row.epochs.joinToString(", "))
                .append("], ")
            sb.append("\"ok\": ${row.ok}")
            row.refusal?.let { sb.append(", \"why\": \"").append(it.json).append("\"") }
            if (row.early) sb.append(", \"early\": true")
            // The frame the refind found; null keys when it found none.
            sb.append(", \"theta_deg\": ")
                .append(num(row.frame?.thetaDeg ?: Float.NaN))
            sb.append(", \"tx_m\": ").append(num(row.frame?.tx ?: Float.NaN))
            sb.append(", \"ty_m\": ").append(num(row.frame?.ty ?: Float.NaN))
            sb.append(", \"residual_m\": ").append(num(row.worstM))
            sb.append("}")
        }
        }
        sb.append("],\n")
    }

    /**
     * The corner relink records of all rooms, written when any room has one:
     * the corner, its raw point when tapped, the verdict and what it rests on,
     * the misses of each gauge, the frame found and, on success, what was
     * retaken.
     */
    private fun relinks(
        sb: StringBuilder,
        rooms: List<TapSketch>,
        withRoom: Boolean,
    ) {
        if (rooms.isEmpty() ||
            rooms.none { it.relinks.isNotEmpty() }) return
        sb.append("  \"relinks\": [")
        var first = true
        for ((ri, sketch) in rooms.withIndex()) {
            for (row in sketch.relinks) {
                if (!first) sb.append(", ")
                first = false
                sb.append("{")
                if (withRoom) sb.append("\"room\": $ri, ")
                sb.append("\"corner\": ${row.pair.cornerNumber}, ")
                // The raw point only when it was tapped.
                if (row.tapped)
                    sb.append("\"raw\": [")
                        .append(num(row.pair.raw.x)).append(", ")
                        .append(num(row.pair.raw.y)).append("], ")
                else
                    sb.append("\"raw\": null, ")
                sb.append("\"epoch\": ${row.epoch}, ")
                // A negative fromEpoch means there is none, and the key is left out.
                if (row.fromEpoch >= 0) sb.append("\"from_epoch\": ").append(row.fromEpoch).append(", ")
                sb.append("\"ok\": ${row.ok}")
                row.refusal?.let { sb.append(", \"refusal\": \"${it.json}\"") }
                row.hit?.let { sb.append(", \"hit\": \"${it.json}\"") }
                // The chip tapped, when it was not a corner.
                if (row.tapped && !row.chip.isCorner)
                    sb.append(", \"chip\": \"").append(row.chip.json).append("\"")
                row.otherCorner?.let { sb.append(", \"other_corner\": ").append(it) }
                row.candidate?.let {
                    sb.append(", \"candidate\": \"").append(it.json)
                        .append("\", \"confirmed\": ").append(row.confirmed)
                }
                if (row.parent >= 0) sb.append(", \"parent\": ").append(row.parent)
                row.note?.let { n ->
                    sb.append(", \"why\": \"").append(n.why.json).append("\"")
                        .append(", \"new_map\": ").append(n.newMap)
                        .append(", \"misses\": ").append(n.misses)
                        .append(", \"asked_s\": ").append(num(n.askedS))
                    n.outcome?.let { sb.append(", \"outcome\": \"").append(it.json).append("\"") }
                }
                // The misses of all three gauges on every row; the asked
                // corner's too on a success with another corner.
                row.let { vr ->
                    sb.append(", \"copy_miss_m\": ").append(num(vr.copyMissM))
                    sb.append(", \"seed_miss_m\": ").append(num(vr.seedMissM))
                    sb.append(", \"anchors_miss_m\": ").append(num(vr.anchorsMissM))
                    // The asked corner's misses are written only when the relink succeeded on a
                    // different corner.
                    if (vr.ok && vr.otherCorner != null) {
                        sb.append(", \"asked_copy_miss_m\": ").append(num(vr.askedCopyMissM))
                        sb.append(", \"asked_seed_miss_m\": ").append(num(vr.askedSeedMissM))
                        sb.append(", \"asked_anchors_miss_m\": ").append(num(vr.askedAnchorsMissM))
                    }
                }
                // The frame found; null keys when there is none.
                sb.append(", \"theta_deg\": ")
                    .append(num(row.frame?.thetaDeg ?: Float.NaN))
                sb.append(", \"tx_m\": ").append(num(row.frame?.tx ?: Float.NaN))
                sb.append(", \"ty_m\": ").append(num(row.frame?.ty ?: Float.NaN))
                // What a successful relink retook and cleared.
                if (row.ok) {
                    sb.append(", \"retaken\": [")
                        .append(row.retaken.joinToString(", ")).append("]")
                    sb.append(", \"item_cleared\": ")
                        .append(row.itemCleared?.let { "\"$it\"" } ?: "null")
                }
                sb.append("}")
            }
        }
        sb.append("],\n")
    }

    private fun taps(sb: StringBuilder, rooms: List<TapSketch>, withRoom: Boolean) {
        sb.append("  \"taps\": [\n")
        // This is the tap count over all rooms, used to find the one last row.
        val all = rooms.sumOf { it.taps.size }
        var printed = 0
        for ((ri, sketch) in rooms.withIndex()) {
            val set = sketch.insideReadTapIds()
            for (t in sketch.taps) {
                sb.append("    {\"label\": \"${t.label.json}\", ")
                // Which tap of its item: a corner, a wall's first or second,
                // a stair sample s1..sN, a cabinet's back, or left/right.
                val which = when {
                    // The first matching branch wins. A wall end is written "corner" even if its
                    // label also counts as a wall.
                    t.label.isCorner || t.label.isWallEnd -> "corner"
                    t.label.isWall -> if (t.left) "first" else "second"
                    // seq is 0-based, so the first stair sample is "s1".
                    t.label.isStairs -> "s${t.seq + 1}"
                    // A cabinet tap with seq 2 is its back; other cabinet taps fall through to
                    // left or right.
                    t.label.isCabinet && t.seq == 2 -> "back"
                    else -> if (t.left) "left" else "right"
                }
                sb.append("\"which\": \"$which\", ")
                t.tier?.let { sb.append("\"tier\": \"${it.json}\", ") }
                sb.append("\"x\": ${num(t.point.x)}, ")
                sb.append("\"y\": ${num(t.point.y)}, ")
                sb.append("\"z\": ${num(t.point.z)}, ")
                sb.append("\"distance_m\": ${num(t.distanceM)}, ")
                if (!t.floorZ.isNaN()) sb.append("\"floor_z\": ${num(t.floorZ)}, ")
                // The ceiling height read at this tap, when there was one.
                if (!t.ceilingM.isNaN()) sb.append("\"ceiling_read_m\": ").append(num(t.ceilingM)).append(", ")
                sb.append("\"estimated\": ${t.estimated}, ")
                // Tap times are cut to two decimals, unlike the three that num gives.
                sb.append("\"t_s\": ${String.format(Locale.US, "%.2f", t.tS)}, ")
                sb.append("\"epoch\": ${t.epoch}")
                // Where the camera stood.
                t.camera?.let { sb.append(", \"cam_x\": ${num(it.x)}, \"cam_y\": ${num(it.y)}") }
                // What kind of read placed the point.
                t.readKind?.let { sb.append(", \"read\": \"${escape(it)}\"") }
                // A second, alternative point, and whether it was the one used.
                t.altPoint?.let {
                    sb.append(", \"alt_x\": ${num(it.x)}, \"alt_y\": ${num(it.y)}, \"alt_z\": ${num(it.z)}")
                    // alt_used marks taps whose id is among the inside-read taps; others leave the
                    // key out.
                    if (t.id in set) sb.append(", \"alt_used\": true")
                }
                // The index of the room the tap belongs to.
                if (withRoom) sb.append(", \"room\": $ri")
                sb.append("}")
                // The comma test counts against the total over all rooms, not this room's list.
                // Only the very last tap of the last room goes without a comma, and rooms with no
                // taps add nothing to either count.
                if (printed < all - 1) sb.append(",")
                sb.append("\n")
                printed++
            }
        }
        // The taps array closes without a trailing comma, so taps must stay the last key written
        // before the closing brace; every earlier block ends with ",\n".
        sb.append("  ]\n")
    }

    /**
     * NaN becomes JSON null, so an unknown value still leaves its key in place. Locale.US keeps a
     * dot as the decimal mark whatever the device locale is, so 2.5f is written "2.500" and never
     * "2,500". Every float is cut to three decimals: 1.23456f gives "1.235".
     */
    private fun num(v: Float): String = if (v.isNaN()) "null"
    else String.format(Locale.US, "%.3f", v)

    private fun escape(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")
        .replace(Regex("[\\u0000-\\u001f]")) { String.format(Locale.US, "\\u%04x", it.value[0].code) }
}
