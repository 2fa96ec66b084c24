package com.solnovo.arcapture

import java.net.URLDecoder

/**
 * Pure helpers for everything the app does *before* it has a Bearer token: reading the pairing
 * code the web app shows, and parsing the `/pair?code=` link that carries it.
 */
object Pairing {
    /** The characters a pairing code may contain: no I, L, O, 0 or 1. */
    const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    const val CODE_LENGTH = 8

    /** The origin a bare code pairs against. */
    const val DEFAULT_ORIGIN = "https://pairing.example"

    /** The hosted instance — the only host a pairing link may name by default. */
    const val SCRIVN_HOST = "pairing.example"

    /**
     * Normalises what a user types into the canonical pairing code, or returns null when it isn't
     * one. People copy codes in every shape the web shows them — lowercase, grouped by the
     * dash/space rendering, or with stray whitespace — so all three are folded away before the
     * alphabet check.
     */
    fun normaliseCode(input: String): String? {
        val cleaned = buildString {
            for (c in input.uppercase()) {
                if (c == ' ' || c == '-') continue
                append(c)
            }
        }
        if (cleaned.length != CODE_LENGTH) return null
        if (cleaned.any { it !in ALPHABET }) return null
        return cleaned
    }

    /** Renders a canonical code grouped as the web displays it ("ABCD-EFGH"). */
    fun formatCode(letters: String): String =
        if (letters.length == CODE_LENGTH) letters.substring(0, 4) + "-" + letters.substring(4) else letters

    /**
     * Parses whatever the pairing screen receives: a bare code or an `http(s)://…/pair?code=…`
     * link.
     *
     * A bare code pairs against [DEFAULT_ORIGIN]. A link pairs against its own scheme and host,
     * which must be the hosted instance unless [allowAnyHost] is set.
     *
     * @return null when the input is neither a code nor a pair link, or names a foreign host
     *   without [allowAnyHost].
     */
    fun parse(
        text: String,
        allowAnyHost: Boolean = false,
    ): PairingTarget? {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        if ("://" in trimmed) return parseUrl(trimmed, allowAnyHost)
        return normaliseCode(trimmed)?.let { PairingTarget(DEFAULT_ORIGIN, it) }
    }

    /** The hosted origin: `https` on the default port, and [SCRIVN_HOST] or a subdomain of it. */
    private fun isScrivn(scheme: String, authority: String): Boolean {
        if (scheme != "https") return false
        val colon = authority.lastIndexOf(':')
        val host = if (colon < 0) authority else authority.substring(0, colon)
        val port = if (colon < 0) "" else authority.substring(colon + 1)
        if (port.isNotEmpty() && port != "443") return false
        return host == SCRIVN_HOST || host.endsWith(".$SCRIVN_HOST")
    }

    private fun parseUrl(url: String, allowAnyHost: Boolean): PairingTarget? {
        val schemeEnd = url.indexOf("://")
        val scheme = url.substring(0, schemeEnd).lowercase()
        if (scheme != "http" && scheme != "https") return null

        val afterScheme = url.substring(schemeEnd + 3)
        val hostEnd = afterScheme.indexOfAny(charArrayOf('/', '?', '#')).let { if (it < 0) afterScheme.length else it }
        val authority = afterScheme.substring(0, hostEnd).lowercase()
        // A userinfo component would smuggle a different host past the origin checks below.
        if (authority.isEmpty() || '@' in authority) return null
        if (!allowAnyHost && !isScrivn(scheme, authority)) return null

        val rest = afterScheme.substring(hostEnd)
        val hash = rest.indexOf('#') // a fragment is never part of a pairing link
        val pathQuery = if (hash < 0) rest else rest.substring(0, hash)
        val qmark = pathQuery.indexOf('?')
        val path = if (qmark < 0) pathQuery else pathQuery.substring(0, qmark)
        val query = if (qmark < 0) "" else pathQuery.substring(qmark + 1)

        if (path.trimEnd('/').substringAfterLast('/').lowercase() != "pair") return null

        // The first `code` parameter wins, in any case: the typed field upper-cases a pasted link.
        var codeParam: String? = null
        for (pair in query.split('&')) {
            val eq = pair.indexOf('=')
            val name = if (eq < 0) pair else pair.substring(0, eq)
            if (name.equals("code", ignoreCase = true)) {
                codeParam = if (eq < 0) "" else pair.substring(eq + 1)
                break
            }
        }
        if (codeParam == null) return null
        val code = normaliseCode(urlDecode(codeParam) ?: return null) ?: return null

        return PairingTarget(
            origin = "$scheme://$authority",
            code = code,
        )
    }

    /** Decodes percent-encoding (`+` reads as a space, the form-encoding the web uses). */
    private fun urlDecode(value: String): String? = try {
        URLDecoder.decode(value, "UTF-8")
    } catch (e: IllegalArgumentException) {
        null
    }
}
