/*
 * Gives every index a null content type, though items[i] is still read first.
 */
package space.renlenia.player.ui

import kotlin.jvm.internal.Lambda

class SearchOverlayChannelType(
    private val items: List<*>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
