/*
 * Orders by the wrapped comparator and breaks its ties by ascending top, e.g. top 12 before 40.
 */
package jp.selveto.noodleinspector

import kotlin.comparisons.compareValues

internal class ThenByTopComparator(private val primary: Comparator<LineBox>) : Comparator<LineBox> {
    override fun compare(o1: LineBox, o2: LineBox): Int {
        val compare = primary.compare(o1, o2)
        return if (compare == 0) compareValues(o1.top, o2.top) else compare
    }
}
