/*
 * Stand-in for ML Kit's Barcode (com.google.mlkit.vision.barcode.common): a code found by the
 * stand-in scanner of barcode-scanning.kt, with ML Kit's format constants.
 */
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_CODE_128 = 1
        const val FORMAT_EAN_13 = 32
        const val FORMAT_EAN_8 = 64
        const val FORMAT_ITF = 128
        const val FORMAT_UPC_A = 512
    }
}
