/*
 * Index-only key for groups, made by applying the key lambda to items[index].
 */
package space.renlenia.player.ui

import space.renlenia.player.data.Group

class GroupItemsKey(
    private val key: (Group) -> Any,
    private val items: List<Group>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
