/*
 * Draws one review-grid cell: the file at the given index, marked as removed when its absolute
 * path is in the shared removed set.
 */
package ev.mana.rundum.android.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File

internal class ReviewPaneItem(
    private val items: List<File>,
    private val removed: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val file = items[index]
        val isRemoved = removed.value.contains(file.absolutePath)
        // Toggling assigns a new set with that path added or dropped, based on the flag read
        // during composition.
        ReviewThumb(
            file = file, removed = isRemoved, onToggle = {
                removed.value =
                    if (isRemoved) removed.value - file.absolutePath else removed.value + file.absolutePath
            },
        )
    }
}
