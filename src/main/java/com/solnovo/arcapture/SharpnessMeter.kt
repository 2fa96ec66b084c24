package com.solnovo.arcapture

import android.media.Image
import java.util.Locale
import kotlin.math.abs

/**
 * Measures how sharp the first plane of an image is, cheaply, from the edge
 * energy over a coarse grid.
 */
object SharpnessMeter {

    /**
     * sharpness is coarse relative to brightness: coarse 12 at brightness 120 gives 10 percent.
     */
    class Reading(
        val fine: Float,
        val coarse: Float,
        val brightness: Float,
    ) {
        /** Coarse edge energy relative to brightness, in percent. */
        val sharpness: Float get() = if (brightness > 0) coarse / brightness * 100f else Float.NaN

        /** Fine edge energy against coarse edge energy. */
        val ratio: Float get() = if (coarse > 0) fine / coarse else Float.NaN
    }

    /** The reading and the camera settings as one log line; missing values show as "-". */
    fun logLine(
        r: Reading,
        blurred: Boolean,
        tracking: String,
        iso: Int?,
        exposureNs: Long?,
        focusDiopters: Float?,
    ): String {
        // NaN, from zero brightness or zero coarse, prints as "-".
        fun n(v: Float, f: String) = if (v.isNaN()) "-" else "%${f}".format(Locale.US, v)
        // Nanoseconds to milliseconds: 16_666_667 ns prints as "16.7".
        val exposure = if (exposureNs == null) "-" else "%.1f".format(Locale.US, exposureNs / 1e6)
        val focus = if (focusDiopters == null) "-" else n(focusDiopters, ".2f")
        return "sharpness %s blurred=%s tracking=%s".format(
            Locale.US, n(r.sharpness, ".1f"), blurred, tracking,
        ) + " ratio ${n(r.ratio, ".2f")} lum ${n(r.brightness, ".0f")}" +
            " iso ${iso ?: "-"} exp $exposure focus $focus"
    }

    /**
     * @param grid sampling stride: read every Nth pixel in each direction
     * @return null for images smaller than 64x64
     */
    fun measure(image: Image, grid: Int = 8): Reading? {
        val plane = image.planes[0]
        val buf = plane.buffer
        val w = image.width
        val h = image.height
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        // With a 16 px margin each side, 64 px leaves at least one sample per axis.
        if (w < 64 || h < 64) return null

        var fine = 0L
        var coarse = 0L
        var brightness = 0L
        var count = 0
        val margin = 16 // stay off the very edge, so neighbours 8 away stay inside
        var y = margin
        while (y < h - margin) {
            val row = y * rowStride
            var x = margin
            while (x < w - margin) {
                val idx = row + x * pixelStride
                // Masking reads the byte as unsigned, 0 to 255.
                val c = buf[idx].toInt() and 0xFF
                // Four times the centre minus its four neighbours 2 px away; flat areas give 0.
                fine += abs(c * 4 -
                    (buf[idx - 2 * pixelStride].toInt() and 0xFF) -
                    (buf[idx + 2 * pixelStride].toInt() and 0xFF) -
                    (buf[idx - 2 * rowStride].toInt() and 0xFF) -
                    (buf[idx + 2 * rowStride].toInt() and 0xFF))
                // The same difference with neighbours 8 px away, which responds to wider edges.
                coarse += abs(c * 4 -
                    (buf[idx - 8 * pixelStride].toInt() and 0xFF) -
                    (buf[idx + 8 * pixelStride].toInt() and 0xFF) -
                    (buf[idx - 8 * rowStride].toInt() and 0xFF) -
                    (buf[idx + 8 * rowStride].toInt() and 0xFF))
                brightness += c
                count++
                x += grid
            }
            y += grid
        }
        if (count == 0) return null
        // Sums are averaged per sample, so size doesn't scale the result: 640x480 at grid 8
        // samples 76 by 56, 4256 points.
        return Reading(
            (fine.toDouble() / count).toFloat(),
            (coarse.toDouble() / count).toFloat(),
            (brightness.toDouble() / count).toFloat(),
        )
    }
}
