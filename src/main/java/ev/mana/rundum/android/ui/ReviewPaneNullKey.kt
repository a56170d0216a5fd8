package ev.mana.rundum.android.ui

import kotlin.jvm.internal.Lambda

internal object ReviewPaneNullKey : Lambda<Any?>(1),
    Function1<Any?, Any?> {
    /**
     * Ignores its argument and always returns null.
     */
    override fun invoke(item: Any?): Any? = null

}
