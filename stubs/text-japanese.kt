/*
 * Stand-in for ML Kit's Japanese recognizer options (com.google.mlkit.vision.text.japanese): the
 * stand-in recognizer of text-recognition.kt always reads Japanese.
 */
package com.google.mlkit.vision.text.japanese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class JapaneseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    class Builder {
        fun build() = JapaneseTextRecognizerOptions()
    }
}
