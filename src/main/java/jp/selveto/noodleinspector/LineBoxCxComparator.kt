/*
 * Orders LineBox values by ascending cx alone, leaving boxes with equal cx tied.
 */
package jp.selveto.noodleinspector

import kotlin.comparisons.compareValues

internal class LineBoxCxComparator : Comparator<LineBox> {
    override fun compare(o1: LineBox, o2: LineBox): Int {
        return compareValues(o1.cx, o2.cx)
    }
}
