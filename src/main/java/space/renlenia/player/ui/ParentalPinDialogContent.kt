package space.renlenia.player.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight

import space.renlenia.player.RenleNiaViewModel

/**
 * Confirm button of the parental PIN dialog. Hands the entered PIN to
 * [RenleNiaViewModel.unlockWithPin] (with the ask-every choice only when
 * [askEvery] is set) and shows the returned error, if any.
 */
class ParentalPinDialogContent(
    private val vm: RenleNiaViewModel,
    private val askEvery: Boolean,
    private val pinState: MutableState<String>,
    private val everyState: MutableState<Boolean>,
    private val errState: MutableState<String?>,
    private val confirm: String,
    private val pal: TapPalette
) {
    @Composable
    operator fun invoke() {
        val pin by pinState
        val every by everyState
        var err by errState
        // When askEvery is off, the ask-every choice is sent as null. A null result leaves
        // errState unchanged, so an earlier error message is not cleared here.
        TextButton(onClick = {
            val err2 = vm.unlockWithPin(pin, if (askEvery) every else null)
            if (err2 != null) err = err2
        }) {
            Text(confirm, color = pal.accent, fontWeight = FontWeight.Bold)
        }
    }
}
