/*
 * Closes the folder menu by setting the shared menu-id state to null.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableState

internal class FolderMenuDismiss(
    private val folderMenuId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { folderMenuId.value = null }
}
