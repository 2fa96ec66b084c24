package com.solnovo.arcapture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

// The plan print: one plan sheet per level plus a rooms page, drawn with the
// native PdfDocument/Canvas, and a single-image JPEG of one capture. Every
// plan sheet states its architectural scale and carries a 10 ft scale bar.
object PlanPdf {

    // ── Page & colours ───────────────────────────────────────────────────
    const val PAGE_W = 612   // US Letter, points
    const val PAGE_H = 792
    private const val MARGIN = 40f
    private const val NAVY = -14992804     // #1B3A5C
    private const val INK = -15064016      // #1A2430
    private const val MUTED = -10787726    // #5B6472
    private const val RULE = -2629657      // #D7DFE7
    private const val PDF_PAD = 22f
    private const val PLAN_DENSITY = 0.62f
    private const val SQ_FT_PER_M2 = 10.7639f

    /** Drawing scales in page points per real foot, each an architectural
     *  ratio. Ordered largest first. */
    private val SCALES: List<Pair<Float, String>> = listOf(
        36f to "1/2\" = 1'-0\"",
        18f to "1/4\" = 1'-0\"",
        9f to "1/8\" = 1'-0\"",
        4.5f to "1/16\" = 1'-0\"",
        2.25f to "1/32\" = 1'-0\"",
    )
    /**
     * Metres per foot. 18 pt/ft ÷ 0.3048 = 59.06 pt/m.
     */
    private const val FT_M = 0.3048f

    /** Room-outline facts the print shows for each room (plan space, m). */
    class RoomFacts(
        val name: String,
        val widthM: Float,      // NaN without dims
        val depthM: Float,
        val floorM2: Float,
        val perimeterM: Float,
        val held: Boolean,
        val ceiling: String?,
        val wallHeightM: Float,  // NaN = no wall area line
        val doors: List<Float>,
        val openings: List<Float>,
        val closetDoors: List<Float>,
        val windows: List<Float>,
        val runs: List<Pair<String, Float>>,   // label, width in m
        val flights: Int,
        val closets: Int,
        // Paired 1:1 with the width lists above; an empty entry prints no word.
        val doorKinds: List<String> = emptyList(),
        val closetDoorKinds: List<String> = emptyList(),
    )

    /** Facts for one outline, or null when the room has no outline of at
     *  least three corners. Doors/windows are this snapshot's placed openings. */
    fun factsOf(
        t: TapSketch.Snapshot,
        name: String,
        ceiling: String?,
        wallHeightM: Float,
    ): RoomFacts? {
        /**
         * Null when there is no outline or fewer than three corners, since no area can be formed.
         */
        val room = t.outline ?: return null
        val n = room.vertexCount
        if (n < 3) return null
        var signed = 0f
        var perim = 0f
        for (i in 0 until n) {
            val ax = room.uv[2 * i]
            val ay = room.uv[2 * i + 1]
            // The modulo wraps the last corner back to the first, so the closing wall counts
            // toward the perimeter and the area.
            val bx = room.uv[2 * ((i + 1) % n)]
            val by = room.uv[2 * ((i + 1) % n) + 1]
            // Shoelace sum: twice the signed area, positive or negative by winding direction, so
            // abs() below makes either order give the same floor. A 4 m × 3 m rectangle sums to
            // ±24, giving 12 m².
            signed += ax * by - bx * ay
            perim += hypot((bx - ax).toDouble(), (by - ay).toDouble()).toFloat()
        }
        return RoomFacts(
            name = name,
            widthM = t.dims?.widthM ?: Float.NaN,
            depthM = t.dims?.depthM ?: Float.NaN,
            floorM2 = abs(signed) / 2f,
            perimeterM = perim,
            held = room.anyHeld,
            ceiling = ceiling,
            wallHeightM = wallHeightM,
            doors = widthsOf(t, TapSketch.Label.DOOR),
            openings = widthsOf(t, TapSketch.Label.OPENING),
            closetDoors = widthsOf(t, TapSketch.Label.CLOSET_DOOR),
            windows = widthsOf(t, TapSketch.Label.WINDOW),
            runs = t.placedCabinets.map {
                (if (it.cabinet.tier.isFixture) it.cabinet.tier.word else "${it.cabinet.tier.display} cabinet") to it.widthM
            },
            flights = t.stairs.size,
            closets = t.placed.count { it.opening.label == TapSketch.Label.CLOSET_DOOR && t.closets.contains(it.opening.first.id) },
            doorKinds = kindsOf(t, TapSketch.Label.DOOR),
            closetDoorKinds = kindsOf(t, TapSketch.Label.CLOSET_DOOR),
        )
    }

