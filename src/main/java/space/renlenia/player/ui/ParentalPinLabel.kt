/*
 * Shows the translated prompt used as the PIN field's label.
 */
package space.renlenia.player.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import space.renlenia.player.RenleNiaViewModel

@Composable
internal fun ParentalPinLabel(vm: RenleNiaViewModel) {
    Text(vm.tr("parental_enter"))
}
