/*
 * Holds a crop rectangle as four Float values x, y, w and h, compared by value.
 */
package jp.selveto.noodleinspector

data class NormalizedCropRect(
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float
)
