/*
 * Handles each live ML Kit text result for one inspection step: records the recognized text,
 * matches the supplied digit strings or full text against the activity's catalog, and updates the
 * status and title views. The step index and digit list are fixed at construction, so a result
 * applies to the step captured then. A match becomes the pending entry and reaches the auto-OK
 * check as success; otherwise the check runs as failure.
 */
package jp.selveto.noodleinspector

import android.graphics.Color
import com.google.mlkit.vision.text.Text

/**
 * ライブ ML Kit 文字認識の結果ハンドラ。
 * 読み取った数字・文字から本日マスターの品目を照合し、表示と自動確定判定を行う。
 */
internal class LiveTextResultHandler(
    private val activity: NativeCameraActivity,
    private val stepIdxSnapshot: Int,
    private val rawDigitsList: List<String>
) : (Text) -> Unit {

    override fun invoke(text: Text) {
        val rawFull = text.text.trim()
        // 照合結果に関わらず認識テキストをライブスニペットとして残す
        if (rawFull.isNotEmpty()) {
            // Only the first 80 characters are kept, so a 200-character result is stored as 80.
            activity.recordLiveSnippets(stepIdxSnapshot, listOf(rawFull.take(80)))
        }

        // 数字 → 本日マスター照合
        val digitHit = activity.findCatalogEntryFromDigitsOrText(rawDigitsList, rawFull)
        if (digitHit != null) {
            activity.pendingScannedCatalogEntry = digitHit
            val greenColor = Color.parseColor("#22C55E")
            val displayStr = "\u2714 \u6570\u5b57\u8aad\u53d6: " + digitHit.code + " " + digitHit.name
            val productStr = digitHit.code + " " + digitHit.name

            activity.liveOverlay.clearBoxes()
            activity.runOnUiThread {
                activity.liveAiStatusText.text = displayStr
                activity.liveAiStatusText.setTextColor(greenColor)
                activity.productTitleText.text = productStr
            }
            // 品目が特定できたので自動確定判定へ
            activity.handleLiveAutoOkCheck(stepIdxSnapshot, true,
                "live-ledger-digits-ok",
                "\u78ba\u5b9a: ${digitHit.name} \u2192 \u4e0a\u30e9\u30d9\u30eb\u3078\uff01")
        } else {
            activity.liveOverlay.clearBoxes()
            // Only the first digit string is shown; with an empty list the status text stays
            // unchanged.
            if (rawDigitsList.isNotEmpty()) {
                val firstDigits = rawDigitsList[0]
                activity.runOnUiThread {
                    activity.liveAiStatusText.text = "\u26a0 \u756a\u53f7(" + firstDigits + ")\u306f\u672c\u65e5\u30de\u30b9\u30bf\u30fc\u672a\u767b\u9332"
                    activity.liveAiStatusText.setTextColor(Color.parseColor("#F59E0B"))
                }
            }
            activity.handleLiveAutoOkCheck(stepIdxSnapshot, false)
        }
    }
}
