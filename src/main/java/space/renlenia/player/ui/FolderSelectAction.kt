/*
 * A click callback for a folder row. It stores the row index as the selected category, asks the
 * view model to open the folder, and then clears both focus flags.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel

internal class FolderSelectAction(
    private val i: Int,
    private val vm: RenleNiaViewModel,
    private val sf: Pair<FolderSel, String>,
    private val catIndex: MutableIntState,
    private val col: MutableIntState,
    private val barFocus: MutableState<Boolean>,
    private val scrubFocus: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
            catIndex.intValue = i
            if (vm.openFolder(sf.first, false)) {
                // col changes only when openFolder returns true: it becomes 1 if the folder has
                // any visible entries and 0 if it has none. Otherwise col keeps its earlier value.
                col.intValue = if (vm.visible(sf.first, false).any()) 1 else 0
            }
            barFocus.value = false
            scrubFocus.value = false
    }
}
