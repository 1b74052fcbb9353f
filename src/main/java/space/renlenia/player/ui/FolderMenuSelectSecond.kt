/*
 * Behaves exactly like FolderMenuSelectFirst: invoking it writes the captured folder's id into the
 * shared menu id state.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableState
import space.renlenia.player.data.FavFolder

internal class FolderMenuSelectSecond(
    private val folder: FavFolder,
    private val folderMenuId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        folderMenuId.value = folder.id
    }
}
