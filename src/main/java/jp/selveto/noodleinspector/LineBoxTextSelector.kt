/*
 * Maps a LineBox to its text, matching joinToString's transform type.
 */
package jp.selveto.noodleinspector

internal object LineBoxTextSelector : (LineBox) -> CharSequence {
    override operator fun invoke(box: LineBox) = box.text
}
