/*
 * Finishes one step of a multi-step capture flow once CameraX reports a saved photo or a capture
 * error. On success it first gives the automatic OK or NG banner, sound and vibration. It then
 * analyses the saved image off the main thread and stamps the result with how it was triggered.
 * Next it stores the result and may lock a catalog product or collect 8% price pairs. Last, it
 * either moves the activity to the next step or ends the activity with a session id. Both paths
 * clear `isCapturing` so the shutter can fire again.
 */
package jp.selveto.noodleinspector

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.widget.Toast

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every constructor value is a snapshot taken when the shot was requested, so later changes to the
 * live preview state do not affect how this capture is labelled or analysed.
 */
internal class CaptureStepImageCallback(
    private val cameraActivity: NativeCameraActivity,
    private val fromAutoOk: Boolean,
    private val fromAutoNg: Boolean,
    private val stepIdxSnapshot: Int,
    private val okBannerSub: String,
    private val ngBannerDetail: String,
    private val liveSnippets: List<String>,
    private val liveBarcodes: List<String>,
    private val liveNgReason: String,
    private val liveAutoSource: String,
    private val step: CaptureStepSpec,
    private val outFile: File,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // Timed before the feedback is posted, so the minimum feedback window below counts from
        // the moment the save was reported.
        val ocrStartedAt = System.currentTimeMillis()
        // View changes go through runOnUiThread, so they land on the UI thread whichever executor
        // delivers this callback.
        if (fromAutoOk) {
            cameraActivity.runOnUiThread {
                cameraActivity.liveAiStatusText.text = cameraActivity.tr("camLiveAutoOk")
                cameraActivity.liveAiStatusText.setTextColor(Color.parseColor("#4ADE80"))
                cameraActivity.showAutoOkBanner(stepIdxSnapshot, okBannerSub)
                cameraActivity.playOkBeep()
                cameraActivity.vibrateShort(70)
            }
        } else if (fromAutoNg) {
            cameraActivity.runOnUiThread {
                cameraActivity.liveAiStatusText.text =
                    ngBannerDetail.ifBlank { cameraActivity.tr("camAutoNgTitle") }
                cameraActivity.liveAiStatusText.setTextColor(Color.parseColor("#EF4444"))
                cameraActivity.showAutoNgBanner(stepIdxSnapshot, ngBannerDetail)
                cameraActivity.playNgBeep()
                cameraActivity.vibrateShort(110)
            }
        }
        // An NG reason is kept only for auto-NG shots; OK and manual results get an empty string.
        val ngReason = if (fromAutoNg) liveNgReason else ""
        cameraActivity.uiScope.launch {
            try {
                // Bitmap decoding and ML Kit analysis run on Dispatchers.Default so the UI thread
                // is not blocked.
                val rawResult = withContext(Dispatchers.Default) {
                    val bmp = cameraActivity.decodeExifOrientedBitmap(outFile)
                    try {
                        // Only the "film" role receives the activity's film crop rectangle; every
                        // other role passes null.
                        MlKitAiEngine.analyzeCapturedBitmap(
                            bmp,
                            step.role,
                            step.slotIndex,
                            step.stickerIndex,
                            if (step.role == "film") cameraActivity.filmCropRect else null,
                            liveBarcodes,
                            liveSnippets,
                        )
                    } finally {
                        // The finally block frees the bitmap and removes the temporary file
                        // whether or not the analysis throws.
                        bmp.recycle()
                        outFile.delete()
                    }
                }
                // A non-blank live source wins; otherwise it is "auto-ok", "auto-ng" or "manual",
                // in that order.
                val source = liveAutoSource.ifBlank {
                    when {
                        fromAutoOk -> "auto-ok"
                        fromAutoNg -> "auto-ng"
                        else -> "manual"
                    }
                }
                val result = rawResult.copy(
                    liveNgDetected = fromAutoNg,
                    liveNgReason = ngReason,
                    liveAutoSource = source,
                )
                // Automatic shots keep their banner up for at least 450 ms; if analysis took 200
                // ms, delay waits the remaining 250 ms.
                if (fromAutoOk || fromAutoNg) {
                    val elapsed = System.currentTimeMillis() - ocrStartedAt
                    val minimumFeedbackMs = 450L
                    if (elapsed < minimumFeedbackMs) {
                        delay(minimumFeedbackMs - elapsed)
                    }
                }
                // The result is stored before the step index advances, so the final step's result
                // is included in the session snapshot.
                cameraActivity.capturedResults.add(result)
                if (cameraActivity.isLedgerBarcodeScanRole(step.role) ||
                    (
                        cameraActivity.expectedProductCode.isBlank() &&
                            cameraActivity.isBarcodeLabelRole(step.role)
                        )
                ) {
                    val combinedOcr = listOf(result.ocrText, result.allOrientationText, result.liveOcrText)
                        .filter { it.isNotBlank() }
                        .joinToString("\n")
                    val barcodeCandidates = (listOf(result.primaryBarcode) + result.barcodes + liveBarcodes)
                        .filter { it.isNotBlank() }
                    // If nothing matches, the catalog entry remembered from an earlier scan is
                    // used; it is cleared either way, so it is used at most once.
                    val resolvedEntry = cameraActivity.findCatalogEntryFromDigitsOrText(barcodeCandidates, combinedOcr)
                        ?: cameraActivity.pendingScannedCatalogEntry
                    cameraActivity.pendingScannedCatalogEntry = null
                    resolvedEntry?.let { cameraActivity.applyLockedCatalogProduct(it) }
                }

                // ── 価格バリデーション用 期待値集約 ──────────────────────
                // バーコードラベルを撮影したとき、伝票JANと照合してから8%価格を収集
                if (cameraActivity.isBarcodeLabelRole(step.role) && !fromAutoNg) {
                    val labelOcrText = listOf(
                        result.ocrText,
                        result.allOrientationText,
                        result.liveOcrText,
                    ).filter { it.isNotBlank() }.joinToString("\n")
                    // Non-digits are stripped and chunks shorter than 6 digits are dropped before
                    // matching.
                    val labelDigitsChunks = listOf(result.primaryBarcode).plus(result.barcodes)
                        .map { it.replace(Regex("\\D"), "") }
                        .filter { it.length >= 6 }
                    val labelOcrChunks = cameraActivity.normalizeAsciiDigits(labelOcrText)
                        .replace(Regex("\\s+"), "")
                    // With an expected code "012345", the chunk "2012345678" matches through the
                    // "20" branch because substring(1, 7) is "012345", while "4900012345000"
                    // matches through contains.
                    val labelJan = cameraActivity.expectedProductCode
                    // 伝票JAN指定なし、またはバーコード数字/OCR文字列に含まれれば一致とみなす
                    val janMatches = labelJan.isBlank() ||
                        labelDigitsChunks.any {
                            (it.length >= 7 && it.startsWith("20") && it.substring(1, 7) == labelJan) ||
                                it.contains(labelJan)
                        } ||
                        labelOcrChunks.contains(labelJan)
                    if (janMatches) {
                        val collected = cameraActivity.extractVerified8PctPricePairs(labelOcrText)
                        for (e in collected) {
                            // Pairs are de-duplicated by `ex`; a blocked price still counts as an
                            // expected pair but never enters the auto-OK list.
                            if (cameraActivity.filmExpectedPricePairs.none { it.ex == e.ex }) cameraActivity.filmExpectedPricePairs.add(e)
                            if (e.ex !in cameraActivity.filmBlockedPrices && cameraActivity.filmAutoOkPricePairs.none { it.ex == e.ex }) {
                                cameraActivity.filmAutoOkPricePairs.add(e)
                            }
                        }
                    }
                }

                // When the incremented index reaches the step count, the session ends; otherwise
                // the UI moves on to the next step.
                cameraActivity.currentStepIdx++
                if (cameraActivity.currentStepIdx >= cameraActivity.steps.size) {
                    cameraActivity.vibrateShort(70)
                    val sid = UUID.randomUUID().toString()
                    // Only the id travels in the result Intent; the copied result list is stored
                    // in CaptureSessionStore under it.
                    CaptureSessionStore.put(sid, cameraActivity.capturedResults.toList())
                    val intent = Intent().apply {
                        putExtra("session_id", sid)
                    }
                    cameraActivity.setResult(Activity.RESULT_OK, intent)
                    cameraActivity.finish()
                    // Returning here skips the capture-flag reset because the activity is
                    // finishing.
                    return@launch
                }

                // Clearing the flag lets the next shutter press start a new capture.
                cameraActivity.isCapturing.set(false)
                cameraActivity.updateStepUi()
            } catch (e: Exception) {
                // On any analysis failure the capture state is reset and the shutter re-enabled so
                // the same step can be retried.
                outFile.delete()
                cameraActivity.isCapturing.set(false)
                cameraActivity.shutterBtn.isEnabled = true
                cameraActivity.updateStepUi()
                Toast.makeText(cameraActivity, "${cameraActivity.tr("camErrAnalyze")}: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A failed save leaves the step index unchanged; the file is deleted and the UI is restored on
     * the UI thread for a retry.
     */
    override fun onError(exception: ImageCaptureException) {
        outFile.delete()
        cameraActivity.runOnUiThread {
            cameraActivity.isCapturing.set(false)
            cameraActivity.shutterBtn.isEnabled = true
            cameraActivity.updateStepUi()
            Toast.makeText(
                cameraActivity,
                "${cameraActivity.tr("camErrCapture")}: ${exception.message}",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

}
