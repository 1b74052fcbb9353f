/*
 * Draws the folder picker sheet's close icon with the view model's "close" text and the palette
 * text colour.
 */
package space.renlenia.player.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import space.renlenia.player.RenleNiaViewModel

internal class FavFolderPickSheetCloseIcon(
    private val vm: RenleNiaViewModel,
    private val palette: TapPalette,
) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Filled.Close, vm.tr("close"), tint = palette.text)
    }
}
