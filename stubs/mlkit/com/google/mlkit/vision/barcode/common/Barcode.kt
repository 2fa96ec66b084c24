// Stand-in for ML Kit's Barcode (com.google.mlkit.vision.barcode.common), written for this app's
// build: a scanned code's payload.
package com.google.mlkit.vision.barcode.common

class Barcode internal constructor(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
