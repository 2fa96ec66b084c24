// Stand-in for the ML Kit code scanner (com.google.mlkit.vision.codescanner), written for this app's
// build: the scanner is the phone's camera screen, so startScan() completes with the payload that a
// caller (a test's own call) staged with GmsBarcodeScanning.stage, and is cancelled when none is.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode

object GmsBarcodeScanning {
    private var staged: String? = null

    /** The payload that the next scan reads, once. */
    @Synchronized fun stage(payload: String?) { staged = payload }

    @Synchronized internal fun take(): String? = staged.also { staged = null }

    fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = GmsBarcodeScanner()
}

class GmsBarcodeScanner internal constructor() {
    fun startScan(): Task<Barcode> = Task(GmsBarcodeScanning.take()?.let { Barcode(it) })
}

class GmsBarcodeScannerOptions private constructor() {
    class Builder {
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder = this
        fun build(): GmsBarcodeScannerOptions = GmsBarcodeScannerOptions()
    }
}
