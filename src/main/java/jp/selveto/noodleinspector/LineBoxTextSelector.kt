/*
 * Maps a LineBox to its text, matching joinToString's transform type.
 */
package jp.selveto.noodleinspector

private object LineBoxTextSelector : (LineBox) -> CharSequence {
    override operator fun invoke(box: LineBox) = box.text
}