    /** Widths of one kind of opening in this snapshot, in placement order.
     *  Filtering the same way keeps widths paired 1:1 with their kinds. */
    private fun widthsOf(t: TapSketch.Snapshot, label: TapSketch.Label): List<Float> =
        t.placed.filter { it.opening.label == label }.map { it.widthM }
    /**
     * Uses the same filter and order as widthsOf, so kinds[i] belongs to widths[i]. A single swing
     * door yields an empty word.
     */
    private fun kindsOf(t: TapSketch.Snapshot, label: TapSketch.Label): List<String> =
        t.placed.filter { it.opening.label == label }.map { doorWords(it.style) }

    /** Door style as lowercase words; a single swing door is empty. */
    fun doorWords(s: TapSketch.DoorStyle?): String =
        if (s == null) "" else if (s.type == TapSketch.DoorType.SWING) (if (s.double) "double" else "") else
            (if (s.double) "double " else "") + s.type.display.lowercase(Locale.US)

    private fun fi(m: Float) = TapSketch.feetInches(m)

    /**
     * Rounded to whole square feet with US grouping: 20 m² gives "215 sq ft", 150 m² gives "1,615
     * sq ft".
     */
    internal fun sqFt(m2: Float): String =
        "%,d".format(Locale.US, Math.round(m2 * SQ_FT_PER_M2)) + " sq ft"

    /** The measurement lines one room prints as on the rooms page. */
    fun lines(r: RoomFacts): List<String> {
        val out = mutableListOf<String>()
        // "Held" replaces the size. A NaN width drops the size line, and depth is not checked
        // separately.
        out += listOfNotNull(
            if (r.held) "Size still being checked"
            else if (r.widthM.isNaN()) null else "${fi(r.widthM)} × ${fi(r.depthM)}",
            "floor ${sqFt(r.floorM2)}",
            "perimeter ${fi(r.perimeterM)}",
        ).joinToString(" · ")
        // Example: a 14 m perimeter × 2.4 m height = 33.6 m², printed as 362 sq ft.
        val wall = if (r.wallHeightM.isNaN()) null
        else "walls ${sqFt(r.perimeterM * r.wallHeightM)} (perimeter × height, openings not taken off)"
        val plus = listOfNotNull(r.ceiling, wall)
        if (plus.isNotEmpty()) out += plus.joinToString(" · ")
        val openingLines = mutableListOf<String>()
        fun group(word: String, widths: List<Float>, kinds: List<String> = emptyList()) {
            if (widths.isNotEmpty())
                // A missing or empty kind prints the width alone. Openings and windows pass no
                // kinds.
                openingLines += "$word " + widths.mapIndexed { i, w ->
                    fi(w) + (kinds.getOrNull(i)?.takeIf { it.isNotEmpty() }?.let { " $it" } ?: "")
                }.joinToString(", ")
        }
        group("Doors", r.doors, r.doorKinds)
        group("Openings", r.openings)
        group("Closet doors", r.closetDoors, r.closetDoorKinds)
        group("Windows", r.windows)
        if (openingLines.isNotEmpty()) out += openingLines.joinToString(" · ")
        val fixtures = mutableListOf<String>()
        if (r.runs.isNotEmpty())
            fixtures += r.runs.joinToString(", ") { (label, w) -> "$label ${fi(w)}" }
        if (r.flights > 0) fixtures += if (r.flights == 1) "Stairs: 1 flight" else "Stairs: ${r.flights} flights"
        if (r.closets > 0) fixtures += if (r.closets == 1) "1 closet" else "${r.closets} closets"
        if (fixtures.isNotEmpty()) out += fixtures.joinToString(" · ")
        return out
    }

