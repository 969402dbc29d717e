/*
 * Draws the live OCR boxes over the preview: each OverlayBox's rectangle, given in fractions of
 * the view's size, as an outline in its colour with its label above it. setBoxes and clearBoxes
 * may be called from any thread.
 */
package jp.selveto.noodleinspector

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class LiveOverlayView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    @Volatile
    private var boxes: List<OverlayBox> = emptyList()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 4f; textSize = 28f }

    fun setBoxes(newBoxes: List<OverlayBox>) {
        boxes = newBoxes.toList()
        postInvalidate()
    }

    fun clearBoxes() = setBoxes(emptyList())

    override fun onDraw(canvas: Canvas) {
        for (box in boxes) {
            val r = box.rect
            paint.color = box.color
            paint.style = Paint.Style.STROKE
            canvas.drawRect(r.left * width, r.top * height, r.right * width, r.bottom * height, paint)
            paint.style = Paint.Style.FILL
            canvas.drawText(box.label, r.left * width, r.top * height - 6f, paint)
        }
    }
}
