/*
 * The capture screen. It walks the inspector through the configured steps, takes each step's shot
 * by the shutter or by live auto capture, and judges every live frame through
 * LiveFrameTextHandler and LiveTextResultHandler. CaptureStepImageCallback reads each shot and,
 * after the last one, returns RESULT_OK with the session id of the shots in CaptureSessionStore.
 */
package jp.selveto.noodleinspector

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.AudioManager
import android.media.ExifInterface
import android.media.ToneGenerator
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException
import java.text.Normalizer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Is its own LifecycleOwner: its callbacks move lifecycleRegistry, so the use cases bound in
 * bindCamera follow the activity's state. Many members are public, and the handler and callback
 * classes get this activity as an argument.
 */
class NativeCameraActivity : Activity(), LifecycleOwner {
    /**
     * createUnsafe leaves out the main-thread checks that LifecycleRegistry otherwise makes.
     */
    private val lifecycleRegistry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    /**
     * Runs on the main thread. SupervisorJob keeps one failing child from cancelling the others,
     * and onDestroy cancels the scope.
     */
    val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * takeShot's compareAndSet sets it. While it is true, analyzeFrame closes frames unread and
     * both live checks return at once; nothing in this file clears it.
     */
    val isCapturing = AtomicBoolean(false)
    val capturedResults = mutableListOf<AiShotResult>()
    /**
     * analyzeFrame and takeShot read this once and use that copy for the rest of their work.
     */
    var currentStepIdx = 0
    var steps: List<CaptureStepSpec> = emptyList()
        private set
    internal var catalog: List<LedgerCatalogEntry> = emptyList()
        private set
    var filmCropRect: NormalizedCropRect? = null
        private set
    /**
     * Starts true, is replaced by the config's autoCaptureFilm value, and then follows the toggle
     * button.
     */
    var autoCaptureFilmEnabled = true

    lateinit var shutterBtn: Button
    lateinit var liveAiStatusText: TextView
    lateinit var productTitleText: TextView
    lateinit var liveOverlay: LiveOverlayView
    private lateinit var autoCaptureBtn: CompoundButton
    private lateinit var stepBadgeText: TextView
    private lateinit var guideBannerText: TextView
    private lateinit var progressStripText: TextView
    private lateinit var autoOkCenterBanner: View
    private lateinit var autoOkTitleText: TextView
    private lateinit var autoOkSubText: TextView
    private lateinit var autoOkBorderOverlay: View

    // The locked product; set from the config's expectedProductCode or from a ledger scan.
    var expectedProductCode = ""
    var productName = ""
    var expectedStickerName = ""
    var otherStickerNames: List<String> = emptyList()
    /**
     * Stored after normalizeLiveText with blanks removed; empty until a catalog product is locked.
     */
    var filmAutoOkKeywords: List<String> = emptyList()
    var filmCompetitorKeywords: List<String> = emptyList()
    internal var pendingScannedCatalogEntry: LedgerCatalogEntry? = null
    val filmExpectedPricePairs = mutableListOf<PricePair>()
    val filmAutoOkPricePairs = mutableListOf<PricePair>()
    /**
     * Parsed in readConfig from strings; a string that is not a number throws there.
     */
    var filmBlockedPrices: Set<Int> = emptySet()
        private set

    // Live judging state of the current step.
    var liveAutoOkStreak = 0
    private var liveAutoNgStreak = 0
    /**
     * Extra rotation added to the sensor rotation on film-like steps only.
     */
    val filmRotOffsets = intArrayOf(0, 90, 270)
    /**
     * Index into filmRotOffsets; updateStepUi resets it to 0.
     */
    var liveFilmRotOffsetIdx = 0
    /**
     * Each list is read and written only while holding the list itself as the lock.
     */
    private val liveOcrSnippets = mutableListOf<TimedLiveItem>()
    private val liveBarcodeEvidence = mutableListOf<TimedLiveItem>()

