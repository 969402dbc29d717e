/*
 * Bundles a step index and clock reading into a test matching snippet entries outside the current
 * step's window.
 */
package jp.selveto.noodleinspector

/** Predicate for liveOcrSnippets: true for items from another step or older than 1800ms. */
internal class RecordLiveSnippetFilter(
    private val stepIdx: Int,
    private val now: Long,
) : (TimedLiveItem) -> Boolean {
    override fun invoke(item: TimedLiveItem): Boolean =
        item.stepIndex != stepIdx || now - item.timestampMs > 1800L
}
