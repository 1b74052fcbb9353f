/*
 * A cancel button for the favourite-folder dialog: a press sets the folder UI state to Hidden, and
 * FavFolderCancelButton supplies its label.
 */
package space.renlenia.player.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import space.renlenia.player.FavFolderUi
import space.renlenia.player.RenleNiaViewModel

internal class FavFolderDismissAction(private val vm: RenleNiaViewModel, private val pal: TapPalette) {
    @Composable
    operator fun invoke() {
            // This only hides the dialog and changes no folder.
            TextButton({ vm.setFavFolderUi(FavFolderUi.Hidden) }) { FavFolderCancelButton(vm, pal)() }
    }
}
