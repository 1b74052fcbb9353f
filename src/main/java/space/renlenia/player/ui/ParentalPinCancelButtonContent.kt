/*
 * Draws the cancel label of the parental PIN dialog, text from `vm.tr("cancel")`, in the palette's
 * muted color.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import space.renlenia.player.RenleNiaViewModel

class ParentalPinCancelButtonContent(
    private val vm: RenleNiaViewModel,
    private val pal: TapPalette
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(vm.tr("cancel"), color = pal.muted)
    }
}
