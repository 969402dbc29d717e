/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit.vision.barcode): hands the work on to
 * ZXing (com.google.zxing:core), whose multiple-barcode reader finds every code of the asked
 * formats in the upright image.
 */
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.util.concurrent.Executors

class BarcodeScannerOptions private constructor(internal val formats: List<BarcodeFormat>) {
    class Builder {
        private var formats = emptyList<BarcodeFormat>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply {
            // Format codes other than these five, such as ML Kit's QR format, are dropped silently
            // here, though ML Kit would scan for them.
            formats = (listOf(format) + moreFormats.toList()).mapNotNull(zxingFormats::get)
        }

        fun build() = BarcodeScannerOptions(formats)
    }

    private companion object {
        val zxingFormats = mapOf(
            Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
            Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
            Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8,
            Barcode.FORMAT_ITF to BarcodeFormat.ITF,
            Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
        )
    }
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {
    fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(worker) {
        val bmp = image.upright
        val pixels = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, pixels)))
        val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.POSSIBLE_FORMATS to options.formats)
        try {
            // Results keep only the raw text; ML Kit's Barcode also gives the format and the box.
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(binary, hints).map { Barcode(it.text) }
        } catch (e: NotFoundException) {
            emptyList()
        }
    }

    private companion object {
        val worker = Executors.newSingleThreadExecutor { Thread(it, "barcode-scanner").apply { isDaemon = true } }
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}
