/*
 * Does the same as UnhideGroupFirst: invoking it calls viewModel.unhideGroup with the captured
 * name.
 */
package space.renlenia.player.ui

import space.renlenia.player.RenleNiaViewModel

internal class UnhideGroupSecond(
    private val viewModel: RenleNiaViewModel,
    private val name: String
) : () -> Unit {
    override fun invoke() {
        viewModel.unhideGroup(name)
    }
}
