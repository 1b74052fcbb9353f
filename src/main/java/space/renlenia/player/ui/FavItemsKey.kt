/*
 * Index-only key for favourite folders, made by applying the key lambda to items[index].
 */
package space.renlenia.player.ui

import space.renlenia.player.data.FavFolder

class FavItemsKey(
    private val key: (FavFolder) -> Any,
    private val items: List<FavFolder>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
