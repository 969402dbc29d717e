/*
 * Creates an ML Kit text recognizer from the Japanese recognition options, with every builder
 * setting left at its default.
 */
package jp.selveto.noodleinspector

import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions

internal object JapaneseRecognizerFactory: () -> TextRecognizer {
    override fun invoke(): TextRecognizer = TextRecognition.getClient(JapaneseTextRecognizerOptions.Builder().build())
}
