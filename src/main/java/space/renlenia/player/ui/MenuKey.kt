/*
 * Gives a menu row its key by passing the index and that row's pair to key.
 */
package space.renlenia.player.ui

import kotlin.jvm.internal.Lambda

/** Key of a menu row. */
class MenuKey(
    private val key: (Int, Pair<*, *>) -> Any,
    private val items: List<Pair<*, *>>,
) : Lambda<Any?>(1), (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(index, items[index])
}
