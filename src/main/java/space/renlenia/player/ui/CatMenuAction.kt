/*
 * Long-press handler that switches the view model's parental UI to the category menu for one
 * group.
 */
package space.renlenia.player.ui

import space.renlenia.player.ParentalUi
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Group

internal class CatMenuAction(
    private val vm: RenleNiaViewModel,
    private val group: Group,
) : () -> Unit {
    override fun invoke() { vm.setParentalUi(ParentalUi.CatMenu(group.name)) }
}
