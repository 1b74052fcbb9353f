/*
 * Adapts a per-folder content-type lambda to the index-based form by reading items[index].
 */
package space.renlenia.player.ui

import space.renlenia.player.data.FavFolder

class FavItemsContentType(
    private val contentType: (FavFolder) -> Any?,
    private val items: List<FavFolder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
