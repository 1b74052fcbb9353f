/*
 * Supplies lazy-list keys by applying key to each index and its programme.
 */
package space.renlenia.player.ui

import space.renlenia.player.data.Programme

class PhoneNowPlayingKeyProvider(private val key: (Int, Programme) -> Any, private val items: List<Programme>) : (Int) -> Any {
    override fun invoke(it: Int): Any = key(it, items[it])
}
