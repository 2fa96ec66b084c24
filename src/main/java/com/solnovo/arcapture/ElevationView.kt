package com.solnovo.arcapture

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Shows one wall's elevation drawing, with the building plan inset. Sideways flings and taps on the
 * length label are reported through [onSwipe] and [onTapeLength].
 */
class ElevationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var elevation: Exterior.Elevation? = null
    private var plan: ElevationPlot.Plan? = null
    /**
     * Always drawn in light mode, matching the white background painted in onDraw.
     */
    private val plot = ElevationPlot(resources.displayMetrics.density, false, false, resources.configuration.fontScale)

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down lets the detector go on to report taps and flings.
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Only the length label responds to a tap.
            val t = plot.lengthLabel ?: return false
            // The rectangle is from the last frame. It is null when no elevation was drawn.
            return if (t.contains(e.x, e.y)) { onTapeLength(); true } else false
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            // The start event can be null, and then no direction can be known.
            e1 ?: return false
            val dx = e2.x - e1.x
            // A fling must travel at least 80 dp sideways, and farther sideways than vertically.
            if (abs(dx) < 80 * resources.displayMetrics.density || abs(dx) < abs(e2.y - e1.y)) return false
            // A leftward fling, with negative dx, reports +1.
            onSwipe(if (dx < 0) 1 else -1)
            return true
        }
    })

    /** One to the right, or minus one to the left. */
    var onSwipe: (Int) -> Unit = { _ -> }

    /** The length line was tapped. */
    var onTapeLength: () -> Unit = {}

    fun set(e: Exterior.Elevation?, p: ElevationPlot.Plan?) { elevation = e; plan = p; invalidate() }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.WHITE)
        plot.draw(canvas, width.toFloat(), height.toFloat(), elevation, plan)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestures.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
        // Every event is consumed so the detector sees whole gestures.
        return true
    }

    // Called on ACTION_UP so the view reports its clicks for accessibility.
    override fun performClick(): Boolean { super.performClick(); return true }
}
