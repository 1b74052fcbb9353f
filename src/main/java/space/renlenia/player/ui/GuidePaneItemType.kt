/*
 * Returns null as the content type for each valid index after reading `items[index]`.
 */
package space.renlenia.player.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class GuidePaneItemType(
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
