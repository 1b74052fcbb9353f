/*
 * Draws the folder picker sheet's close icon by passing y.g_2.a(), the view model's "close" text
 * and the palette text colour to material3 N_2.a. It follows the same skip rule on changed and
 * composer.q().
 */
package space.renlenia.player.ui

import androidx.compose.runtime.k_2
import space.renlenia.player.RenleNiaViewModel

internal class FavFolderPickSheetCloseIcon(
    private val vm: RenleNiaViewModel,
    private val palette: TapPalette,
) : (k_2, Int) -> Unit {
    override fun invoke(composer: k_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.q()) {
            androidx.compose.material3.N_2.a(y.g_2.a(), vm.tr("close"), null, palette.getText_0d7_KjU(), composer, 0, 4)
        } else {
            composer.s()
        }
    }
}
