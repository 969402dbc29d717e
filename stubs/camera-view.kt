/*
 * Stand-in for CameraX's PreviewView (androidx.camera.view): a plain view that the layout
 * inflates; the stand-in camera draws nothing into it.
 */
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
