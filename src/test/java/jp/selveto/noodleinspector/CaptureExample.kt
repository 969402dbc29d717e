/*
 * Runs one capture session from outside: it reads a config file and a comma-separated list of
 * image paths from system properties, sets camera.image to each path in turn, and waits for the
 * step to finish. It then prints the result code, the session id and every stored shot as JSON,
 * with the data URL cut to 40 characters.
 */
package jp.selveto.noodleinspector

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the host's part for one capture session. Not part of the default test run:
 * mvn -q test -Dtest=CaptureExample -Dconfig=example/config.json -Dframes=example/label.png,example/film.png
 */
@RunWith(RobolectricTestRunner::class)
class CaptureExample : CameraTestBase() {
    @Test
    fun run() {
        val config = JSONObject(File(System.getProperty("config")).readText())
        val frames = System.getProperty("frames").split(",")
        val activity = start(config)
        for (frame in frames) {
            if (activity.isFinishing) break
            val stepIdx = activity.currentStepIdx
            // Set directly, without the "example/" prefix that lens adds.
            System.setProperty("camera.image", frame)
            // A step ends when the activity finishes, or when the index has moved on and no
            // capture is running.
            val stepDone = { activity.isFinishing || (activity.currentStepIdx != stepIdx && !activity.isCapturing.get()) }
            // Waits 5 s for a live automatic shot. On timeout it presses the shutter, unless a
            // capture is already running, then waits up to the default 120 s.
            runCatching { pumpUntil("live auto capture", 5_000, stepDone) }.onFailure {
                if (!activity.isCapturing.get()) activity.shutterBtn.performClick()
                pumpUntil("the shot", done = stepDone)
            }
        }
        pumpUntil("the end of the session") { activity.isFinishing }
        val shadow = shadowOf(activity)
        println("result code: ${shadow.resultCode}" + if (shadow.resultCode == android.app.Activity.RESULT_OK) " (RESULT_OK)" else "")
        // Returns without printing shots when there is no result intent or session id.
        val sessionId = shadow.resultIntent?.getStringExtra("session_id") ?: return
        println("session_id: $sessionId")
        CaptureSessionStore.get(sessionId).orEmpty().forEach { shot ->
            val json = shot.toJson()
            json.put("dataUrl", json.getString("dataUrl").take(40))
            println(json.toString(2))
        }
    }
}
