/*
 * Turns an item-to-content-type function into an index-based one over items.
 */
package ev.mana.rundum.android.ui

internal class ScanItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
