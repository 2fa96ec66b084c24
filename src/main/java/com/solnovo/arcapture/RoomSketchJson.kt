/*
 * Serialises a fitted room into pretty-printed JSON with fixed key order, built by hand with a
 * StringBuilder. It returns null when the model or its rectangle is missing, or when there are not
 * exactly four room walls. The fitter's model supplies dimensions, axes, corners, the outline and
 * the walls. The height histogram supplies the floor level and a fallback ceiling, and the
 * smoother supplies the headline dimensions, the preferred ceiling and the settled flag. Every
 * float passes through one formatter, so an unmeasured NaN appears as JSON null.
 */
package com.solnovo.arcapture

import java.util.Locale

/**
 * The room measurements as one self-describing JSON object. Values that were not
 * measured are written as null.
 */
object RoomSketchJson {
    /**
     * Written into every document as "format", so a reader can tell which layout it is parsing.
     */
    const val FORMAT = "arcapture-room/1"

    fun build(
        model: RoomFitter.RoomModel?,
        heights: HeightHistogram.Heights?,
        smoothed: DimensionSmoother.Smoothed?,
        source: String,
        trackingLosses: Int,
    ): String? {
        // A null model and a model without a rect both end the build with null; the smart cast
        // also lets later lines use model without null checks.
        val r = model?.rect ?: return null
        val walls = model.walls.filter { it.isRoomWall }
        // Walls not flagged as room walls are dropped first; three or five remaining walls both
        // give null rather than a partial document.
        if (walls.size != 4) return null
        val floor = heights?.floorY
        // Ceiling: the smoother's estimate if it has one, the raw histogram's second.
        val ceiling = smoothed?.ceiling?.takeIf { !it.isNaN() }
            ?: heights?.takeIf { it.hasCeiling }?.ceilingHeight
            ?: Float.NaN
        val w = model.dimU
        val d = model.dimV
        // Locale.US keeps the decimal separator a dot whatever the phone's language, and three
        // decimals give millimetre steps: 2.5f becomes "2.500", NaN becomes a bare null.
        fun num(v: Float): String = if (v.isNaN()) "null" else "%.3f".format(Locale.US, v)
        val sb = StringBuilder()
        sb.append("{\n")
        sb.append("  \"format\": \"").append(FORMAT).append("\",\n")
        sb.append("  \"source\": \"").append(esc(source)).append("\",\n")
        sb.append("  \"width_m\": ").append(num(w)).append(",\n")
        sb.append("  \"depth_m\": ").append(num(d)).append(",\n")
        sb.append("  \"headline_width_m\": ").append(num(smoothed?.dimU ?: Float.NaN)).append(",\n")
        sb.append("  \"headline_depth_m\": ").append(num(smoothed?.dimV ?: Float.NaN)).append(",\n")
        sb.append("  \"ceiling_m\": ").append(num(ceiling)).append(",\n")
        sb.append("  \"settled\": ").append(smoothed?.settled ?: false).append(",\n")
        sb.append("  \"tracking_losses\": ").append(trackingLosses).append(",\n")
        sb.append("  \"axes\": {\"ux\": ").append(num(model.ux)).append(", \"uz\": ")
            .append(num(model.uz)).append(", \"vx\": ").append(num(model.vx))
            .append(", \"vz\": ").append(num(model.vz)).append("},\n")
        sb.append("  \"rect_xz\": [")
        // The rect holds four corners as eight floats, x then z per corner, so corner c sits at
        // indices 2c and 2c+1.
        for (c in 0 until 4) {
            if (c > 0) sb.append(", ")
            sb.append("[").append(num(r[2 * c])).append(", ").append(num(r[2 * c + 1])).append("]")
        }
        sb.append("],\n")
        // The measured outline: written only when the model has one with at least four corners.
        val outline = model.outline
        if (outline != null && outline.size >= 8) {
            sb.append("  \"outline\": [")
            var i = 0
            // Pairs are read only while i+1 is in range, so an odd trailing value would be left
            // out.
            while (i + 1 < outline.size) {
                if (i > 0) sb.append(", ")
                sb.append("[").append(num(outline[i])).append(", ").append(num(outline[i + 1])).append("]")
                i += 2
            }
            sb.append("],\n")
            sb.append("  \"outline_notes\": [")
            model.outlineNotes.forEachIndexed { k, note ->
                if (k > 0) sb.append(", ")
                sb.append("\"").append(esc(note)).append("\"")
            }
            sb.append("],\n")
        }
        sb.append("  \"floor_y\": ").append(num(floor ?: Float.NaN)).append(",\n")
        // The ceiling is a height above the floor, so its absolute level is the sum: floor -1.400
        // and ceiling 2.500 give 1.100; if either is missing the value is null.
        sb.append("  \"ceiling_y\": ").append(num(if (floor != null && !ceiling.isNaN()) floor + ceiling else Float.NaN))
            .append(",\n")
        sb.append("  \"walls\": [\n")
        // A wall's span is its ends projected onto the axis it runs along:
        // v for axis-0 ("along") walls, u for the others.
        walls.forEachIndexed { i, wl ->
            val long = wl.axis == 0
            val ax = if (long) model.vx else model.ux
            val az = if (long) model.vz else model.uz
            // Dot product of an end point with the run axis: start (2, 3) on an along wall with v
            // = (0, 1) gives span_from 3.000.
            val sF = wl.startX * ax + wl.startZ * az
            val sT = wl.endX * ax + wl.endZ * az
            sb.append("    {\"axis\": \"").append(if (long) "along" else "across")
                .append("\", \"offset_m\": ").append(num(wl.offset))
                .append(", \"span_from_m\": ").append(num(sF))
                .append(", \"span_to_m\": ").append(num(sT))
                .append(", \"length_m\": ").append(num(wl.length))
                .append(", \"covered_m\": ").append(num(wl.coveredLength))
                .append(", \"openings\": [")
            wl.openings.forEachIndexed { k, op ->
                if (k > 0) sb.append(", ")
                sb.append("{\"kind\": \"").append(kindName(op.kind))
                    .append("\", \"from_m\": ").append(num(op.fromMetres))
                    .append(", \"width_m\": ").append(num(op.widthMetres)).append("}")
            }
            // Every wall but the last gets a trailing comma, which keeps the array valid JSON.
            sb.append("]}").append(if (i < walls.size - 1) "," else "").append("\n")
        }
        sb.append("  ]\n}\n")
        return sb.toString()
    }

    private fun kindName(k: RoomFitter.Opening.Kind): String = when (k) {
        RoomFitter.Opening.Kind.DOOR -> "door"
        RoomFitter.Opening.Kind.WINDOW -> "window"
        RoomFitter.Opening.Kind.GAP -> "gap"
        RoomFitter.Opening.Kind.HIDDEN -> "hidden"
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the other order, the backslash just
     * added in front of each quote would be doubled too.
     */
    private fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")
}
