package space.renlenia.player.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

internal class ChannelRenameDialogContent(
    private val vm: RenleNiaViewModel,
    private val ch: Channel,
    private val onDismiss: () -> Unit,
    private val nameDelegate: MutableState<String>,
    private val pal: TapPalette
) {
    @Composable
    operator fun invoke() {
            // The name is read only when the button is pressed, so the latest typed text is saved.
            TextButton({
                // The rename runs before onDismiss, so the current name is stored before the
                // dialog closes.
                    vm.renameChannel(ch.url, nameDelegate.value)
                    onDismiss()
            }) { ChannelRenameSaveButton(vm, pal)() }
    }
}
