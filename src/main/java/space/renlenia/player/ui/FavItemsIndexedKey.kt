/*
 * Turns an index-and-group key lambda into an index-only key by reading items[index].
 */
package space.renlenia.player.ui

import space.renlenia.player.data.Group

class FavItemsIndexedKey(
    private val key: (Int, Group) -> Any,
    private val items: List<Group>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
