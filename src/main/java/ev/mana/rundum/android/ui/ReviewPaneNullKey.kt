/*
 * Function object that ignores its argument and always returns null.
 */
package ev.mana.rundum.android.ui

internal object ReviewPaneNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null

}
