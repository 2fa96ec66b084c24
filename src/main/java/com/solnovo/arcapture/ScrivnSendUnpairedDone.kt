/*
 * Lets a ScrivnSend's done() be passed where a () -> Unit is expected.
 */
package com.solnovo.arcapture

internal class ScrivnSendUnpairedDone(private val receiver: ScrivnSend) : () -> Unit {
    override fun invoke() {
        receiver.done()
    }
}
