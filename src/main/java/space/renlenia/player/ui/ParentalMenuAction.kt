/*
 * When invoked, switches the model's parentalUi to a CatMenu built from the selected folder's
 * group and changes nothing else.
 */
package space.renlenia.player.ui

import space.renlenia.player.FolderSel
import space.renlenia.player.ParentalUi
import space.renlenia.player.RenleNiaViewModel

class ParentalMenuAction(
    private val model: RenleNiaViewModel,
    private val sel: FolderSel
) : () -> Unit {
    override fun invoke() {
        model.parentalUi =
            ParentalUi.CatMenu(
                sel.group,
            )
    }
}
