/*
 * Works as a no-argument action that stores its position i in the shared index state, then calls
 * openSelected with the model, folders, context, lastOpenAt state and that index.
 */
package space.renlenia.player.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel

class ChipSelectAction(
    private val i: Int,
    private val index: MutableIntState,
    private val model: RenleNiaViewModel,
    private val folders: List<FolderSel>,
    private val context: Context,
    private val lastOpenAt: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        // Written first, so the state passed to openSelected already holds i.
        index.intValue = i
        openSelected(
            model,
            folders,
            context,
            lastOpenAt,
            index,
            false,
        )
    }
}
