/*
 * Save label that RenameDialogConfirm puts inside its button, translated through vm.tr with the
 * "save" key and drawn bold in accent colour.
 */
package space.renlenia.player.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import space.renlenia.player.RenleNiaViewModel

internal class RenameDialogConfirmContent(
    private val vm: RenleNiaViewModel,
    private val pal: TapPalette,
) {
    @Composable
    operator fun invoke() {
        Text(vm.tr("save"), color = pal.accent, fontWeight = FontWeight.Bold)
    }
}
