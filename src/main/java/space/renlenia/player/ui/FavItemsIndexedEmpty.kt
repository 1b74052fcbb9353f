/*
 * Always yields null, but still reads items[index], so an out-of-range index throws.
 */
package space.renlenia.player.ui

import space.renlenia.player.data.Group

class FavItemsIndexedEmpty(
    private val items: List<Group>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = run { items[index]; null }
}
