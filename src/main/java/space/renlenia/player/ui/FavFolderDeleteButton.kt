/*
 * Draws the translated "delete_fav_folder" label in the palette's error colour, and
 * FavFolderDeleteAction puts it inside its confirm button.
 */
package space.renlenia.player.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import space.renlenia.player.RenleNiaViewModel

internal class FavFolderDeleteButton(private val vm: RenleNiaViewModel, private val pal: TapPalette) {
    @Composable
    operator fun invoke() {
            Text(vm.tr("delete_fav_folder"), color = pal.error)
    }
}
