/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common), shared by the stand-in text
 * recognizer and barcode scanner: it keeps the bitmap turned upright by the given rotation.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(internal val upright: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage =
            if (rotationDegrees % 360 == 0) InputImage(bitmap)
            else InputImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
                Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true))
    }
}
