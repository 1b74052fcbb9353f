/*
 * A no-argument callback that sets the view model's parentalUi to a CatMenu state carrying the
 * captured group's name.
 */
package space.renlenia.player.ui

import space.renlenia.player.ParentalUi
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Group

internal class GroupParentalMenu(
    private val viewModel: RenleNiaViewModel,
    private val group: Group
) : () -> Unit {
    override fun invoke() {
        viewModel.parentalUi = ParentalUi.CatMenu(group.name)
    }
}
