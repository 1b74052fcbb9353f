/*
 * Draws the translated "save" label in bold and in the palette's accent colour, and whatever wraps
 * it handles the clicks.
 */
package space.renlenia.player.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import space.renlenia.player.RenleNiaViewModel

internal class ChannelRenameSaveButton(private val vm: RenleNiaViewModel, private val pal: TapPalette) {
    @Composable
    operator fun invoke() {
            Text(vm.tr("save"), color = pal.accent, fontWeight = FontWeight.Bold)
    }
}
