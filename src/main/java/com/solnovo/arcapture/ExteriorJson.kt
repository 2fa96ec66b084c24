package com.solnovo.arcapture

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject

/**
 * Writes an exterior capture as `arcapture-exterior/2` JSON: the footprint and its
 * corners, each side's traced shapes, roofline, openings, areas with gross and net
 * square footage and opening trim, the photographs that saw each side, and the raw
 * taps.
 */
object ExteriorJson {

    const val FORMAT = "arcapture-exterior/2"

    /** A DOOR at least this wide is written out as a garage door. */
    const val GARAGE_MIN_M = 2.3f

    /**
     * Splices [exterior] into the interior [capture] document as its `exterior` key,
     * indented one level. With no capture, wraps it in a minimal
     * `arcapture-capture/1` body with no rooms.
     */
    fun intoCapture(capture: String?, exterior: String): String {
        // Indent every non-empty line two spaces so the object nests one level. Then drop the
        // first line's indent, because it follows `"exterior": ` on the same line. For example,
        // "{\n  \"a\": 1\n}" becomes "{\n    \"a\": 1\n  }".
        val ext = exterior.trimEnd().lines().joinToString("\n") {
            if (it.isEmpty()) it else "  $it"
        }.trimStart()
        if (capture == null) {
            // No interior result: emit a complete body.
            return "{\n" +
                "  \"format\": \"arcapture-capture/1\",\n" +
                "  \"source\": \"taps\",\n" +
                "  \"rooms\": [],\n" +
                "  \"exterior\": $ext\n}\n"
        }
        val trimmed = capture.trimEnd()
        if (!trimmed.endsWith("}")) throw IllegalArgumentException("not a JSON object")
        // Remove the closing brace and any whitespace before it, so a comma and the new key can
        // follow the last member.
        val open = trimmed.dropLast(1).trimEnd()
        return "$open,\n  \"exterior\": $ext\n}\n"
    }

