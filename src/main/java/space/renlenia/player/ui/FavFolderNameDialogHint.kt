/*
 * Supplies the other text slot of the folder name field: the view model's "fav_folder_hint" string
 * with default colour and style.
 */
package space.renlenia.player.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import space.renlenia.player.RenleNiaViewModel

internal class FavFolderNameDialogHint(private val model: RenleNiaViewModel) {
    @Composable
    operator fun invoke() {
        Text(model.tr("fav_folder_hint"))
    }
}