    // ── Shared geometry ──────────────────────────────────────────────────
    /** Largest scale whose plan fits the drawing area on BOTH axes, with
     *  [pad] points of margin around it; the smallest scale when none fits.
     *  Returns (pt per ft, label). */
    fun pdfScale(extentM: FloatArray, w: Float, h: Float, pad: Float): Pair<Float, String> {
        // SCALES runs largest first, so the first fit is the largest. A 10 m × 8 m plan in 532 ×
        // 628 pt with 22 pt pad fails at 1/4" (590.6 + 44 > 532) and fits at 1/8" (339.3 and
        // 280.2).
        for ((ptPerFt, label) in SCALES) {
            val ptPerM = ptPerFt / FT_M
            if (extentM[0] * ptPerM + 2 * pad <= w && extentM[1] * ptPerM + 2 * pad <= h)
                return ptPerFt to label
        }
        // When nothing fits, the plan is drawn at 1/32" anyway and can run past the drawing area.
        return SCALES.last()
    }

    /** Ten-foot scale bar in five 2 ft segments, every other one filled,
     *  outlined, with 0 / 5 / 10 ft ticks below and [note] above. */
    private fun drawScaleBar(canvas: Canvas, x: Float, y: Float, pxPerFt: Float, barH: Float, text: Paint, note: String) {
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = NAVY; style = Paint.Style.FILL }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = NAVY; style = Paint.Style.STROKE; strokeWidth = barH / 6f
        }
        // Fills segments 0, 2 and 4, so three of the five are solid.
        for (i in 0 until 5) {
            val bx = x + i * 2 * pxPerFt
            if (i % 2 == 0) canvas.drawRect(bx, y, bx + 2 * pxPerFt, y + barH, fill)
        }
        val end = x + 10 * pxPerFt
        // The outline is drawn after the fills so it sits on top of them.
        canvas.drawRect(x, y, end, y + barH, stroke)
        val baseline = y + barH + text.textSize * 1.1f
        fun ticked(s: String, tx: Float) = canvas.drawText(s, tx - text.measureText(s) / 2f, baseline, text)
        ticked("0", x)
        ticked("5", 5 * pxPerFt + x)
        // Centred on the number, the unit trails to the right
        canvas.drawText("10 ft", end - text.measureText("10") / 2f, baseline, text)
        canvas.drawText(note, x, y - text.textSize * 0.5f, text)
    }

    fun subtitle(rooms: List<RoomFacts>, date: String): String {
        // Summed in Double so many rooms add up before a single rounding in sqFt.
        var floor = 0.0
        for (r in rooms) floor += r.floorM2
        // From here on `rooms` is the count text, not the list.
        val rooms = if (rooms.size == 1) "1 room" else "${rooms.size} rooms"
        return "$rooms · ${sqFt(floor.toFloat())} of floor · $date"
    }

    // ── The PDF ──────────────────────────────────────────────────────────
    /** One plan page: a level's snapshot, its rooms, and an optional level label. */
    class Sheet(val snap: TapCapture.CaptureSnapshot, val rooms: List<RoomFacts>, val level: String?)

    /** Single-level convenience: one unlabeled sheet. */
    fun write(out: OutputStream, c: TapCapture.CaptureSnapshot, rooms: List<RoomFacts>, title: String, date: String, appVersion: String) =
        write(out, listOf(Sheet(c, rooms, null)), title, date, appVersion)

    /** One plan sheet per level, each at the largest scale that fits it,
     *  then the rooms pages covering all levels, with a level header on the
     *  first room of each labeled sheet. */
    fun write(out: OutputStream, sheets: List<Sheet>, title: String, date: String, appVersion: String) {
        val pdf = PdfDocument()
        /**
         * The finally closes the native document even when drawing or writing fails.
         */
        try {
            val size = 20f
            val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = NAVY; textSize = size; typeface = Typeface.DEFAULT_BOLD }
            val roomHead = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = NAVY; textSize = 12f; typeface = Typeface.DEFAULT_BOLD }
            val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = INK; textSize = 9.5f }
            val small = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = MUTED; textSize = 8f }
            val rule = Paint().apply { color = RULE; strokeWidth = 0.8f }
            // Page numbers run on from the plan sheets through the rooms pages, starting at 1.
            var pageNo = 0
            val hw = PAGE_W - 2 * MARGIN

            for (sheet in sheets) {
                pageNo++
                val draw = sheet.snap
                val tape = pdf.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNo).create())
                val canvas = tape.canvas

                // ── Page header: title + level label, date+area under it, a rule
                val headerTitle = if (sheet.level != null) "$title – ${sheet.level}" else title
                canvas.drawText(headerTitle, MARGIN, MARGIN + 16f, labelPaint)
                canvas.drawText(subtitle(sheet.rooms, date), MARGIN, MARGIN + 32f, small)
                canvas.drawLine(MARGIN, MARGIN + 42f, PAGE_W - MARGIN, MARGIN + 42f, rule)

                // ── Large plan at the largest listed scale that fits
                val hh = PAGE_H - (MARGIN + 50f) - 74f
                val plan = SketchPlan(false, PLAN_DENSITY, false)
                // The drawing area is 532 × 628 pt: 792 − 90 header − 74 for the bar and footer.
                val (ptPerFt, label) = pdfScale(plan.printExtentM(draw), hw, hh, PDF_PAD)
                val ptPerM = ptPerFt / FT_M
                // The translate puts the plan origin at the drawing area's top-left. Restore keeps
                // the header, bar and footer in page coordinates.
                canvas.save()
                canvas.translate(MARGIN, MARGIN + 50f)
                plan.drawPrint(canvas, draw, hw, hh, ptPerM)
                canvas.restore()

                // ── Scale bar + note
                val sy = PAGE_H - 62f
                // The bar is 10 × ptPerFt long, for example 90 pt at 1/8".
                drawScaleBar(
                    canvas, MARGIN, sy, ptPerFt, 4f, small,
                    "Scale $label when printed at 100% (actual size, not fit to page)",
                )
                writeFooter(small, appVersion, pageNo, canvas)
                // PdfDocument allows one open page at a time, so each page is finished before the
                // next startPage.
                pdf.finishPage(tape)
            }

            // ── Rooms pages
            pageNo++
            var tape = pdf.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNo).create())
            var canvas = tape.canvas
            canvas.drawText("Rooms", MARGIN, MARGIN + 16f, labelPaint)
            var y = MARGIN + 44f
            // One flat room queue; the first room of each sheet carries that
            // sheet's level label (null for unlabeled sheets).
            val queue = mutableListOf<Pair<RoomFacts, String?>>()
            for (sheet in sheets)
                // Only a sheet's first room carries its level, so a sheet with no rooms leaves no
                // level header here.
                sheet.rooms.forEachIndexed { i, r -> queue += r to if (i == 0) sheet.level else null }
            for ((r, groupLabel) in queue) {
                val roomLines = lines(r).flatMap { wrap(it, hw, body) }
                // Rough height of this room's block, checked before drawing so that a room is
                // moved whole to a fresh page rather than split.
                val needed = 18f + (if (groupLabel != null) 22f else 0f) + roomLines.size * 13f + 10f
                // 792 − 44 = 748 pt keeps room text above the footer baseline at 766 pt.
                if (y + needed > PAGE_H - 44f) {
                    writeFooter(small, appVersion, pageNo, canvas)
                    pdf.finishPage(tape)
                    pageNo++
                    tape = pdf.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNo).create())
                    canvas = tape.canvas
                    // Continuation pages start higher because they have no "Rooms" heading.
                    y = MARGIN + 16f
                }
                if (groupLabel != null) {
                    canvas.drawText(groupLabel, MARGIN, y + 2f, labelPaint)
                    y += 22f
                }
                canvas.drawText(r.name, MARGIN, y, roomHead); y += 16f
                for (l in roomLines) { canvas.drawText(l, MARGIN, y, body); y += 13f }
                y += 4f
                canvas.drawLine(MARGIN, y, PAGE_W - MARGIN, y, rule); y += 16f
            }
            // The last rooms page is always footered and finished, even when no room was queued.
            writeFooter(small, appVersion, pageNo, canvas)
            pdf.finishPage(tape)
            // Written only after every page is finished, including the last rooms page.
            pdf.writeTo(out)
        } finally {
            pdf.close()
        }
    }

    private fun writeFooter(small: Paint, appVersion: String, pageNo: Int, canvas: Canvas) {
        canvas.drawText(
            "Inside wall-to-wall, in feet and inches; walls drawn 4 in thick. " +
                "A wall typed from a tape shows the tape's length.",
            MARGIN, PAGE_H - 26f, small,
        )
        val stamp = "Plotnote $appVersion · page $pageNo"
        // Right-aligned by its measured width.
        canvas.drawText(stamp, PAGE_W - MARGIN - small.measureText(stamp), PAGE_H - 26f, small)
    }

    // ── The JPEG
    private val JPEG_PX_PER_FT = listOf(48, 36, 24, 18, 12, 8, 6)
    private const val JPEG_DENSITY = 1.8f
    const val JPEG_MAX_PX = 3200    // largest side of the JPEG, pixels

    /** Pixels-per-foot for the JPEG, largest that fits the size limit. */
    fun jpegPxPerFt(extentM: FloatArray): Int {
        // Same largest-first search as pdfScale. Header and footer bands count only against
        // height. A 10 m × 8 m plan fits at 48 px/ft: 1755 px wide and 1720 px tall.
        for (px in JPEG_PX_PER_FT) {
            val pxPerM = px / FT_M
            if (extentM[0] * pxPerM + 2 * JPEG_PAD <= JPEG_MAX_PX &&
                extentM[1] * pxPerM + 2 * JPEG_PAD + JPEG_HEAD + JPEG_FOOT <= JPEG_MAX_PX)
                return px
        }
        // The fallback can exceed JPEG_MAX_PX on a very large plan.
        return JPEG_PX_PER_FT.last()
    }
    private const val JPEG_PAD = 90f
    private const val JPEG_HEAD = 150f
    private const val JPEG_FOOT = 130f

    fun writeJpeg(out: OutputStream, c: TapCapture.CaptureSnapshot, rooms: List<RoomFacts>, title: String, date: String, appVersion: String) {
        // Canvas sized from the plan's extent, at least 1200 px wide
        val plan = SketchPlan(false, JPEG_DENSITY, false)
        val ext = plan.printExtentM(c)
        val px = jpegPxPerFt(ext)
        val pxPerM = px / FT_M
        val planW = (ext[0] * pxPerM + 2 * JPEG_PAD)
        val planH = (ext[1] * pxPerM + 2 * JPEG_PAD)
        // At least 1200 px wide so the title and subtitle have room. A narrower plan is centred by
        // the translate below.
        val w = max(planW, 1200f).toInt()
        val h = (planH + JPEG_HEAD + JPEG_FOOT).toInt()
        // RGB_565 has no alpha channel and uses 2 bytes per pixel; 3200 × 3200 is about 20 MB.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        try {
            val cv = Canvas(bmp)
            // -1 is opaque white, the background under the plan.
            cv.drawColor(-0x1)
            val head = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = NAVY; textSize = 46f; typeface = Typeface.DEFAULT_BOLD }
            val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = MUTED; textSize = 26f }
            cv.drawText(title, JPEG_PAD, 70f, head)
            cv.drawText(subtitle(rooms, date), JPEG_PAD, 112f, sub)
            cv.save(); cv.translate((w - planW) / 2f, JPEG_HEAD); plan.drawPrint(cv, c, planW, planH, pxPerM); cv.restore()
            // Bar length is 10 × px, for example 480 px at 48 px/ft.
            drawScaleBar(cv, JPEG_PAD, planH + JPEG_HEAD + 20f, px.toFloat(), 14f, sub, "Scale: $px px = 1 ft")
            cv.drawText("Inside wall-to-wall, walls drawn 4 in thick. " + "Plotnote $appVersion", JPEG_PAD, h - 24f, sub)
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
        } finally {
            // Frees the pixel memory even when drawing or compressing throws.
            bmp.recycle()
        }
    }

    private fun wrap(text: String, width: Float, paint: Paint): List<String> {
        // Fast path; an empty string also returns as one empty line. A word wider than the width
        // stays whole on its own line.
        if (paint.measureText(text) <= width) return listOf(text)
        val out = mutableListOf<String>()
        var line = ""
        for (word in text.split(' ')) {
            val cand = if (line.isEmpty()) word else "$line $word"
            // The isNotEmpty check keeps an over-wide first word from emitting an empty line.
            if (paint.measureText(cand) > width && line.isNotEmpty()) { out += line; line = word }
            else line = cand
        }
        if (line.isNotEmpty()) out += line
        return out
    }
}
