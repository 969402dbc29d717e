/*
 * Bundles a step index and clock reading into a test matching barcode entries outside the current
 * step's recent window.
 */
package jp.selveto.noodleinspector

/** Predicate for liveBarcodeEvidence: true for items from another step or older than 1800ms. */
internal class RecordLiveBarcodeFilter(
    private val stepIdx: Int,
    private val now: Long,
) : (TimedLiveItem) -> Boolean {
    override fun invoke(item: TimedLiveItem): Boolean =
        item.stepIndex != stepIdx || now - item.timestampMs > 1800L
}
