/*
 * Checks MlKitAiEngine on a cropped still picture and on the order in which it reads columns of
 * vertical Japanese text. The first test runs the analysis on a worker thread and checks the
 * codes, text, size, JPEG data URL and flags of the shot. The second builds recognition results by
 * hand.
 */
package jp.selveto.noodleinspector

import android.graphics.BitmapFactory
import android.graphics.Rect
import com.google.mlkit.vision.text.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MlKitAiEngineTest : CameraTestBase() {
    @Test
    fun readsCodeAndTextOfACroppedShot() {
        val label = BitmapFactory.decodeFile("example/label.png")
        val shot = onWorker {
            MlKitAiEngine.analyzeCapturedBitmap(label, "barcode_label", 2, 0, NormalizedCropRect(0f, 0f, 0.75f, 0.8f), emptyList(), listOf("live"))
        }
        assertEquals(listOf(CODE_A), shot.barcodes)
        assertEquals(CODE_A, shot.primaryBarcode)
        assertTrue(shot.ocrText, shot.ocrText.contains("きつねうどん"))
        assertTrue(shot.ocrText, shot.ocrText.contains("498"))
        assertFalse(shot.secondPassUsed)
        assertEquals(480 to 336, shot.width to shot.height)
        assertTrue(shot.dataUrl.startsWith("data:image/jpeg;base64,"))
        assertTrue(shot.liveFusionUsed)
    }

    @Test
    fun verticalColumnsReadRightToLeftAndTopToBottom() {
        fun line(text: String, cx: Int, top: Int, h: Int) = Text.Line(text, Rect(cx - 20, top, cx + 20, top + h))
        // Boxes are 40 px wide: the lines centred at 300 and 305 form one column read top to
        // bottom, and the column at 100 lies further left, so it comes after; the wide horizontal
        // line is left out.
        val lines = listOf(
            line("左の列", 100, 10, 150),
            line("です", 300, 200, 90),
            line("右の列", 305, 10, 150),
            Text.Line("横書き", Rect(0, 400, 300, 440)),
        )
        val text = Text("", listOf(Text.TextBlock("", Rect(), lines)))
        assertEquals("右の列です\n左の列", MlKitAiEngine.extractVerticalColumnText(text))
        assertEquals("", MlKitAiEngine.extractVerticalColumnText(Text("", emptyList())))
    }
}
