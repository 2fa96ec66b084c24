package com.solnovo.arcapture

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * MiniMapView — a small live map: the current floor's tapped plan, an
 * elevation plot in exterior mode, or a hint while nothing has been tapped.
 */
class MiniMapView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var snap: OccupancyMap.Snapshot? = null
    private var taps: TapCapture.CaptureSnapshot? = null
    private val plan = SketchPlan(showGrid = true,
        density = resources.displayMetrics.density, showFloorLabels = true)
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = plan.palette.background }
    private val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = plan.palette.muted
        textAlign = Paint.Align.CENTER
        // Scaled by density and the user's font scale, so 13 at density 3 and scale 1.15 gives
        // about 45 px.
        textSize = 13f * resources.displayMetrics.density * resources.configuration.fontScale
    }
    private val elevationPlot = ElevationPlot(resources.displayMetrics.density,
        dark = Color.luminance(plan.palette.background) < 0.5f, compact = true, fontScale = resources.configuration.fontScale)

    /** In exterior mode the view draws the elevation plot instead of the plan. */
    private var exteriorOn = false
    private var elevation: Exterior.Elevation? = null

    fun update(snapshot: OccupancyMap.Snapshot) {
        snap = snapshot
        invalidate()
    }

    /** Corners to ring and openings to mark on the plan; redraws only on change. */
    fun setMarks(corners: Set<Int>, openings: Set<Pair<Int, Int>>) {
        // Set equality compares contents, so passing equal new sets does not trigger a redraw.
        if (plan.ringCorners == corners && plan.markOpenings == openings) return
        plan.ringCorners = corners
        plan.markOpenings = openings
        invalidate()
    }

    /** Spot marks drawn on the plan. */
    fun setSpots(spots: List<SketchPlan.SpotMark>) {
        plan.spots = spots
        invalidate()
    }

    /** Switches to the elevation plot of [e] while [on]. */
    fun setElevation(on: Boolean, e: Exterior.Elevation?) {
        exteriorOn = on
        elevation = e
        invalidate()
    }

    /** The tapped rooms to draw. */
    fun setCapture(snapshot: TapCapture.CaptureSnapshot?) {
        taps = snapshot
        invalidate()
    }

    /** True when the room has anything tapped to draw. */
    private fun hasContent(t: TapSketch.Snapshot): Boolean =
        t.corners.isNotEmpty() || t.items.isNotEmpty() || t.walls.isNotEmpty() ||
            t.pending != null || t.wallEnds.isNotEmpty() || t.stairs.isNotEmpty() ||
            t.pendingStairs.isNotEmpty() || t.cabinets.isNotEmpty()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val corner = 10f * resources.displayMetrics.density
        // The rounded background (10 dp corners) is painted first in every mode.
        canvas.drawRoundRect(0f, 0f, w, h, corner, corner, bgPaint)

        // Exterior mode draws the plot even when elevation is null, and never reaches the plan or
        // the hint.
        if (exteriorOn) {
            elevationPlot.draw(canvas, w, h, elevation)
            return
        }

        // Draw the plan once any room has content; otherwise show the hint.
        val t = taps
        // The == true turns a null capture into false, so no capture or no room with content falls
        // through to the hint.
        val withContent = t?.rooms?.any { hasContent(it) } == true
        if (withContent && t != null) {
            // The camera position maps into the current room's reference frame with Z negated;
            // with no snapshot yet, current is null.
            val current = snap?.let { t.currentRoom.toReference(it.camX, -it.camZ) }
            plan.draw(canvas, t, w, h, current)
        } else {
            // drawText takes a baseline, so shifting down by 0.35 of the text size roughly centres
            // the glyphs; at 26 px that is about 9 px.
            canvas.drawText("tap a corner", w / 2f, h / 2f + hintPaint.textSize * 0.35f, hintPaint)
        }
    }

    companion object {
        fun feetInches(metres: Float): String = TapSketch.feetInches(metres)
    }
}
