/*
 * Records a String value with its timestamp and step index; it is visible only within this file.
 */
package jp.selveto.noodleinspector

private data class TimedLiveItem(
    val timestampMs: Long,
    val stepIndex: Int,
    val value: String
)
