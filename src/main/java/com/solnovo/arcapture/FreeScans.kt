package com.solnovo.arcapture

import java.time.Instant

/**
 * The free-scans accounting, kept free of Android. The server's count is the
 * one that matters; this only decides from the last known copy when offline.
 */
object FreeScans {

    /** What the backend allows for this account, as last known. */
    data class Known(
        val unlimited: Boolean,
        val used: Int,
        val limit: Int?,
        /** epoch ms when the next period starts; the backend sends ISO-8601 */
        val resetsAtMillis: Long,
        val summary: String,
    )

    sealed class Decision {
        object Go : Decision()
        data class Refuse(val message: String) : Decision()
    }

    /** The page a refusal points at. */
    const val PLAN_PAGE = "scans.example/scan"

    /** Builds the remembered state straight from a poll. */
    fun known(a: ScrivnApi.Allowance): Known = Known(
        unlimited = a.unlimited,
        used = a.used,
        limit = a.limit,
        resetsAtMillis = parseMillis(a.resetsAt),
        summary = a.summary,
    )

    /** 0 when the string cannot be parsed. */
    fun parseMillis(iso: String): Long =
        try { Instant.parse(iso).toEpochMilli() } catch (e: Exception) { 0L }

    /**
     * The offline guard, deciding from the saved copy: a copy whose period has
     * passed no longer refuses, and a use already counted always goes.
     */
    fun offline(known: Known?, alreadyCounted: Boolean, now: Long): Decision {
        // An already counted use always goes. With no saved copy there is nothing to refuse on,
        // and unlimited never refuses.
        if (alreadyCounted || known == null || known.unlimited) return Decision.Go
        // A null limit is treated like unlimited.
        val limit = known.limit ?: return Decision.Go
        // An unparseable reset time is stored as 0, so every now passes this check and the guard
        // never refuses.
        if (now >= known.resetsAtMillis) return Decision.Go  // allowance refilled
        // For example, with limit 5, used 4 goes and used 5 is refused.
        if (known.used < limit) return Decision.Go
        return Decision.Refuse(refusal(limit))
    }

    /**
     * Counts one offline use into the saved copy. A remembered state whose
     * period has rolled over restarts its count at 1.
     */
    fun afterOfflineUse(known: Known?, now: Long): Known? {
        if (known == null || known.unlimited) return known
        // A rolled-over copy counts this use as the first of the new period. Unlimited copies are
        // never counted.
        return if (now >= known.resetsAtMillis) known.copy(used = 1)
        else known.copy(used = known.used + 1)
    }

    /** Shown when a free allowance has run out. */
    fun refusal(limit: Int): String =
        "You've used your $limit free scans this month. For unlimited scans, " +
        "see the Example Scan plan at $PLAN_PAGE."
}
