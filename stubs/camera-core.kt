/*
 * Stand-in for CameraX core (androidx.camera.core): a camera is a device, so this plain stand-in
 * plays one. What the lens sees is the image file named by the system property `camera.image`,
 * read afresh for every frame and every shot.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** The file the stand-in lens looks at, or null when `camera.image` is unset or unreadable. */
internal fun lensFile(): File? = System.getProperty("camera.image")?.let(::File)?.takeIf { it.canRead() }

open class UseCase

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

/** There is no lamp or lens to move: torch and zoom are accepted and change nothing. */
class CameraControl {
    fun enableTorch(torch: Boolean) {}

    fun setZoomRatio(ratio: Float) {}
}

class Camera {
    val cameraControl = CameraControl()
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    /** Nothing is drawn into the preview. */
    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    class Builder {
        fun build() = Preview()
    }
}

class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    /** Copies what the lens sees into the output file, then reports on [executor]. */
    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val out = outputFileOptions.file
        val saved = runCatching { lensFile()!!.copyTo(out, overwrite = true) }
        executor.execute {
            saved.fold(
                { callback.onImageSaved(OutputFileResults()) },
                { callback.onError(ImageCaptureException("no image at camera.image", it)) },
            )
        }
    }

    class Builder {
        fun build() = ImageCapture()
    }
}

class ImageInfo(val rotationDegrees: Int)

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    private val frameOpen = AtomicBoolean(false)
    private var ticker: java.util.concurrent.ScheduledExecutorService? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Hands one frame at a time to the analyzer while [owner] lives, until [stop]. */
    internal fun start(owner: LifecycleOwner) {
        stop()
        ticker = Executors.newSingleThreadScheduledExecutor().also {
            it.scheduleWithFixedDelay({ tick(owner) }, FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS)
        }
    }

    internal fun stop() {
        ticker?.shutdownNow()
        ticker = null
    }

    private fun tick(owner: LifecycleOwner) {
        if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) return stop()
        val run = executor ?: return
        val target = analyzer ?: return
        if (!frameOpen.compareAndSet(false, true)) return
        val bitmap = lensFile()?.let { BitmapFactory.decodeFile(it.path) }
        if (bitmap == null) {
            frameOpen.set(false)
            return
        }
        val frame = object : ImageProxy {
            override val width = bitmap.width
            override val height = bitmap.height
            override val imageInfo = ImageInfo(0)
            override fun toBitmap() = bitmap
            override fun close() = frameOpen.set(false)
        }
        run.execute { target.analyze(frame) }
    }

    class Builder {
        fun build() = ImageAnalysis()
    }

    private companion object {
        const val FRAME_MS = 300L
    }
}
