/*
 * A click handler for a group row whose action depends on the view model's blockPickMode.
 */
package space.renlenia.player.ui

import android.content.Context
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Group

internal class GroupOpenOrToggle(
    private val viewModel: RenleNiaViewModel,
    private val group: Group,
    private val sel: FolderSel,
    private val tvNav: Boolean,
    private val context: Context,
    private val onOpened: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // In pick mode the click requests a block toggle for the group's name instead of opening
        // it; otherwise the group's selection is opened as a category.
        if (viewModel.blockPickMode) {
            viewModel.requestToggleGroupBlock(group.name)
        } else {
            folderColumnOpenCat(tvNav, context, viewModel, onOpened, sel)
        }
    }
}
