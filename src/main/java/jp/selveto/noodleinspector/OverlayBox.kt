package jp.selveto.noodleinspector

import android.graphics.RectF

/**
 * Pairs an Android RectF with a text label and an Int color.
 */
data class OverlayBox(
    val rect: RectF,
    val label: String,
    val color: Int
)
