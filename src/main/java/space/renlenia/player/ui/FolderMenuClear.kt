/*
 * A no-argument callback that resets the shared folder menu id state to null.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableState

internal class FolderMenuClear(
    private val folderMenuId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        folderMenuId.value = null
    }
}