    /**
     * Builds the exterior document, or null when no side has an elevation.
     *
     * A NaN [theta] takes the frame rotation from the first traced side. With
     * [everyWallSeen] each side gets every still that sees it; otherwise only the
     * stills taken for that side.
     */
    fun build(
        x: Exterior,
        theta: Float = Float.NaN,
        captureId: String? = null,
        capturedAt: String? = null,
        stills: List<SideStills.Still> = emptyList(),
        everyWallSeen: Boolean = x.photosOnEveryWall,
    ): String? {
        val fp = x.footprint()
        // Sides with no elevation are dropped, so list positions can differ from side indices.
        // Always use e.index, never the list position.
        val sides = x.sideIndices.mapNotNull { x.elevation(it, fp = fp) }
        if (sides.isEmpty()) return null
        // With the default theta, the first side runs along +u with v = 0. For example, a side
        // from (0, 0) to (0, 3) gives t = -90°, and (0, 3) maps to u = 3, v = 0.
        val t = if (theta.isNaN()) ownTheta(x, fp) else theta
        val c = cos(t.toDouble()).toFloat(); val s = sin(t.toDouble()).toFloat()
        // This is a rotation by t with v negated, so the export frame is mirrored relative to
        // model x/y. Lengths are preserved, so scaling after rotating gives the same result as
        // scaling first.
        fun u(px: Float, py: Float) = c * px - s * py
        fun v(px: Float, py: Float) = -(s * px + c * py)

        val sb = StringBuilder()
        sb.append("{\n").append("  \"format\": \"$FORMAT\",\n").append("  \"source\": \"taps\",\n")
        if (captureId != null) sb.append("  \"capture_id\": \"${esc(captureId)}\",\n")
        if (capturedAt != null) sb.append("  \"captured_at\": \"${esc(capturedAt)}\",\n")
        sb.append("  \"scale\": ${num(x.scale)},\n")
        // A negative side means no taped measurement, and the key is left out.
        if (x.tapedSide >= 0) {
            sb.append("  \"taped\": {\"side\": ${x.tapedSide}, \"metres\": ${num(x.tapedM)}},\n")
        }
        sb.append("  \"closed\": ${fp.closed},\n")
        sb.append("  \"walk\": \"${if (fp.rightward) "right" else "left"}\",\n")
        sb.append("  \"frame\": {\"theta_deg\": ${num(Math.toDegrees(t.toDouble()).toFloat())}},\n")
        // model metres × scale, rotated into the export frame
        val f = x.scale
        sb.append("  \"footprint\": [${fp.vertices.joinToString(", ") { "[${num(u(it.x, it.y) * f)}, ${num(v(it.x, it.y) * f)}]" }}],\n")
        // the raw model-world ring, unrotated and unscaled
        sb.append("  \"footprint_xy\": [${fp.vertices.joinToString(", ") { "[${num(it.x)}, ${num(it.y)}]" }}],\n")
        sb.append("  \"corners\": [${fp.corners.joinToString(", ") {
            "{\"u\": ${num(u(it.p.x, it.p.y) * f)}, \"v\": ${num(v(it.p.x, it.p.y) * f)}, " +
            "\"from\": ${it.from}, \"to\": ${it.to}, \"outside\": ${it.outside}}"
        }}],\n")

        sb.append("  \"sides\": [\n")
        sides.forEachIndexed { i, e ->
            // every still that sees this side, or only the stills tagged with it
            val seen = if (everyWallSeen) stills.filter {
                PhotoSides.sees(x, e, sides, PhotoSides.viewOf(x, it), it.camera)
            } else stills.filter { it.side == e.index }
            side(sb, e, photos(x, e, seen, ::u, ::v))
            // Separators go only between items, because JSON allows no trailing comma.
            sb.append(if (i < sides.size - 1) ",\n" else "\n")
        }
        sb.append("  ],\n")

        x.finish?.let { o ->
            // written only when it parses as a JSON object
            runCatching { JSONObject(o).toString() }.getOrNull()?.let { sb.append("  \"finish\": $it,\n") }
        }

        sb.append("  \"links\": [${x.linkNotes.joinToString(", ") { "\"${esc(it)}\"" }}],\n")

        sb.append("  \"taps\": [\n")
        val taps = x.taps
        taps.forEachIndexed { i, tap ->
            tap(sb, x, tap)
            sb.append(if (i < taps.size - 1) ",\n" else "\n")
        }
        sb.append("  ]\n")
        sb.append("}\n")
        return sb.toString()
    }

    /** Rotation that lays the first footprint side along the u axis; 0 when there is none. */
    private fun ownTheta(x: Exterior, fp: Exterior.Footprint): Float {
        // Returns 0 when the footprint has no sides or the first side has no face.
        val fr = fp.sides.firstOrNull()?.let { x.faceOf(it) } ?: return 0f
        return -atan2((fr.right.y - fr.left.y).toDouble(), (fr.right.x - fr.left.x).toDouble()).toFloat()
    }

    private fun side(sb: StringBuilder, e: Exterior.Elevation, photos: String) {
        // the largest area's cladding; otherwise the first shape's material
        val cladding = e.areas.maxByOrNull { it.grossM2 }?.cladding
            ?: e.shapes.firstOrNull()?.material
        sb.append("    {\"index\": ${e.index}, \"name\": \"${esc(e.name)}\", \"cladding\": ${cladding?.let { "\"${it.json}\"" } ?: "null"},\n")
        sb.append("     \"length_m\": ${num(e.lengthM)}, \"left_joined\": ${e.leftJoined}, \"right_joined\": ${e.rightJoined},\n")
        sb.append("     \"grade\": \"${e.gradeFrom}\", \"bottom_left_m\": ${num(e.bottomLeftM)}, \"bottom_right_m\": ${num(e.bottomRightM)},\n")
        sb.append("     \"eave_left_m\": ${num(e.eaveLeftM)}, \"eave_right_m\": ${num(e.eaveRightM)},\n")
        sb.append("     \"peak\": ").also { b ->
            if (e.hasPeak) b.append("{\"along_m\": ${num(e.peakAlongM)}, \"height_m\": ${num(e.peakM)}}")
            else b.append("null")
        }.append(", \"pitch_12\": ${num(e.pitch)}, \"bands\": [],\n")

        sb.append("     \"shapes\": [").append(e.shapes.joinToString(", ") { sh ->
            "{\"material\": \"${sh.material.json}\", \"label\": \"${esc(sh.material.display)}\", " +
                "\"closed\": ${sh.closed}, \"polygon\": [${
                    (0 until sh.polygon.size / 2).joinToString(", ") {
                        "[${num(sh.polygon[it * 2])}, ${num(sh.polygon[it * 2 + 1])}]"
                    }
                }], \"area_m2\": ${num(sh.areaM2)}, \"openings_m2\": ${num(sh.openingsM2)}, " +
                "\"net_m2\": ${num(sh.netM2)}" +
                // the overlapping shapes, only when there are any
                (if (sh.overlaps.isEmpty()) "" else ", \"overlaps\": [${sh.overlaps.joinToString(", ")}]") +
                "}"
        }).append("],\n")

        sb.append("     \"roofline\": [").append(e.roofline.joinToString(", ") {
            "{\"kind\": \"${it.kind}\", \"along_m\": ${num(it.alongM)}, \"up_m\": ${num(it.upM)}, \"out_m\": ${num(it.outM)}}"
        }).append("],\n")

        sb.append("     \"openings\": [").append(e.openings.joinToString(", ") {
            // A door of exactly 2.3 m already counts as a garage door.
            val kind = if (it.kind == Exterior.Kind.DOOR && it.widthM >= GARAGE_MIN_M) "garage" else it.kind.json
            "{\"kind\": \"$kind\", \"number\": ${it.number}, \"from_m\": ${num(it.fromM)}, " +
                "\"width_m\": ${num(it.widthM)}, \"sill_m\": ${num(it.sillM)}, \"head_m\": ${num(it.headM)}" +
                (if (it.trimmed) ", \"trimmed\": true" else "") + "}"
        }).append("],\n")

        sb.append("     \"areas\": [").append(e.areas.joinToString(", ") {
            "{\"cladding\": \"${it.cladding.json}\", \"gross_m2\": ${num(it.grossM2)}, " +
                "\"openings_m2\": ${num(it.openingsM2)}, \"net_m2\": ${num(it.netM2)}}"
        }).append("],\n")

        // parging is left out of the square-foot totals
        val walls = e.areas.filter { it.cladding != Exterior.Cladding.PARGING }
        // Sums are taken in Double, and only the total is narrowed to Float.
        val gross = walls.sumOf { it.grossM2.toDouble() }.toFloat()
        val net = walls.sumOf { it.netM2.toDouble() }.toFloat()
        sb.append("     \"photos\": ").append(photos).append(",\n")
        // One square metre is 10.7639 square feet, so 10 m² is written as 107.639.
        sb.append("     \"gross_sf\": ${num(gross * 10.7639f)}, \"net_sf\": ${num(net * 10.7639f)}, " +
            "\"opening_trim_m\": ${num(e.openingTrimM)}}")
    }

    /**
     * The stills that saw this side as a JSON array: each one's camera, position and
     * directions in the export frame, its homography onto the side, and which part
     * of the side is in view.
     *
     * Empty array when there are no stills or the side's frame is incomplete.
     */
    private fun photos(
        x: Exterior, e: Exterior.Elevation, stills: List<SideStills.Still>,
        u: (Float, Float) -> Float, v: (Float, Float) -> Float
    ): String {
        // A frame with fewer than six values, or no stills, gives an empty array.
        if (stills.isEmpty() || e.frame.size < 6) return "[]"
        val scale = x.scale
        return "[" + stills.mapNotNull { s ->
            if (s.raw.size < 7) return@mapNotNull null
            val sk = SidePhoto.view(s.raw, s.camera.rotationDeg, x.shiftOf(s.epoch))
            val h = SidePhoto.homography(e, scale, sk, s.camera) ?: return@mapNotNull null
            val cov = SidePhoto.coverage(e, h, s.camera)
            // The up direction is the opposite of the view's down vector.
            val up = TapSketch.Point(-sk.down.x, -sk.down.y, -sk.down.z)
            fun dir(p: TapSketch.Point) = "[${num(u(p.x, p.y))}, ${num(v(p.x, p.y))}, ${num(p.z)}]"
            "{\"n\": ${s.n}, \"file\": \"${esc(s.file.name)}\", \"t_s\": ${num(s.tS)}, " +
                "\"epoch\": ${s.epoch}, " +
                "\"camera\": {\"width\": ${s.camera.width}, \"height\": ${s.camera.height}, " +
                "\"fx\": ${num(s.camera.fx)}, \"fy\": ${num(s.camera.fy)}, " +
                "\"cx\": ${num(s.camera.cx)}, \"cy\": ${num(s.camera.cy)}}, " +
                "\"position\": [${num(u(sk.at.x, sk.at.y) * scale)}, ${num(v(sk.at.x, sk.at.y) * scale)}, " +
                "${num((sk.at.z - e.gradeZ) * scale)}], " +
                "\"forward\": ${dir(sk.forward)}, \"up\": ${dir(up)}, " +
                "\"to_photo\": [${h.joinToString(", ") { "%.8g".format(java.util.Locale.US, it) }}], " +
                "\"in_view\": " + (cov?.let {
                    "{\"from_m\": ${num(it.fromM)}, \"to_m\": ${num(it.toM)}, " +
                        "\"left_end\": ${it.leftIn}, \"right_end\": ${it.rightIn}, " +
                        "\"top\": ${it.topIn}}"
                } ?: "null") + "}"
        }.joinToString(", ") + "]"
    }

    private fun tap(sb: StringBuilder, x: Exterior, t: Exterior.Tap) {
        val point = x.pointOf(t)
        val face = x.faceOf(t.side)
        sb.append("    {\"id\": ${t.id}, \"kind\": \"${t.kind.json}\", \"side\": ${t.side}, \"epoch\": ${t.epoch}")
        // which end of an opening's span this tap marks
        if (t.kind.isOpening()) sb.append(", \"which\": \"${if (t.first) "first" else "second"}\"")
        if (t.base) sb.append(", \"base\": true")
        if (t.shape >= 0) sb.append(", \"shape\": ${t.shape}")
        if (t.closes) sb.append(", \"closes\": true")
        if (t.snap >= 0) sb.append(", \"snap\": ${t.snap}")
        sb.append(", \"raw\": ").append(t.raw?.let { pt(it) } ?: "null")
        sb.append(", \"camera\": ").append(pt(t.cameraRaw))
        sb.append(", \"ray\": ").append(pt(t.rayRaw))
        sb.append(", \"floor_z\": ${num(t.floorZ)}, \"t_s\": ${num(t.tS)}")
        sb.append(", \"point\": ").append(point?.let { pt(it) } ?: "null")
        // front_m needs both a resolved point and a face for the tap's side, and is omitted
        // otherwise.
        if (point != null && face != null) sb.append(", \"front_m\": ${num(face.front(point))}")
        sb.append("}")
    }

    private fun pt(p: TapSketch.Point) = "[${num(p.x)}, ${num(p.y)}, ${num(p.z)}]"

    /**
     * NaN is written as null, because JSON has no NaN literal.
     */
    private fun num(v: Float) = if (v.isNaN()) "null" else {
        // always three decimals, with negative zero written as zero
        "%.3f".format(java.util.Locale.US, v).let { if (it == "-0.000") "0.000" else it }
    }

    /**
     * Backslashes are escaped first. Otherwise the backslashes added before quotes would be
     * doubled again.
     */
    private fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")
        .replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(java.util.Locale.US, it.value[0].code) }
}
