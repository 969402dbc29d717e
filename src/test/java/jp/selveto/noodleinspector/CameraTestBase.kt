/*
 * Gives Robolectric tests a way to launch NativeCameraActivity with a JSON config passed in the
 * "config" extra, and to wait for its results while advancing the main looper by hand. start keeps
 * the ActivityController so that stopCamera can pause, stop and destroy the activity after each
 * test; stopCamera also clears the camera.image property that lens sets. onWorker and sessionShots
 * build on pumpUntil: the first runs suspend code off the main thread, and the second waits for
 * the activity to finish with RESULT_OK and reads the shots stored under the returned session id.
 */
package jp.selveto.noodleinspector

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts NativeCameraActivity as its host would, and runs its main looper while waiting. */
abstract class CameraTestBase {
    private var controller: ActivityController<NativeCameraActivity>? = null

    protected fun start(config: JSONObject): NativeCameraActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), NativeCameraActivity::class.java)
            .putExtra("config", config.toString())
        return Robolectric.buildActivity(NativeCameraActivity::class.java, intent).also { controller = it }.setup().get()
    }

    protected fun lens(image: String?) {
        // The given name gets the "example/" prefix; null removes the property.
        if (image == null) System.clearProperty("camera.image") else System.setProperty("camera.image", "example/$image")
    }

    /**
     * Every 20 ms it sleeps, then runs 50 ms of main-looper time. Once the timeout passes, check
     * throws an IllegalStateException naming what was awaited.
     */
    protected fun pumpUntil(what: String, timeoutMs: Long = 120_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    protected fun <T> onWorker(block: suspend () -> T): T {
        // Runs on Dispatchers.Default while this thread keeps pumping the main looper, so
        // main-thread work the block waits on can still run.
        val job = CoroutineScope(Dispatchers.Default).async { block() }
        pumpUntil("worker") { job.isCompleted }
        // A failed block throws its own exception here instead of returning.
        return job.getCompletionExceptionOrNull()?.let { throw it } ?: job.getCompleted()
    }

    /** Waits for RESULT_OK and returns the shots stored under its session id. */
    protected fun sessionShots(activity: NativeCameraActivity): List<AiShotResult> {
        pumpUntil("the session's end") { activity.isFinishing }
        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        // Both !! fail the test when the intent has no session id or the store has nothing under
        // it.
        return CaptureSessionStore.get(shadow.resultIntent.getStringExtra("session_id")!!)!!
    }

    @After
    fun stopCamera() {
        lens(null)
        controller?.pause()?.stop()?.destroy()
    }

    companion object {
        const val CODE_A = "4901234567894"
        const val CODE_B = "4909876543210"

        fun step(slot: Int, role: String) =
            JSONObject().put("slotIndex", slot).put("role", role).put("title", "$role の撮影").put("shortLabel", role).put("stickerIndex", 0)

        /**
         * Step i gets slot i. The two catalog entries each list the other's keyword as a
         * competitor keyword, and lockA sets expectedProductCode so readConfig locks entry A.
         */
        fun config(vararg roles: String, lockA: Boolean = false): JSONObject = JSONObject()
            .put("steps", roles.mapIndexed(::step).fold(org.json.JSONArray()) { a, s -> a.put(s) })
            .put("catalog", org.json.JSONArray()
                .put(JSONObject("""{"code":"$CODE_A","name":"きつねうどん","keywords":["きつね"],"competitorKeywords":["たぬき"],"hasSticker":true,"stickerName":"七味"}"""))
                .put(JSONObject("""{"code":"$CODE_B","name":"たぬきそば","keywords":["たぬき"],"competitorKeywords":["きつね"],"hasSticker":true,"stickerName":"天かす"}""")))
            .apply { if (lockA) put("expectedProductCode", CODE_A) }
    }
}
