package space.renlenia.player.ui

import J.b_2
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

internal class ChannelRenameDialogContent(
    private val vm: RenleNiaViewModel,
    private val ch: Channel,
    private val onDismiss: () -> Unit,
    private val nameDelegate: androidx.compose.runtime.n0_2<String>,
    private val pal: TapPalette
) : (androidx.compose.runtime.k_2, Int) -> Unit {
    override fun invoke(composer: androidx.compose.runtime.k_2, changed: Int) {
        if ((changed and 3) == 2 && composer.q()) {
            composer.s()
        } else {
            composer.I(-1592360028)
            // The action is rebuilt when vm, ch or onDismiss changes. The name is read only when
            // the button is pressed, so the latest typed text is saved.
            val invalid = composer.k(vm) or composer.H(ch) or composer.H(onDismiss)
            var value = composer.f()
            if (invalid || value === androidx.compose.runtime.k_2.a_2.a) {
                // The rename runs before onDismiss, so the current name is stored before the
                // dialog closes.
                val saveAction: () -> Unit = {
                    vm.renameChannel(ch.url, channelRenameName(nameDelegate))
                    onDismiss()
                }
                value = saveAction
                composer.B(value)
            }
            val onConfirm = value as () -> Unit
            composer.A()
            androidx.compose.material3.z_2.b(onConfirm, null, false, null, null, null, null, null, null, b_2.b(-780649429, ChannelRenameSaveButton(vm, pal), composer), composer, 805306368)
        }
    }
}
