/*
 * Gives every channel row a null content type, although indexing items still throws for an
 * out-of-range index.
 */
package space.renlenia.player.ui

import space.renlenia.player.data.Channel

internal class PhoneNowPlayingItemContentType(private val items: List<Channel>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
