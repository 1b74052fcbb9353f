/*
 * Maps index i to a list key by applying key to i and items[i].
 */
package space.renlenia.player.ui

import kotlin.jvm.internal.Lambda

class SearchOverlayItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
