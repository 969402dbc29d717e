/*
 * Orders LineBox values by ascending top alone, smaller top first.
 */
package jp.selveto.noodleinspector

import kotlin.comparisons.compareValues

internal class TopComparator : Comparator<LineBox> {
    override fun compare(o1: LineBox, o2: LineBox): Int {
        return compareValues(o1.top, o2.top)
    }
}
