/*
 * A confirm button for deleting a favourite folder: a press deletes the folder whose id the Delete
 * state carries, then sets the folder UI to Hidden.
 */
package space.renlenia.player.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import space.renlenia.player.FavFolderUi
import space.renlenia.player.RenleNiaViewModel

internal class FavFolderDeleteAction(private val vm: RenleNiaViewModel, private val ui: FavFolderUi, private val pal: TapPalette) {
    @Composable
    operator fun invoke() {
                val onConfirm = remember(vm, ui) { {
                    // The ui value must be FavFolderUi.Delete when the button is pressed, or this
                    // cast throws.
                    vm.deleteFavFolder((ui as FavFolderUi.Delete).id)
                    vm.setFavFolderUi(FavFolderUi.Hidden)
                } }
            TextButton(onConfirm) { FavFolderDeleteButton(vm, pal)() }
    }
}
