/*
 * Stand-in for CameraX's lifecycle binding (androidx.camera.lifecycle): binds the stand-in use
 * cases of camera-core.kt to a lifecycle owner and starts the stand-in frames.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        bound += useCases
        useCases.filterIsInstance<ImageAnalysis>().forEach { it.start(lifecycleOwner) }
        return Camera()
    }

    fun unbindAll() {
        bound.filterIsInstance<ImageAnalysis>().forEach { it.stop() }
        bound.clear()
    }

    companion object {
        private val instance = ProcessCameraProvider()

        suspend fun awaitInstance(context: Context): ProcessCameraProvider = instance
    }
}
