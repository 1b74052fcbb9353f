/*
 * Click handler that always opens the given selection through openCat, with no block-pick check,
 * unlike CategoryOpenAction.
 */
package space.renlenia.player.ui

import android.content.Context
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel

internal class FolderOpenAction(
    private val sel: FolderSel,
    private val tvNav: Boolean,
    private val context: Context,
    private val vm: RenleNiaViewModel,
    private val onOpened: () -> Unit,
) : () -> Unit {
    override fun invoke() { openCat(tvNav, context, vm, onOpened, sel) }
}
