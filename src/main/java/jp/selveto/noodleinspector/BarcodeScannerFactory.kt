/*
 * Builds an ML Kit barcode scanner limited to five linear barcode formats.
 */
package jp.selveto.noodleinspector

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode

internal object BarcodeScannerFactory : () -> BarcodeScanner {
    /**
     * Because only these formats are set, codes of any other kind, QR included, are not reported
     * by this scanner.
     */
    override fun invoke(): BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_EAN_13,
                Barcode.FORMAT_EAN_8,
                Barcode.FORMAT_CODE_128,
                Barcode.FORMAT_ITF,
                Barcode.FORMAT_UPC_A)
            .build()
    )

}
