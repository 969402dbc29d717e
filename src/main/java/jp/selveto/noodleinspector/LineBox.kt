package jp.selveto.noodleinspector

/**
 * Text plus cx, top and width; comparators sort by cx and top.
 */
data class LineBox(val cx: Int, val top: Int, val width: Int, val text: String)
