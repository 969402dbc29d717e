/*
 * Turns one frame's ML Kit text result into an auto-OK, auto-NG or neutral signal for the capture
 * step it was built for. It collects text from up to six blocks, plus vertical-column lines for
 * film-like roles, and records them as snippets on the activity. It then normalizes the joined
 * text and applies a rule set chosen by step role: a sticker name match, ledger bottom label
 * keywords, or film keywords, compound label rules and price pairs. Overlay boxes are drawn only
 * on the unrotated pass. Each frame ends in one reporting branch, and stepIdxSnapshot keeps late
 * results tied to their own step.
 */
package jp.selveto.noodleinspector

import android.graphics.Color
import android.graphics.RectF
import com.google.mlkit.vision.text.Text

// Handles OCR results of one live frame for the current capture step.
internal class LiveFrameTextHandler(
    private val rotOffset: Int,
    private val activity: NativeCameraActivity,
    private val step: CaptureStepSpec,
    private val imgW: Float,
    private val imgH: Float,
    private val stepIdxSnapshot: Int,
) : (Text) -> Unit {

    override fun invoke(text: Text) {
        val boxes = mutableListOf<OverlayBox>()
        val snippets = mutableListOf<String>()
        val neutralCyan = Color.parseColor("#22D3EE")
        val okGreen = Color.parseColor("#22C55E")
        // Only the first six blocks are read. Blocks with no bounding box, or whose text is empty
        // after joining lines, are skipped, so a frame without text yields no snippets.
        text.textBlocks.take(6).forEach { block ->
            val box = block.boundingBox ?: return@forEach
            val raw = block.text.replace("\n", " ").trim()
            if (raw.isEmpty()) return@forEach
            snippets.add(raw)
            // Box coordinates are divided by imgW and imgH with no rotation mapping, so boxes are
            // collected only when rotOffset is 0.
            if (rotOffset == 0) {
                // A block turns green when it contains the first two characters of the expected
                // sticker name, or, for film-like roles, when it contains 円 or is at least four
                // characters long. Otherwise it keeps neutralCyan.
                val isSticker = (activity.isStickerRole(step.role) && activity.expectedStickerName.isNotBlank() && raw.contains(activity.expectedStickerName.take(2)))
                val isSeal = (activity.isFilmLikeRole(step.role) && (raw.contains("円") || raw.length >= 4))
                val color = if (isSticker || isSeal) okGreen else neutralCyan
                // The RectF holds fractions of the image size: a left edge of 320 in a 640-wide
                // image becomes 0.5. The label is cut to 12 characters.
                boxes.add(OverlayBox(
                    RectF(box.left / imgW, box.top / imgH, box.right / imgW, box.bottom / imgH),
                    raw.take(12),
                    color
                ))
            }
        }
        // Vertical-column lines are kept only if they are at least two characters long after
        // trimming, so single stray characters never reach the matchers.
        if (activity.isFilmLikeRole(step.role)) {
            val vText = MlKitAiEngine.extractVerticalColumnText(text)
            if (vText.isNotBlank()) {
                vText.split("\n").forEach { line ->
                    val trimmed = line.trim()
                    if (trimmed.length >= 2) {
                        snippets.add(trimmed)
                    }
                }
            }
        }
        // Snippets are stored under the step index captured at construction, not under the
        // activity's current step.
        if (snippets.isNotEmpty()) activity.recordLiveSnippets(stepIdxSnapshot, snippets)

        val joinedRaw = snippets.joinToString(" ")
        // Matching runs on normalized text with the shared disclaimer removed, so text inside the
        // disclaimer cannot cause keyword hits.
        val normalizedCur = activity.stripSharedLiveDisclaimer(activity.normalizeLiveText(joinedRaw))
        // These defaults mean no decision: not OK, no warning, and the reason live-text-ok.
        var okNow = false
        var warnNow: String? = null
        var statusExtra = ""
        var ngStatus = ""
        var reason = "live-text-ok"
        when {
            // Sticker roles are tested first, so a role that is also film-like follows the sticker
            // rules.
            activity.isStickerRole(step.role) -> {
                val expectedNorm = activity.normalizeLiveText(activity.expectedStickerName)
                // If the normalized expected name is shorter than two characters, it never matches
                // and never produces a warning.
                val matched = expectedNorm.length >= 2 && normalizedCur.contains(expectedNorm)
                when {
                    matched -> { okNow = true; reason = "live-sticker-ok" }
                    expectedNorm.length >= 2 -> {
                        // Another sticker's name warns only when the expected name is absent; the
                        // first listed name found is the one reported.
                        val other = activity.otherStickerNames.firstOrNull { normalizedCur.contains(it) }
                        if (other != null) {
                            okNow = false
                            warnNow = "別シール「$other」をライブ検出しました（対象: ${activity.expectedStickerName}）。"
                            ngStatus = "⚠ $other"
                        }
                    }
                }
            }
            // A ledger bottom label is OK when no competitor keyword is found and either an
            // auto-OK keyword or the first four normalized characters of the product name appear.
            // It is NG only when a competitor keyword appears with neither of those signs; every
            // other case stays undecided.
            step.role == "ledger_bottom_label" || step.role == "ledger_bottom_label_end" -> {
                val mismatch = activity.filmCompetitorKeywords.firstOrNull { normalizedCur.contains(it) }
                val expectedNorm = activity.normalizeLiveText(activity.productName)
                val expectedHit = expectedNorm.length >= 4 && normalizedCur.contains(expectedNorm.take(4))
                val detectedWord = activity.filmAutoOkKeywords.any { normalizedCur.contains(it) }
                when {
                    mismatch == null && (detectedWord || expectedHit) -> { okNow = true; reason = "live-ledger-bottom-ok" }
                    mismatch != null && !detectedWord && !expectedHit -> { okNow = false; warnNow = "別商品の印字「$mismatch」をライブ検出しました。"; ngStatus = "⚠ $mismatch" }
                }
            }
            // Film matching combines this frame's raw text with the second component of the step's
            // stored live evidence, so clues spread over several frames can add up.
            activity.isFilmLikeRole(step.role) -> {
                // 今回のフレームの生テキストと直近のライブ証拠をまとめて照合する
                val allObserved = listOf(joinedRaw) + activity.snapshotLiveEvidence(stepIdxSnapshot).second
                val rawTextForGuard = allObserved.filter { it.isNotBlank() }.joinToString(" ")
                val cleanedText = activity.stripSharedLiveDisclaimer(activity.normalizeLiveText(rawTextForGuard))

                val mismatch = activity.filmCompetitorKeywords.firstOrNull { cleanedText.contains(it) }
                val detectedWord = activity.filmAutoOkKeywords.any { cleanedText.contains(it) }
                
                // 商品名別のラベル照合
                val pName = activity.normalizeLiveText(activity.productName)
                
                // Each compound flag needs the product name to fit a pattern, and the combined
                // text to contain some terms and price pairs and lack others. A hit on any flag
                // counts as positive evidence.
                val isWakamesobaMiss =
                    pName.contains("わかめそば") &&
                    (pName.contains("鰹香る") || pName.contains("旨みつゆ")) &&
                    !pName.contains("海老") &&
                    Regex("わかめそ[ばは]?").containsMatchIn(cleanedText) && 
                    Regex("(?:香る|旨み|つゆ)").containsMatchIn(cleanedText) && 
                    !Regex("(?:海老|えび|かき揚|ミニ|うどん)").containsMatchIn(cleanedText)

                val isLabelMissBase =
                    pName.contains("ぶっかけ") &&
                    pName.contains("うどん") &&
                    !pName.contains("温たま") &&
                    !pName.contains("冷し")

                // The Latin spelling is looked for in the raw text, ignoring case.
                val isOkayamaLabel =
                    cleanedText.contains("岡山") ||
                    rawTextForGuard.contains("OKAYAMA", ignoreCase = true)

                val isLabelMissMaku =
                    isLabelMissBase &&
                    !Regex("(?:温たま|温玉|冷し|わさび|ワサビ|玉子|たまご|そば|ラーメン)").containsMatchIn(cleanedText) &&
                    !activity.hasLivePricePair(rawTextForGuard, 498, 537) &&
                    (cleanedText.contains("ぶっかけ") && cleanedText.contains("うどん") ||
                     ((isOkayamaLabel || cleanedText.contains("ぶっかけ")) && activity.hasLivePricePair(rawTextForGuard, 450, 486)))

                val isLabelMissTamago =
                    pName.contains("温たま") &&
                    pName.contains("ぶっかけ") &&
                    !Regex("(?:かき揚|味噌バ|コーン|豚肉焼|甘辛|そば|ラーメン|デカ豚|担々)").containsMatchIn(cleanedText) &&
                    !activity.hasLivePricePair(rawTextForGuard, 450, 486) &&
                    activity.hasLivePricePair(rawTextForGuard, 498, 537) &&
                    (isOkayamaLabel || Regex("(?:小麦粉55|粉55|ぶっかけ|わさび|ワサビ|温たま|温玉)").containsMatchIn(cleanedText))

                // The tantan rule runs its regexes on the raw combined text, not on the normalized
                // text.
                val isLabelMissTantan =
                    pName.contains("担々麺") &&
                    activity.hasLivePricePair(rawTextForGuard, 550, 594) &&
                    Regex("(?:辛み|辛味|辛い|[キ全章]み)(?:が|か|め|の)?(?:強|後|象|京)?(?:い|能い)?ので|辛みが強").containsMatchIn(rawTextForGuard) &&
                    !Regex("(?:麻辣|マーラー|麻練|湯麺|malatang|辛旨スープ|広島|つけ麺|味噌バ|コーン|豚骨|背脂|尾道|デカ豚|スタミナ|にんにく|カレー|そば|うどん|焼そば|中華そば)", RegexOption.IGNORE_CASE).containsMatchIn(rawTextForGuard)

                val labelMismatchHit = isWakamesobaMiss || isLabelMissMaku || isLabelMissTamago || isLabelMissTantan

                // The unique price pair is searched in the combined evidence, while the wrong
                // price pair below is searched only in this frame's raw text.
                val uniquePricePair = activity.findMatchedLiveUniquePricePair(rawTextForGuard)
                
                // 価格競合チェック
                val pricePair = activity.findWrongLivePricePair(joinedRaw)

                // Auto-OK needs the flag, no competitor keyword and no wrong price pair. Evidence
                // is tried in this order: keyword, compound rule, unique price pair. When a frame
                // has both a keyword and a unique pair, it reports live-film-keyword-ok with no
                // price status.
                if (activity.autoCaptureFilmEnabled && mismatch == null && pricePair == null) {
                    when {
                        detectedWord -> {
                            okNow = true
                            reason = "live-film-keyword-ok"
                        }
                        labelMismatchHit -> {
                            okNow = true
                            reason = "live-film-compound-ok"
                        }
                        uniquePricePair != null -> {
                            okNow = true
                            reason = "live-film-price-pair-ok"
                            statusExtra = activity.tr("camLivePriceOk", "ex" to uniquePricePair.ex)
                        }
                        else -> { okNow = false; reason = "live-text-ok" }
                    }
                }
                // OK根拠が何もない場合のみNGを出す
                if (!okNow && !detectedWord && !labelMismatchHit && uniquePricePair == null) {
                    // NG is raised only when there is no positive evidence at all, even while
                    // auto-capture is off. A wrong price pair takes precedence over a competitor
                    // keyword.
                    when {
                        pricePair != null -> {
                            // The shown target is the first configured pair's ex, or an empty
                            // string when none is configured.
                            val expectEx = activity.filmExpectedPricePairs.firstOrNull()?.ex ?: ""
                            warnNow = "フィルムに別価格ペア（${pricePair.ex}円／税込${pricePair.incInt}円）をライブ検出しました（対象: ${expectEx}円）。"
                            ngStatus = activity.tr("camLivePriceNg", "ex" to pricePair.ex)
                        }
                        mismatch != null -> {
                            warnNow = "別商品の印字「$mismatch」をライブ検出しました。"
                            ngStatus = "⚠ $mismatch"
                        }
                    }
                }
            }
        }
        // When a film frame is undecided and no OK streak is running, the next frame uses the next
        // rotation offset, wrapping modulo filmRotOffsets.size: with three offsets, index 2 goes
        // back to 0.
        if (activity.isFilmLikeRole(step.role) && !okNow && warnNow == null && activity.liveAutoOkStreak == 0) {
            activity.liveFilmRotOffsetIdx = (activity.liveFilmRotOffsetIdx + 1) % activity.filmRotOffsets.size
        }
        // Unrotated frames always replace the overlay boxes; rotated frames clear them only when
        // they reached a decision.
        if (rotOffset == 0) {
            activity.liveOverlay.setBoxes(boxes)
        } else if (okNow || warnNow != null) {
            activity.liveOverlay.clearBoxes()
        }
        // The reading status shows at most 36 characters, and only for undecided frames. The UI
        // thread rechecks that the step is unchanged and no capture is running, because the result
        // can arrive late.
        val joined = snippets.joinToString(" / ").take(36)
        if (joined.isNotBlank() && !okNow && warnNow == null) {
            activity.runOnUiThread {
                if (stepIdxSnapshot == activity.currentStepIdx && !activity.isCapturing.get()) {
                    activity.liveAiStatusText.text = activity.tr("camLiveReading", "text" to joined)
                    activity.liveAiStatusText.setTextColor(okGreen)
                }
            }
        }
        // On OK, the reason and status suffix are passed on. A warning reports a failed OK that
        // requires a checked box, then the NG message. Otherwise both checks get a neutral report
        // with no NG message.
        if (okNow) {
            activity.handleLiveAutoOkCheck(
                stepIdxSnapshot,
                rawMatched = true,
                reason = reason,
                statusSuffix = statusExtra
            )
        } else if (warnNow != null) {
            activity.handleLiveAutoOkCheck(stepIdxSnapshot, rawMatched = false, requireCheckedBox = true)
            activity.handleLiveAutoNgCheck(stepIdxSnapshot, warnNow, ngStatus)
        } else {
            activity.handleLiveAutoOkCheck(stepIdxSnapshot, rawMatched = false)
            activity.handleLiveAutoNgCheck(stepIdxSnapshot, null)
        }
    }
}
