/*
 * Draws the confirm button's label: the confirm string in the palette accent colour with font
 * weight A_2.k. The button scope is unused, and nothing is drawn when changed & 0x11 equals 16 and
 * composer.q() is true.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.k_2

internal class FavFolderNameDialogConfirmText(
    private val confirm: String,
    private val palette: TapPalette,
) : (t.P_2, k_2, Int) -> Unit {
    override fun invoke(buttonScope: t.P_2, composer: k_2, changed: Int) {
        if ((changed and 0x11) != 16 || !composer.q()) {
            val color = palette.getAccent_0d7_KjU()
            androidx.compose.material3.l1_2.b(
                confirm, null, color, 0L, null, androidx.compose.ui.text.font.A_2.k, null, 0L, null, null,
                0L, 0, false, 0, 0, null, null, composer, 196608, 0, 131034,
            )
        } else {
            composer.s()
        }
    }
}
