/*
 * Draws the translated "cancel" label in the palette's muted colour, and it has no click handling
 * of its own.
 */
package space.renlenia.player.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import space.renlenia.player.RenleNiaViewModel

internal class ChannelRenameCancelButton(private val vm: RenleNiaViewModel, private val pal: TapPalette) {
    @Composable
    operator fun invoke() {
            Text(vm.tr("cancel"), color = pal.muted)
    }
}
