/*
 * Draws the dismiss button's label: the view model's "cancel" text in the palette muted colour.
 */
package space.renlenia.player.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import space.renlenia.player.RenleNiaViewModel

internal class FavFolderNameDialogCancelText(
    private val vm: RenleNiaViewModel,
    private val palette: TapPalette,
) {
    @Composable
    operator fun invoke() {
        Text(vm.tr("cancel"), color = palette.muted)
    }
}
