/*
 * Draws the dismiss button's label: the view model's "cancel" text in the palette muted colour.
 * The button scope is unused, and only composer.s() runs when changed & 0x11 is 16 and
 * composer.q() is true.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.k_2
import space.renlenia.player.RenleNiaViewModel

internal class FavFolderNameDialogCancelText(
    private val vm: RenleNiaViewModel,
    private val palette: TapPalette,
) : (t.P_2, k_2, Int) -> Unit {
    override fun invoke(buttonScope: t.P_2, composer: k_2, changed: Int) {
        if ((changed and 0x11) != 16 || !composer.q()) {
            androidx.compose.material3.l1_2.b(
                vm.tr("cancel"), null, palette.getMuted_0d7_KjU(), 0L, null, null, null, 0L, null, null,
                0L, 0, false, 0, 0, null, null, composer, 0, 0, 131066,
            )
        } else {
            composer.s()
        }
    }
}
