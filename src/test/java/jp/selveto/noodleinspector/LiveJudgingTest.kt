/*
 * Checks how the camera screen judges live frames: automatic film and ledger shots, 8% price
 * pairs, sticker names, the shared factory disclaimer and catalog lookup. Some tests run a whole
 * session and read the shots it returns. Others call the activity's judging methods directly, or
 * feed LiveFrameTextHandler a hand-built result from frame, which skips the camera and the
 * recognizer.
 */
package jp.selveto.noodleinspector

import android.graphics.Rect
import android.widget.TextView
import com.google.mlkit.vision.text.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveJudgingTest : CameraTestBase() {
    /**
     * One block holding one line with the same box, so the whole string reads as a single line of
     * text.
     */
    private fun frame(text: String) = Text(text, listOf(Text.TextBlock(text, Rect(10, 10, 300, 60), listOf(Text.Line(text, Rect(10, 10, 300, 60))))))

    @Test
    fun filmWithTheProductKeywordIsShotByItself() {
        lens("film.png")
        // With lockA set, the session is expected to end with exactly one shot, and that shot is
        // taken automatically.
        val activity = start(config("film", lockA = true))
        val shot = sessionShots(activity).single()
        assertEquals("live-film-keyword-ok", shot.liveAutoSource)
        assertEquals(activity.tr("camAutoOkTitle"), activity.findViewById<TextView>(R.id.autoOkTitleText).text.toString())
    }

    @Test
    fun filmWithACompetitorKeywordEndsAsAnNgShot() {
        lens("film_ng.png")
        val shot = sessionShots(start(config("film", lockA = true))).single()
        assertTrue(shot.liveNgDetected)
        // たぬき is the competitor keyword here; the disclaimer test shows that it must not count
        // when it only appears inside the shared disclaimer.
        assertTrue(shot.liveNgReason, shot.liveNgReason.contains("たぬき"))
    }

    @Test
    fun ledgerScanLocksTheProductAndTheLabelGivesItsPricePair() {
        lens("label.png")
        val activity = start(config("ledger_barcode", "barcode_label"))
        // The ledger step shoots without the shutter, so the test waits until step 1 is current
        // and no capture is running.
        pumpUntil("the ledger shot") { activity.currentStepIdx == 1 && !activity.isCapturing.get() }
        assertEquals("$CODE_A きつねうどん", activity.productTitleText.text.toString())
        activity.shutterBtn.performClick()
        assertEquals("live-ledger-digits-ok", sessionShots(activity)[0].liveAutoSource)
        assertEquals(listOf(PricePair(498, 537)), activity.filmExpectedPricePairs)
        assertEquals(listOf(PricePair(498, 537)), activity.filmAutoOkPricePairs)
    }

    @Test
    fun pricePairRules() {
        val activity = start(config("film"))
        // 498 × 1.08 = 537.84, and the pair 498/537 passes even with full-width digits; 550 is not
        // an 8% total for 498, so nothing passes.
        assertEquals(listOf(PricePair(498, 537)), activity.extractVerified8PctPricePairs("本体４９８円 税込537円"))
        assertEquals(emptyList<PricePair>(), activity.extractVerified8PctPricePairs("本体498円 税込550円"))
        assertNull(activity.findWrongLivePricePair("450円 486円"))
        activity.filmExpectedPricePairs += listOf(PricePair(498, 537), PricePair(450, 486))
        activity.filmAutoOkPricePairs += listOf(PricePair(498, 537), PricePair(450, 486))
        // Once 498/537 and 450/486 are expected, the valid but unexpected 550/594 is reported;
        // before that, 450/486 alone gave null.
        assertEquals(PricePair(550, 594), activity.findWrongLivePricePair("498円 537円 550円 594円"))
        assertEquals(PricePair(450, 486), activity.findMatchedLiveUniquePricePair("450円 486円"))
        // A match needs exactly one expected pair in the frame; two expected pairs in the same
        // frame give null.
        assertNull(activity.findMatchedLiveUniquePricePair("450円 486円 498円 537円"))
    }

    @Test
    fun stickerRuleOkOnItsNameAndWarnsOnAnother() {
        val activity = start(config("sticker", lockA = true))
        val sticker = activity.steps[0]
        LiveFrameTextHandler(0, activity, sticker, 640f, 480f, 0).invoke(frame("七味"))
        // The streak lives on the activity, not on the fresh handler: the sticker's own name
        // raises it, and another name resets it to 0.
        assertEquals(1, activity.liveAutoOkStreak)
        LiveFrameTextHandler(0, activity, sticker, 640f, 480f, 0).invoke(frame("天かす"))
        pumpUntil("the warning") { activity.liveAiStatusText.text.toString() == "⚠ 天かす" }
        assertEquals(0, activity.liveAutoOkStreak)
    }

    @Test
    fun sharedDisclaimerNeverCountsAsAKeyword() {
        val activity = start(config("film", lockA = true))
        val disclaimer = "本品製造工場では、たぬき、小麦を含む製品を生産しています。"
        assertEquals("麺", activity.stripSharedLiveDisclaimer(activity.normalizeLiveText("麺 $disclaimer")))
        repeat(3) { LiveFrameTextHandler(0, activity, activity.steps[0], 640f, 480f, 0).invoke(frame(disclaimer)) }
        pumpUntil("the frames") { activity.liveAiStatusText.text.isNotEmpty() }
        assertFalse(activity.isCapturing.get())
        assertFalse(activity.liveAiStatusText.text.startsWith("⚠"))
    }

    @Test
    fun catalogMatchesByDigitsThenByText() {
        val activity = start(config("ledger_barcode"))
        // A leading zero on the read digits still matches CODE_A; when the digits fail, full-width
        // digits in the text are expected to find CODE_B.
        assertEquals(CODE_A, activity.findCatalogEntryFromDigitsOrText(listOf("0$CODE_A"), "")?.code)
        assertEquals(CODE_B, activity.findCatalogEntryFromDigitsOrText(listOf("123"), "JAN ４９０９８７６５４３２１０")?.code)
        assertNull(activity.findCatalogEntryFromDigitsOrText(listOf("123"), "no code"))
    }
}
