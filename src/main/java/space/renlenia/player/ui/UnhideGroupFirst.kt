/*
 * A no-argument callback that asks the view model to unhide the group with the captured name.
 */
package space.renlenia.player.ui

import space.renlenia.player.RenleNiaViewModel

internal class UnhideGroupFirst(
    private val viewModel: RenleNiaViewModel,
    private val name: String
) : () -> Unit {
    override fun invoke() {
        viewModel.unhideGroup(name)
    }
}
