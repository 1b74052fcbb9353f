/*
 * Packs a folderColumnOpenCat call into a no-argument callback, with the selection, TV flag,
 * context, view model and onOpened fixed at construction.
 */
package space.renlenia.player.ui

import android.content.Context
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel

internal class FolderOpenCategory(
    private val sel: FolderSel,
    private val tvNav: Boolean,
    private val context: Context,
    private val viewModel: RenleNiaViewModel,
    private val onOpened: () -> Unit
) : () -> Unit {
    override fun invoke() {
        folderColumnOpenCat(tvNav, context, viewModel, onOpened, sel)
    }
}
