package space.renlenia.player.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import space.renlenia.player.ParentalUi
import space.renlenia.player.RenleNiaViewModel

/** Cancel button of the parental PIN dialog. */
@Composable
internal fun ParentalPinDismissButton(vm: RenleNiaViewModel, pal: TapPalette) {
    // The dialog's cancel path. Nothing typed in the PIN field is read here.
    TextButton(onClick = { dismissParentalDialog(vm) }) {
        androidx.compose.material3.Text(vm.tr("parental_cancel"), color = pal.text)
    }
}

internal fun dismissParentalDialog(vm: RenleNiaViewModel) {
    // Cancelling a playback unlock also closes the player.
    if (vm.parentalUi is ParentalUi.UnlockPlay) vm.closePlayer()
    // EnableWithPin closes through dismissParentalUi and returns before the Hidden assignment
    // below.
    if (vm.parentalUi is ParentalUi.EnableWithPin) {
        vm.dismissParentalUi()
        return
    }
    // The app gate stays up until the PIN is entered.
    if (vm.parentalUi !is ParentalUi.AppGate) vm.parentalUi = ParentalUi.Hidden
}
