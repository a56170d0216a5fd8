/*
 * Index-based key lookup that reads items at index and passes it to key.
 */
package ev.mana.rundum.android.ui

internal class ScanItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
