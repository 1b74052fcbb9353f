/*
 * A menu row's click callback. It stores the row index in menuIndex, then runs the item's own
 * action.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableIntState

internal class MenuItemAction(
    private val i: Int,
    private val item: Pair<String, () -> Unit>,
    private val menuIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
            menuIndex.intValue = i
            item.second() }
}
