/*
 * Draws the confirm button's label: the confirm string in the palette accent colour, bold.
 */
package space.renlenia.player.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class FavFolderNameDialogConfirmText(
    private val confirm: String,
    private val palette: TapPalette,
) {
    @Composable
    operator fun invoke() {
        Text(confirm, color = palette.accent, fontWeight = FontWeight.Bold)
    }
}
