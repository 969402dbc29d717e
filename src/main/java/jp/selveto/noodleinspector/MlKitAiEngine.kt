/*
 * Reads a captured shot with the ML Kit barcode scanner and Japanese text recognizer, and rebuilds
 * the columns of vertical text from recognized lines. Tasks are awaited as coroutines through the
 * success, failure and cancel adapters.
 */
package jp.selveto.noodleinspector

import android.graphics.Bitmap
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Holds one barcode scanner and one Japanese recognizer for the whole process; each is built on
 * first use and then shared by every call.
 */
object MlKitAiEngine {
    private val scanner by lazy { BarcodeScannerFactory() }
    private val recognizer by lazy { JapaneseRecognizerFactory() }

    /** Below this many characters the upright pass counts as having found almost no text. */
    private const val MIN_UPRIGHT_CHARS = 4
    /**
     * Longest side, in pixels, of the JPEG that goes into the data URL.
     */
    private const val MAX_DATA_URL_SIDE = 1024

    /**
     * Suspends until the task ends, handing the continuation to the success, failure and cancel
     * adapters; callers here treat a null result as empty.
     */
    private suspend fun <T> await(task: Task<T>): T? = suspendCancellableCoroutine { cont ->
        task.addOnSuccessListener(OnSuccessListenerAdapter(ResumeOnSuccess(cont)))
        task.addOnFailureListener(ResumeOnFailure(cont))
        task.addOnCanceledListener(CancelOnCanceled(cont))
    }

    /**
     * Runs one recognizer pass with the bitmap read at the given rotation, and gives an empty
     * string when the await yields null.
     */
    private suspend fun readText(bitmap: Bitmap, rotation: Int): String =
        await(recognizer.process(InputImage.fromBitmap(bitmap, rotation)))?.text.orEmpty()

    suspend fun analyzeCapturedBitmap(
        bitmap: Bitmap,
        role: String,
        slotIndex: Int,
        stickerIndex: Int,
        cropRect: NormalizedCropRect?,
        liveBarcodes: List<String>,
        liveSnippets: List<String>,
    ): AiShotResult {
        val startedAt = System.currentTimeMillis()
        // Maps the fractional crop to pixels. A 1000 px wide shot with x 0.25 and w 0.5 gives x
        // 250 and w 500; coerceIn keeps the crop at least one pixel wide and tall and inside the
        // bitmap.
        val image = cropRect?.let {
            val x = (it.x * bitmap.width).toInt().coerceIn(0, bitmap.width - 1)
            val y = (it.y * bitmap.height).toInt().coerceIn(0, bitmap.height - 1)
            val w = (it.w * bitmap.width).toInt().coerceIn(1, bitmap.width - x)
            val h = (it.h * bitmap.height).toInt().coerceIn(1, bitmap.height - y)
            Bitmap.createBitmap(bitmap, x, y, w, h)
        } ?: bitmap
        // Barcodes are read once, upright, on the cropped image only; blank and repeated raw
        // values are dropped.
        val barcodes = await(scanner.process(InputImage.fromBitmap(image, 0))).orEmpty()
            .mapNotNull { it.rawValue }
            .filter { it.isNotBlank() }
            .distinct()
        val passes = mutableListOf(0 to readText(image, 0))
        // Text such as "AB C" has 3 non-space characters, under 4, so the three other rotations
        // are read as well.
        val secondPassUsed = passes[0].second.filterNot(Char::isWhitespace).length < MIN_UPRIGHT_CHARS
        if (secondPassUsed) {
            for (rotation in listOf(90, 180, 270)) passes += rotation to readText(image, rotation)
        }
        // Picks the longest raw text; maxBy keeps the first of equal lengths, so the upright pass
        // wins a tie.
        val best = passes.maxBy { it.second.length }
        return AiShotResult(
            slotIndex = slotIndex,
            role = role,
            stickerIndex = stickerIndex,
            dataUrl = jpegDataUrl(image),
            width = image.width,
            height = image.height,
            barcodes = barcodes,
            primaryBarcode = barcodes.firstOrNull() ?: liveBarcodes.firstOrNull().orEmpty(),
            ocrText = passes[0].second,
            allOrientationText = passes.map { it.second }.filter { it.isNotBlank() }.joinToString("\n"),
            bestRotation = best.first,
            elapsedMs = System.currentTimeMillis() - startedAt,
            liveOcrText = liveSnippets.joinToString("\n"),
            liveFusionUsed = liveSnippets.isNotEmpty(),
            secondPassUsed = secondPassUsed,
        )
    }

    /**
     * A 4000x3000 image scales by 1024/4000 to 1024x768, and anything already within 1024 keeps
     * its size. Each side is at least 1 px, and the JPEG quality is 80.
     */
    private fun jpegDataUrl(image: Bitmap): String {
        val scale = minOf(1f, MAX_DATA_URL_SIDE.toFloat() / max(image.width, image.height))
        val scaled = Bitmap.createScaledBitmap(image, max(1, (image.width * scale).toInt()), max(1, (image.height * scale).toInt()), true)
        val bytes = ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Lines wider than tall and lines without a box are dropped. A box joins the last column when
     * its centre lies within half the larger width of that column's first box: with the first box
     * at cx 100 and width 40, cx 115 joins and cx 125 opens a new column. Columns come out
     * last-formed first, one per output line, each column's text joined in the order TopComparator
     * gives.
     */
    fun extractVerticalColumnText(text: Text): String {
        val boxes = text.textBlocks.flatMap { it.lines }.mapNotNull { line ->
            val r = line.boundingBox ?: return@mapNotNull null
            if (r.width() > r.height()) null else LineBox(r.centerX(), r.top, r.width(), line.text)
        }.sortedWith(ThenByTopComparator(LineBoxCxComparator()))
        val columns = mutableListOf<MutableList<LineBox>>()
        for (box in boxes) {
            val column = columns.lastOrNull()
            if (column != null && abs(box.cx - column[0].cx) <= max(box.width, column[0].width) / 2) column += box
            else columns += mutableListOf(box)
        }
        return columns.asReversed().joinToString("\n") { column ->
            column.sortedWith(TopComparator()).joinToString("", transform = LineBoxTextSelector)
        }
    }
}
