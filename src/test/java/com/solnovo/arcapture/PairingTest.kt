package com.solnovo.arcapture

import org.junit.Assert.assertEquals
import org.junit.Test

/** What the pairing screen reads, as the typed-code field hands it over. */
class PairingTest {
    @Test
    fun aPairLinkTypedThroughTheUpperCaseFieldStillPairs() {
        // The field's AllCaps filter upper-cases a pasted link whole.
        val target = Pairing.parse("HTTPS://PAIRING.EXAMPLE/PAIR?CODE=ABCD-EFGH")!!
        assertEquals("https://pairing.example", target.origin)
        assertEquals("ABCDEFGH", target.code)
    }
}
