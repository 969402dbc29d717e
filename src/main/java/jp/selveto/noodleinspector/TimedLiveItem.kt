/*
 * Records a String value with its timestamp and step index; it is visible within this module.
 */
package jp.selveto.noodleinspector

internal data class TimedLiveItem(
    val timestampMs: Long,
    val stepIndex: Int,
    val value: String
)
