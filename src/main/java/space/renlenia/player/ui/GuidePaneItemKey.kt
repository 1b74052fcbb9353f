/*
 * Turns a list index into an item key by passing the index and `items[index]` to `key`; an
 * out-of-range index throws.
 */
package space.renlenia.player.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

class GuidePaneItemKey(
    private val key: Function2<Int, Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(index, items[index])
}
