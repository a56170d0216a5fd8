/*
 * Adapts a per-file span function to the grid's index-based span callback: the scope passes
 * through unchanged, and the index selects the file from items.
 */
package ev.mana.rundum.android.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import java.io.File

private class ReviewPaneSpanOf(
    private val span: (LazyGridItemSpanScope, File) -> GridItemSpan,
    private val items: List<File>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(
        scope, items[index],
    )

}
