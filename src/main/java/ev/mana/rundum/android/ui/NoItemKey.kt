/*
 * Function object that maps every item to a null key.
 */
package ev.mana.rundum.android.ui

internal object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
