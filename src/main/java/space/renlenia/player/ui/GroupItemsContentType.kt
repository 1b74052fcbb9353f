/*
 * Adapts a per-group content-type lambda to the index-based form by reading items[index].
 */
package space.renlenia.player.ui

import space.renlenia.player.data.Group

class GroupItemsContentType(
    private val contentType: (Group) -> Any?,
    private val items: List<Group>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
