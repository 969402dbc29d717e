/*
 * Checks the session flow of NativeCameraActivity: manual shots taken step by step, a failed
 * capture, and cancelling. Shots are made by clicking the shutter and read back from the session
 * result. The step badge shows the current step over the number of steps.
 */
package jp.selveto.noodleinspector

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NativeCameraActivityTest : CameraTestBase() {
    @Test
    fun manualSessionReturnsEveryShotUnderTheSessionId() {
        // Film auto capture is turned off, so both steps need the shutter and both shots are
        // expected to be tagged manual.
        val activity = start(config("barcode_label", "film").put("autoCaptureFilm", false))
        assertEquals("1/2", activity.findViewById<TextView>(R.id.stepBadgeText).text.toString())
        lens("label.png")
        activity.shutterBtn.performClick()
        pumpUntil("step 2") { activity.currentStepIdx == 1 && !activity.isCapturing.get() }
        assertEquals("2/2", activity.findViewById<TextView>(R.id.stepBadgeText).text.toString())
        lens("film.png")
        activity.shutterBtn.performClick()
        val shots = sessionShots(activity)
        assertEquals(listOf("manual", "manual"), shots.map { it.liveAutoSource })
        assertEquals(listOf(CODE_A), shots[0].barcodes)
        assertTrue(shots[1].ocrText, shots[1].ocrText.contains("きつねうどん"))
        // toJson is checked on the first shot: role carries the step's role, and barcodes is a
        // JSON array.
        val json = shots[0].toJson()
        assertEquals("barcode_label", json.getString("role"))
        assertEquals(CODE_A, json.getJSONArray("barcodes").getString(0))
    }

    @Test
    fun failedShotKeepsTheStepAndEnablesTheShutter() {
        val activity = start(config("barcode_label"))
        // With no readable picture, takePicture calls onError; the shutter is disabled at once and
        // must come back on with the step unchanged.
        lens("missing.png")
        activity.shutterBtn.performClick()
        assertTrue(!activity.shutterBtn.isEnabled)
        pumpUntil("the capture error") { !activity.isCapturing.get() }
        assertEquals(0, activity.currentStepIdx)
        assertTrue(activity.shutterBtn.isEnabled)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.tr("camErrCapture")))
    }

    @Test
    fun closeButtonCancels() {
        val activity = start(config("film"))
        activity.findViewById<Button>(R.id.closeBtn).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
