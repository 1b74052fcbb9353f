package space.renlenia.player.ui

import space.renlenia.player.RenleNiaViewModel

internal class ChannelRenameSaveButton(private val vm: RenleNiaViewModel, private val pal: TapPalette) :
    (t.P_2, androidx.compose.runtime.k_2, Int) -> Unit {
    override fun invoke(rowScope: t.P_2, composer: androidx.compose.runtime.k_2, changed: Int) {
        if ((changed and 17) == 16 && composer.q()) {
            composer.s()
        } else {
            // The label comes from vm.tr under "save" and is drawn in the accent colour. Cancel
            // uses the muted colour instead.
            androidx.compose.material3.l1_2.b(vm.tr("save"), null, pal.accent, 0L, null, androidx.compose.ui.text.font.A_2.k, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 196608, 0, 131034)
        }
    }
}
