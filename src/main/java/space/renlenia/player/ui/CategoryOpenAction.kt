/*
 * Click handler for a category card: in block-pick mode it asks to toggle the group's block by
 * name, and otherwise it opens the folder through openCat.
 */
package space.renlenia.player.ui

import android.content.Context
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Group

internal class CategoryOpenAction(
    private val vm: RenleNiaViewModel,
    private val group: Group,
    private val sel: FolderSel,
    private val tvNav: Boolean,
    private val context: Context,
    private val onOpened: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (vm.blockPickMode) vm.requestToggleGroupBlock(group.name)
        else openCat(tvNav, context, vm, onOpened, sel)
    }
}
