/*
 * Turns typed lengths in feet, inches or both into metres. It returns null for text it does not
 * recognise, for zero or negative lengths, and when the inches part of a feet-and-inches value is
 * 12 or more.
 */
package com.solnovo.arcapture

import java.util.Locale

object FeetInches {
    // A bare number above this is taken as inches, otherwise as feet.
    const val BARE_INCHES_ABOVE = 50f

    const val FEET_TO_M = 0.3048f

    /**
     * For example, "5' 7\"" or "5-7" gives 5 + 7/12 ≈ 5.583 ft, which is about 1.702 m.
     */
    private val both = Regex("""^(\d+(?:\.\d+)?)\s*(?:'|’|ft|feet|f|-)\s*(\d+(?:\.\d+)?)\s*(?:"|”|''|in|inch|inches|i)?$""")
    private val feetOnly = Regex("""^(\d+(?:\.\d+)?)\s*(?:'|’|ft|feet)$""")
    private val inchesOnly = Regex("""^(\d+(?:\.\d+)?)\s*(?:"|”|''|in|inch|inches)$""")
    private val bare = Regex("""^(\d+(?:\.\d+)?)$""")

    fun parse(text: String): Float? {
        val t = text.trim().lowercase(Locale.US)
        if (t.isEmpty()) return null
        val feet: Float? = when {
            both.find(t) != null -> both.find(t)!!.let { m ->
                val ft = m.groupValues[1].toFloatOrNull() ?: return null
                val `in` = m.groupValues[2].toFloatOrNull() ?: return null
                if (`in` >= 12f) return null
                ft + `in` / 12f
            }
            feetOnly.find(t) != null -> feetOnly.find(t)?.groupValues?.get(1)?.toFloatOrNull()
            inchesOnly.find(t) != null -> inchesOnly.find(t)?.groupValues?.get(1)?.toFloatOrNull()?.let { it / 12f }
            // "60" is read as inches and gives 5 ft, which is 1.524 m, while "6" is read as 6 ft.
            bare.find(t) != null -> bare.find(t)?.groupValues?.get(1)?.toFloatOrNull()?.let { n ->
                if (n > BARE_INCHES_ABOVE) n / 12f else n
            }
            else -> null
        }
        // Zero and infinite values are rejected before the conversion to metres.
        return feet?.takeIf { it.isFinite() && it > 0f }?.times(FEET_TO_M)
    }
}
