/*
 * Supplies one text slot of the folder name field: the view model's "fav_folder_name" string with
 * default colour and style. When the low two bits of changed equal 2 and composer.q() is true,
 * only composer.s() runs.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.k_2
import space.renlenia.player.RenleNiaViewModel

internal class FavFolderNameDialogTitle(private val model: RenleNiaViewModel) : (k_2, Int) -> Unit {
    override fun invoke(composer: k_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.q()) {
            androidx.compose.material3.l1_2.b(
                model.tr("fav_folder_name"), null, 0L, 0L, null, null, null, 0L, null, null,
                0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
            )
        } else {
            composer.s()
        }
    }
}
