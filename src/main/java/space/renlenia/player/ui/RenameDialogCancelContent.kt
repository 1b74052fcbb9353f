/*
 * Cancel label, translated through vm.tr with the "cancel" key and drawn in the palette's muted
 * colour.
 */
package space.renlenia.player.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import space.renlenia.player.RenleNiaViewModel

internal class RenameDialogCancelContent(
    private val vm: RenleNiaViewModel,
    private val pal: TapPalette,
) {
    @Composable
    operator fun invoke() {
        Text(vm.tr("cancel"), color = pal.muted)
    }
}
