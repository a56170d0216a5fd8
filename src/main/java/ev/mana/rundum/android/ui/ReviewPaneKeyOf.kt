/*
 * Maps a grid index to the key of the file at that position.
 */
package ev.mana.rundum.android.ui

import java.io.File

internal class ReviewPaneKeyOf(
    private val key: (File) -> Any,
    private val items: List<File>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
