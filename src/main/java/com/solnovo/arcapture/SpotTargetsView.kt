package com.solnovo.arcapture

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Draws the spot targets over the preview: a white ring for a wanted spot, an amber dot with a
 * progress arc for a spot in progress, and a green dot with a tick for a finished one. While the
 * first frame value is below 0.5 an amber arrow near the view's edge points along the given
 * direction. Touches are not consumed.
 */
class SpotTargetsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val dp = resources.displayMetrics.density
    /**
     * show() can run off the UI thread; the whole array is swapped at once, and onDraw reads it
     * once so one pass never mixes two frames.
     */
    @Volatile private var frame = FloatArray(0)

    private val wanted = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 3f * dp; color = 0xFFFFFFFF.toInt()
        setShadowLayer(4f * dp, 0f, 0f, 0x99000000.toInt())
    }
    private val next = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = AMBER
        setShadowLayer(5f * dp, 0f, 0f, 0x99000000.toInt())
    }
    private val nextRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 3f * dp; color = 0xFFFFFFFF.toInt()
    }
    private val done = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = GREEN
        setShadowLayer(4f * dp, 0f, 0f, 0x99000000.toInt())
    }
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 3f * dp; color = 0xFFFFFFFF.toInt()
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val filling = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 4f * dp; color = 0xFFFFFFFF.toInt()
        strokeCap = Paint.Cap.ROUND
        setShadowLayer(4f * dp, 0f, 0f, 0x99000000.toInt())
    }
    private val arc = RectF()
    private val arrow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = AMBER
        setShadowLayer(5f * dp, 0f, 0f, 0x99000000.toInt())
    }
    private val path = Path()

    init {
        // Shadow layers render most reliably on a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * Post the latest frame — [flag, arrowX, arrowY, (x, y, state)…], view pixels — to repaint
     * on the next display frame. State 0 is wanted, 1..2 in progress, 2 done.
     */
    fun show(dots: FloatArray) {
        frame = dots
        postInvalidateOnAnimation()
    }

    /**
     * Returning false lets every touch fall through to the views underneath.
     */
    override fun onTouchEvent(event: MotionEvent) = false

    override fun onDraw(canvas: Canvas) {
        val d = frame
        // Without the three header values there is neither an arrow nor any dots, so nothing is
        // drawn.
        if (d.size < 3) return
        var i = 3
        // Only whole (x, y, state) triples are read; a trailing partial triple is ignored.
        while (i + 2 < d.size) {
            val cx = d[i]
            val cy = d[i + 1]
            val p = d[i + 2]
            // States are compared exactly: values outside 0, [1, 2) and 2, such as 0.5 or 3, draw
            // nothing.
            if (p == 0f) canvas.drawCircle(cx, cy, 13f * dp, wanted)
            else if (p >= 1f && p < 2f) {
                // In progress: solid amber dot + white ring, and a progress arc sweeping
                // clockwise from 12 o'clock.
                canvas.drawCircle(cx, cy, 15f * dp, next)
                canvas.drawCircle(cx, cy, 15f * dp, nextRing)
                // Progress is the fraction above 1, e.g. state 1.25 sweeps 90°.
                val sweep = p - 1f
                // Near-zero progress draws no arc, not a tiny stub.
                if (sweep > 0.01f) {
                    val r = 22f * dp
                    arc.set(cx - r, cy - r, cx + r, cy + r)
                    canvas.drawArc(arc, -90f, 360f * sweep, false, filling)
                }
            }
            else if (p == 2f) {
                // Done: solid green dot with a tick.
                canvas.drawCircle(cx, cy, 12f * dp, done)
                path.reset()
                path.moveTo(cx - 5.5f * dp, cy + 0.5f * dp)
                path.lineTo(cx - 1.5f * dp, cy + 4.5f * dp)
                path.lineTo(cx + 6f * dp, cy - 4f * dp)
                canvas.drawPath(path, tick)
            }
            i += 3
        }
        // Direction arrow on a ring around the view center.
        if (d[0] < 0.5f) {
            val ex = d[1]
            // Y is negated because view y grows downward, so a positive arrowY points toward the
            // top.
            val ey = -d[2]
            val mag = Math.hypot(ex.toDouble(), ey.toDouble()).toFloat()
            // A zero vector has no direction and would divide by zero, so no arrow is drawn.
            if (mag > 1e-3f) {
                val ux = ex / mag
                val uy = ey / mag
                val cx = width / 2f
                val cy = height / 2f
                // The tip sits at 0.36 of the shorter side from the center, e.g. 388.8 px in a
                // 1080×1920 view.
                val ring = 0.36f * minOf(width, height)
                val tx = cx + ux * ring
                val ty = cy + uy * ring
                val len = 22f * dp
                path.reset()
                path.moveTo(tx, ty)
                // Base corners are len back along the direction and ±0.6·len along the
                // perpendicular (−uy, ux), a 22 dp long, 26.4 dp wide triangle.
                path.lineTo(tx - ux * len - uy * len * 0.6f, ty - uy * len + ux * len * 0.6f)
                path.lineTo(tx - ux * len + uy * len * 0.6f, ty - uy * len - ux * len * 0.6f)
                path.close()
                canvas.drawPath(path, arrow)
            }
        }
    }

    companion object {
        private const val AMBER = 0xFFF0A93E.toInt()
        private const val GREEN = 0xFF33E06A.toInt()
    }
}