    private val imageCapture = ImageCapture.Builder().build()
    private val imageAnalysis = ImageAnalysis.Builder().build()
    /**
     * One thread, so analyzeFrame calls never overlap.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private val liveScanner by lazy { BarcodeScannerFactory() }
    private val liveRecognizer by lazy { JapaneseRecognizerFactory() }
    private var cameraProvider: ProcessCameraProvider? = null
    private var cameraControl: CameraControl? = null
    private var torchOn = false
    private var zoomed = false
    /**
     * Hides both the centre banner and the border overlay; showBanner schedules it.
     */
    private val hideBanner = Runnable {
        autoOkCenterBanner.visibility = View.GONE
        autoOkBorderOverlay.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_native_camera)
        shutterBtn = findViewById(R.id.shutterBtn)
        liveAiStatusText = findViewById(R.id.liveAiStatusText)
        productTitleText = findViewById(R.id.productTitleText)
        liveOverlay = findViewById(R.id.liveOverlay)
        autoCaptureBtn = findViewById(R.id.autoCaptureBtn)
        stepBadgeText = findViewById(R.id.stepBadgeText)
        guideBannerText = findViewById(R.id.guideBannerText)
        progressStripText = findViewById(R.id.progressStripText)
        autoOkCenterBanner = findViewById(R.id.autoOkCenterBanner)
        autoOkTitleText = findViewById(R.id.autoOkTitleText)
        autoOkSubText = findViewById(R.id.autoOkSubText)
        autoOkBorderOverlay = findViewById(R.id.autoOkBorderOverlay)
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        // A missing extra becomes "{}", which leaves no steps; updateStepUi then returns early and
        // every frame is closed unread.
        readConfig(JSONObject(intent.getStringExtra("config") ?: "{}"))

