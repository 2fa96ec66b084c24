package com.solnovo.arcapture

import java.net.URLEncoder

/**
 * Outside-in capture metadata: start choices and claim links. Starting a capture carries
 * no claim.
 */
object OutsideInScrivn {
    /** Public scan guide address. */
    const val GUIDE = "claims-portal.example/scan-guide"
    /**
     * Appended to an origin to form the claims-area fallback.
     */
    const val CLAIMS_PATH = "/claims"
    const val AR_EXTERIOR = false

    /** Start choices carry neither a claim nor a selected account. The third choice is the
     * exterior AR scan only when [arExterior] is set. */
    fun startChoices(arExterior: Boolean = false): List<Choice> = buildList {
        // The list always holds three entries, and only the third depends on arExterior.
        add(Choice.SKETCH_ONLY)
        add(Choice.SKETCH_AND_WALK)
        add(if (arExterior) Choice.EXTERIOR_AR else Choice.OUTSIDE_IN_SCRIVN)
    }

    /** Claim link for [id]; the identifier is URL-encoded before use. */
    fun claimUrl(origin: String, id: String): String =
        "$origin/claim?id=${URLEncoder.encode(id, "UTF-8")}&sketch=1"

    enum class Choice { SKETCH_ONLY, SKETCH_AND_WALK, OUTSIDE_IN_SCRIVN, EXTERIOR_AR }

    /**
     * Used only when no origin is supplied.
     */
    private const val OPEN_FALLBACK_ORIGIN = "https://claims-portal.example"

    /** A user-chosen claim and every fact needed to revalidate it before use. */
    data class Claim(val origin: String, val organization: String, val id: String, val url: String?)

    /** Routes to the selected claim only when origin and organization still match its own
     * account binding; otherwise returns the claims area. The claim's own URL is used only
     * when it lies under [origin]. Returns a URL STRING only. */
    fun openUrl(origin: String?, organization: String?, claim: Claim?): String {
        /**
         * Both origin and organization must equal the claim's own binding. A null organization
         * never matches, because Claim.organization is non-null.
         */
        if (origin != null && claim != null &&
            claim.origin == origin && claim.organization == organization) {
            // Matching on "$origin/" with the slash keeps out a URL whose host merely begins with
            // the origin text. A null or foreign URL falls back to the built claim link.
            return claim.url?.takeIf { it.startsWith("$origin/") } ?: claimUrl(origin, claim.id)
        }
        /**
         * On any mismatch the result leads to the claims area and carries no claim id.
         */
        return (origin ?: OPEN_FALLBACK_ORIGIN) + CLAIMS_PATH
    }
}
