/*
 * Stand-in for ML Kit text recognition (com.google.mlkit.vision.text): hands the work on to
 * Tesseract from Debian's packages (tesseract-ocr with the jpn and jpn_vert data), run as a
 * process on the upright image. Its TSV rows of level 2 become blocks and of level 4 lines; the
 * word chunks of each line are joined without a separator. Boxes are in pixels of the upright
 * image.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.util.concurrent.Executors

interface TextRecognizerOptionsInterface

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?, val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?)
}

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> = Tasks.call(worker) { read(image.upright) }

    private fun read(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val proc = ProcessBuilder("tesseract", png.path, "stdout", "-l", "jpn+jpn_vert", "--psm", "3", "--dpi", "300", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .apply { environment()["OMP_THREAD_LIMIT"] = "1" }
                .start()
            val rows = proc.inputStream.bufferedReader().readLines()
            check(proc.waitFor() == 0) { "tesseract failed" }
            return parseTsv(rows)
        } finally {
            png.delete()
        }
    }

    private fun parseTsv(rows: List<String>): Text {
        val blockBoxes = mutableMapOf<String, Rect>()
        val lineBoxes = linkedMapOf<String, Rect>()
        val lineText = mutableMapOf<String, StringBuilder>()
        for (row in rows.drop(1)) {
            val c = row.split('\t')
            if (c.size < 12) continue
            val (x, y, w, h) = c.subList(6, 10).map(String::toInt)
            val box = Rect(x, y, x + w, y + h)
            val lineKey = "${c[2]}/${c[3]}/${c[4]}"
            when (c[0]) {
                "2" -> blockBoxes[c[2]] = box
                "4" -> lineBoxes[lineKey] = box
                "5" -> lineText.getOrPut(lineKey, ::StringBuilder).append(c[11].trim())
            }
        }
        val blocks = lineBoxes.entries
            .mapNotNull { (key, box) -> lineText[key]?.toString()?.takeIf(String::isNotBlank)?.let { key to Text.Line(it, box) } }
            .groupBy({ it.first.substringBefore('/') }, { it.second })
            .map { (block, lines) -> Text.TextBlock(lines.joinToString("\n") { it.text }, blockBoxes[block], lines) }
        return Text(blocks.joinToString("\n") { it.text }, blocks)
    }

    private companion object {
        val worker = Executors.newSingleThreadExecutor { Thread(it, "text-recognizer").apply { isDaemon = true } }
    }
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface) = TextRecognizer()
}
