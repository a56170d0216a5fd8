/*
 * Maps a grid index to the content type of the file at that position.
 */
package ev.mana.rundum.android.ui

import java.io.File

internal class ReviewPaneContentTypeOf(
    private val contentType: (File) -> Any?,
    private val items: List<File>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
