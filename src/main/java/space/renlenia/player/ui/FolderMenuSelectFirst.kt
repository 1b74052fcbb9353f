/*
 * A no-argument callback that stores the captured folder's id in the shared folder menu id state.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableState
import space.renlenia.player.data.FavFolder

internal class FolderMenuSelectFirst(
    private val folder: FavFolder,
    private val folderMenuId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        folderMenuId.value = folder.id
    }
}