        shutterBtn.setOnClickListener { takeShot() }
        findViewById<Button>(R.id.closeBtn).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        findViewById<Button>(R.id.torchBtn).setOnClickListener { button ->
            torchOn = !torchOn
            // Before bindCamera finishes, cameraControl is null, so the flag and label change but
            // the torch does not.
            cameraControl?.enableTorch(torchOn)
            (button as Button).text = tr("camTorch", "state" to if (torchOn) "ON" else "OFF")
        }
        findViewById<Button>(R.id.zoomBtn).setOnClickListener { button ->
            zoomed = !zoomed
            cameraControl?.setZoomRatio(if (zoomed) 2f else 1f)
            (button as Button).text = if (zoomed) "2x" else "1x"
        }
        autoCaptureBtn.isChecked = autoCaptureFilmEnabled
        // Only the flag changes; handleLiveAutoOkCheck reads the button itself when
        // requireCheckedBox is set.
        autoCaptureBtn.setOnCheckedChangeListener { _, checked -> autoCaptureFilmEnabled = checked }
        // Runs after readConfig, since it needs the steps and the locked product.
        updateStepUi()
        // Launched on the main scope; onDestroy's cancel stops it if it is still waiting for the
        // provider.
        uiScope.launch { bindCamera() }
    }

    private fun readConfig(config: JSONObject) {
        // A null or empty array gives an empty list; the !! is reached only when length is above
        // 0.
        fun JSONArray?.objects() = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }
        fun JSONArray?.strings() = (0 until (this?.length() ?: 0)).map { this!!.getString(it) }
        // slotIndex and role are required and throw a JSONException when missing; the other fields
        // fall back to "" or 0.
        steps = config.optJSONArray("steps").objects().map {
            CaptureStepSpec(it.getInt("slotIndex"), it.getString("role"), it.optString("title"),
                it.optString("shortLabel"), it.optInt("stickerIndex"))
        }
        catalog = config.optJSONArray("catalog").objects().map {
            LedgerCatalogEntry(it.getString("code"), it.optString("name"), it.optJSONArray("keywords").strings(),
                it.optJSONArray("competitorKeywords").strings(), it.optBoolean("hasSticker"), it.optString("stickerName"))
        }
        filmBlockedPrices = config.optJSONArray("filmBlockedPrices").strings().map(String::toInt).toSet()
        autoCaptureFilmEnabled = config.optBoolean("autoCaptureFilm", true)
        filmCropRect = config.optJSONObject("filmCropRect")?.let {
            NormalizedCropRect(it.getDouble("x").toFloat(), it.getDouble("y").toFloat(),
                it.getDouble("w").toFloat(), it.getDouble("h").toFloat())
        }
        expectedProductCode = config.optString("expectedProductCode")
        // Locks the product only when the code is non-blank and matches a catalog entry, so the
        // catalog must be parsed first. An unmatched code stays set without a name or keywords.
        catalog.firstOrNull { expectedProductCode.isNotBlank() && it.code == expectedProductCode }
            ?.let { applyLockedCatalogProduct(it) }
    }

    private suspend fun bindCamera() {
        // Suspends until the provider is ready.
        val provider = ProcessCameraProvider.awaitInstance(this)
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(findViewById<PreviewView>(R.id.previewView).surfaceProvider)
        imageAnalysis.setAnalyzer(analysisExecutor, ::analyzeFrame)
        // Removes any earlier bindings so that only these three use cases stay bound.
        provider.unbindAll()
        cameraControl = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture, imageAnalysis)
            .cameraControl
        cameraProvider = provider
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    override fun onPause() {
        // The state is lowered before super, the reverse of onStart and onResume.
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        // Unbinds the camera before the executor that runs analyzeFrame is shut down.
        cameraProvider?.unbindAll()
        uiScope.cancel()
        analysisExecutor.shutdown()
        super.onDestroy()
    }

    // ── Frames ──────────────────────────────────────────────

    private fun analyzeFrame(frame: ImageProxy) {
        val stepIdx = currentStepIdx
        val step = steps.getOrNull(stepIdx)
        // Every path must close the frame, or ImageAnalysis stops delivering new ones.
        if (step == null || isCapturing.get()) return frame.close()
        try {
            val rotOffset = if (isFilmLikeRole(step.role)) filmRotOffsets[liveFilmRotOffsetIdx] else 0
            // With a sensor rotation of 90 and a film offset of 270, the sum 360 becomes 0.
            val rotation = (frame.imageInfo.rotationDegrees + rotOffset) % 360
            val image = InputImage.fromBitmap(frame.toBitmap(), rotation)
            // At 90 or 270 the sides swap, so a 640x480 frame is judged as 480x640.
            val (w, h) = if (rotation % 180 == 0) frame.width to frame.height else frame.height to frame.width
            // Only the two barcode roles run the scanner; other roles get an already finished
            // empty task, so the chain below is the same for all.
            val scanned = if (isLedgerBarcodeScanRole(step.role) || isBarcodeLabelRole(step.role)) {
                liveScanner.process(image)
            } else {
                Tasks.forResult(emptyList<Barcode>())
            }
            scanned.onSuccessTask { codes ->
                val values = codes.orEmpty().mapNotNull { it.rawValue }.filter { it.isNotBlank() }
                if (values.isNotEmpty()) recordLiveBarcodes(stepIdx, values)
                liveRecognizer.process(image).addOnSuccessListener { text ->
                    if (isLedgerBarcodeScanRole(step.role)) {
                        LiveTextResultHandler(this, stepIdx, values.map { it.filter(Char::isDigit) }).invoke(text)
                    } else {
                        LiveFrameTextHandler(rotOffset, this, step, w.toFloat(), h.toFloat(), stepIdx).invoke(text)
                    }
                }
            }.addOnCompleteListener { frame.close() }
        } catch (e: Exception) {
            // Covers a throw before the chain starts, when no listener will close the frame.
            frame.close()
        }
    }

    // ── Live evidence ───────────────────────────────────────

    fun recordLiveSnippets(stepIdx: Int, snippets: List<String>) = record(liveOcrSnippets, stepIdx, snippets, ::RecordLiveSnippetFilter)

    private fun recordLiveBarcodes(stepIdx: Int, barcodes: List<String>) = record(liveBarcodeEvidence, stepIdx, barcodes, ::RecordLiveBarcodeFilter)

    /**
     * Under the lock, first removes the items the filter built from stepIdx and now marks, then
     * adds each value stamped with the same now.
     */
    private fun record(items: MutableList<TimedLiveItem>, stepIdx: Int, values: List<String>, staleFilter: (Int, Long) -> (TimedLiveItem) -> Boolean) {
        val now = System.currentTimeMillis()
        synchronized(items) {
            items.removeAll(staleFilter(stepIdx, now))
            values.forEach { items += TimedLiveItem(now, stepIdx, it) }
        }
    }

    /**
     * Returns the barcodes and the snippets recorded for that step, each without repeats, in the
     * order they were first recorded.
     */
    fun snapshotLiveEvidence(stepIdx: Int): Pair<List<String>, List<String>> {
        fun of(items: MutableList<TimedLiveItem>) =
            synchronized(items) { items.filter { it.stepIndex == stepIdx }.map { it.value }.distinct() }
        return of(liveBarcodeEvidence) to of(liveOcrSnippets)
    }

    // ── Deciding ────────────────────────────────────────────

    fun handleLiveAutoOkCheck(
        stepIdx: Int,
        rawMatched: Boolean,
        reason: String = "live-text-ok",
        statusSuffix: String = "",
        requireCheckedBox: Boolean = false,
    ) {
        // Results for a step that is no longer current, or that arrive during a capture, are
        // ignored.
        if (stepIdx != currentStepIdx || isCapturing.get()) return
        if (requireCheckedBox && !autoCaptureBtn.isChecked) return
        // Two matching results in a row trigger the shot; one miss sets the count back to 0.
        liveAutoOkStreak = if (rawMatched) liveAutoOkStreak + 1 else 0
        if (liveAutoOkStreak >= 2) {
            // Reset before the shot is posted, so a third match does not queue a second one.
            liveAutoOkStreak = 0
            runOnUiThread { takeShot(fromAutoOk = true, okBannerSub = statusSuffix, liveAutoSource = reason) }
        }
    }

    fun handleLiveAutoNgCheck(stepIdx: Int, warn: String?, ngStatus: String = "") {
        if (stepIdx != currentStepIdx || isCapturing.get()) return
        // A null warning clears the streak without touching the status text.
        if (warn == null) {
            liveAutoNgStreak = 0
            return
        }
        liveAutoNgStreak++
        runOnUiThread {
            liveAiStatusText.text = ngStatus
            liveAiStatusText.setTextColor(Color.parseColor("#EF4444"))
        }
        // Three warnings in a row take a shot that is marked as an automatic NG.
        if (liveAutoNgStreak >= 3) {
            liveAutoNgStreak = 0
            runOnUiThread { takeShot(fromAutoNg = true, ngDetail = warn) }
        }
    }

    /** Takes the current step's shot, for the shutter and for live auto capture alike. */
    private fun takeShot(fromAutoOk: Boolean = false, fromAutoNg: Boolean = false, okBannerSub: String = "", ngDetail: String = "", liveAutoSource: String = "") {
        // Only one caller wins; a shutter press during an automatic shot, or the reverse, returns
        // here.
        if (!isCapturing.compareAndSet(false, true)) return
        // The step is fixed here so the evidence snapshot and steps[stepIdx] belong to the same
        // step even if currentStepIdx moves on.
        val stepIdx = currentStepIdx
        shutterBtn.isEnabled = false
        val (barcodes, snippets) = snapshotLiveEvidence(stepIdx)
        // Each shot goes to its own new temporary file in cacheDir.
        val outFile = File.createTempFile("shot", ".jpg", cacheDir)
        imageCapture.takePicture(
            ImageCapture.OutputFileOptions.Builder(outFile).build(),
            mainExecutor,
            CaptureStepImageCallback(this, fromAutoOk, fromAutoNg, stepIdx, okBannerSub, ngDetail, snippets,
                barcodes, ngDetail, liveAutoSource, steps[stepIdx], outFile),
        )
    }

    fun decodeExifOrientedBitmap(file: File): Bitmap {
        val bmp = BitmapFactory.decodeFile(file.path) ?: throw IOException("cannot decode ${file.name}")
        // An unreadable EXIF block counts as 0. Any orientation other than the three rotations,
        // including mirrored ones, returns the decoded bitmap as it is.
        val degrees = when (runCatching { ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) }.getOrDefault(0)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> return bmp
        }
        // Rotates the whole bitmap around its origin; createBitmap with a matrix gives a new
        // bitmap whose width and height swap for 90 and 270.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
    }

    // ── Steps on screen and feedback ────────────────────────

    fun updateStepUi() {
        // Does nothing once the index is past the last step.
        val step = steps.getOrNull(currentStepIdx) ?: return
        stepBadgeText.text = "${currentStepIdx + 1}/${steps.size}"
        guideBannerText.text = step.title
        productTitleText.text = listOf(expectedProductCode, productName).filter { it.isNotBlank() }.joinToString(" ")
        // With three steps at index 1 it shows "✓a  ▶b  ・c".
        progressStripText.text = steps.withIndex().joinToString("  ") { (i, s) ->
            (if (i < currentStepIdx) "✓" else if (i == currentStepIdx) "▶" else "・") + s.shortLabel
        }
        // Re-enables the shutter and clears the live state that belongs to the step just left.
        shutterBtn.isEnabled = true
        liveAiStatusText.text = ""
        liveOverlay.clearBoxes()
        liveAutoOkStreak = 0
        liveAutoNgStreak = 0
        liveFilmRotOffsetIdx = 0
    }

    fun showAutoOkBanner(stepIdx: Int, sub: String) =
        showBanner(stepIdx, tr("camAutoOkTitle"), sub, R.drawable.bg_auto_ok_banner, R.drawable.bg_auto_ok_border)

    fun showAutoNgBanner(stepIdx: Int, detail: String) =
        showBanner(stepIdx, tr("camAutoNgTitle"), detail, R.drawable.bg_auto_ng_banner, R.drawable.bg_auto_ng_border)

    private fun showBanner(stepIdx: Int, title: String, sub: String, banner: Int, border: Int) {
        autoOkTitleText.text = title
        // A blank sub falls back to the step's title.
        autoOkSubText.text = sub.ifBlank { steps.getOrNull(stepIdx)?.title.orEmpty() }
        autoOkCenterBanner.setBackgroundResource(banner)
        autoOkBorderOverlay.setBackgroundResource(border)
        autoOkCenterBanner.visibility = View.VISIBLE
        autoOkBorderOverlay.visibility = View.VISIBLE
        // Cancels any pending hide, so each new banner stays for the full 1000 ms.
        autoOkCenterBanner.removeCallbacks(hideBanner)
        autoOkCenterBanner.postDelayed(hideBanner, 1000)
    }

    fun playOkBeep() = beep(ToneGenerator.TONE_PROP_ACK)

    fun playNgBeep() = beep(ToneGenerator.TONE_PROP_NACK)

    private fun beep(tone: Int) {
        // A new generator for each beep, at volume 80 on the 0 to 100 scale.
        val generator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
        generator.startTone(tone, 150)
        // Released 300 ms later, after the 150 ms tone has ended.
        shutterBtn.postDelayed({ generator.release() }, 300)
    }

    fun vibrateShort(ms: Long) {
        // Nothing happens when the service is not available.
        getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    /**
     * tr("camTorch", "state" to "ON") fills {state} and gives "ライト ON"; an unknown key comes back
     * as the key itself.
     */
    fun tr(key: String, vararg pairs: Pair<String, Any>): String =
        pairs.fold(WORDS[key] ?: key) { text, (name, value) -> text.replace("{$name}", value.toString()) }

    // ── Roles and text rules ────────────────────────────────

    fun isLedgerBarcodeScanRole(role: String) = role == "ledger_barcode"

    fun isBarcodeLabelRole(role: String) = role == "barcode_label"

    fun isStickerRole(role: String) = role == "sticker"

    /**
     * These three roles get the film rotation offsets in analyzeFrame.
     */
    fun isFilmLikeRole(role: String) = role == "film" || role == "ledger_bottom_label" || role == "ledger_bottom_label_end"

    /**
     * NFKC folds full-width letters and digits to ASCII; then the text is lowercased and all
     * whitespace removed, so "Ｋｉｔｓｕｎｅ 麺" becomes "kitsune麺".
     */
    fun normalizeLiveText(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase().replace(Regex("\\s+"), "")

    /**
     * Only the full-width digits ０ to ９ change; "３８" becomes "38".
     */
    fun normalizeAsciiDigits(text: String): String =
        text.map { if (it in '０'..'９') '0' + (it - '０') else it }.joinToString("")

    /**
     * The lazy .*? keeps each match as short as it can; every match is removed.
     */
    fun stripSharedLiveDisclaimer(normalized: String): String = normalized.replace(SHARED_DISCLAIMER, "")

    // ── Catalog ─────────────────────────────────────────────

    internal fun findCatalogEntryFromDigitsOrText(digits: List<String>, text: String): LedgerCatalogEntry? {
        // Digits from the whole text are joined into one string, with every non-digit dropped, so
        // numbers that stood apart can run together.
        val textDigits = normalizeAsciiDigits(text).replace(Regex("\\D"), "")
        // Barcode digits are checked first and text digits second; within each, the earliest
        // catalog entry whose code occurs as a substring wins.
        return catalog.firstOrNull { e -> e.code.isNotBlank() && digits.any { it.contains(e.code) } }
            ?: catalog.firstOrNull { e -> e.code.isNotBlank() && textDigits.contains(e.code) }
    }

    /**
     * Keywords are normalized the same way live text is, and otherStickerNames collects the
     * sticker names of every other entry that has a sticker.
     */
    internal fun applyLockedCatalogProduct(entry: LedgerCatalogEntry) {
        expectedProductCode = entry.code
        productName = entry.name
        filmAutoOkKeywords = entry.keywords.map(::normalizeLiveText).filter { it.isNotBlank() }
        filmCompetitorKeywords = entry.competitorKeywords.map(::normalizeLiveText).filter { it.isNotBlank() }
        expectedStickerName = if (entry.hasSticker) entry.stickerName else ""
        otherStickerNames = catalog.filter { it.code != entry.code && it.hasSticker }
            .map { normalizeLiveText(it.stickerName) }.filter { it.isNotBlank() }
        // Posted to the UI thread because this may be called away from it.
        runOnUiThread { productTitleText.text = "${entry.code} ${entry.name}" }
    }

    // ── 8% price pairs ──────────────────────────────────────

    fun extractVerified8PctPricePairs(text: String): List<PricePair> {
        // Commas go first, so "1,080" reads as 1080. Only runs of 2 to 5 digits with no digit
        // beside them count, and each number is kept once.
        val numbers = Regex("(?<!\\d)\\d{2,5}(?!\\d)").findAll(normalizeAsciiDigits(text).replace(",", ""))
            .map { it.value.toInt() }.distinct().toList()
        return numbers.mapNotNull { ex ->
            val inc = ex * 108 / 100
            if (inc in numbers && inc != ex) PricePair(ex, inc) else null
        }
    }

    fun hasLivePricePair(text: String, ex: Int, inc: Int) = PricePair(ex, inc) in extractVerified8PctPricePairs(text)

    /**
     * Pairs are matched by ex alone. It returns null when none match or when more than one does.
     */
    fun findMatchedLiveUniquePricePair(text: String): PricePair? =
        extractVerified8PctPricePairs(text).filter { p -> filmAutoOkPricePairs.any { it.ex == p.ex } }.singleOrNull()

    fun findWrongLivePricePair(text: String): PricePair? {
        if (filmExpectedPricePairs.isEmpty()) return null
        // Returns the first pair whose ex is not among the expected ones; with no expected pairs,
        // nothing counts as wrong.
        return extractVerified8PctPricePairs(text).firstOrNull { p -> filmExpectedPricePairs.none { it.ex == p.ex } }
    }

    private companion object {
        val SHARED_DISCLAIMER = Regex("本品製造工場では.*?を含む製品を生産しています。?")
        /**
         * Messages looked up by tr, with {name} placeholders filled from its pairs.
         */
        val WORDS = mapOf(
            "camLiveAutoOk" to "ライブ判定OK・自動撮影しました",
            "camAutoOkTitle" to "自動OK",
            "camAutoNgTitle" to "自動NG",
            "camLivePriceOk" to "価格一致: {ex}円",
            "camLivePriceNg" to "⚠ 別価格: {ex}円",
            "camLiveReading" to "読取中: {text}",
            "camErrAnalyze" to "解析に失敗しました",
            "camErrCapture" to "撮影に失敗しました",
            "camTorch" to "ライト {state}",
        )
    }
}
