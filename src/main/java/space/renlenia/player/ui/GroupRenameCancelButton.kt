/*
 * Draws a text button whose click sets the view model's `parentalUi` to `ParentalUi.Hidden`; the
 * label comes from `RenameDialogCancelContent`.
 */
package space.renlenia.player.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import space.renlenia.player.ParentalUi
import space.renlenia.player.RenleNiaViewModel

/** Cancel button inside `GroupRenameDialog`: its action hides the parental UI. */
internal class GroupRenameCancelButton(
    private val vm: RenleNiaViewModel,
    private val pal: TapPalette,
) {
    @Composable
    operator fun invoke() {
            // A new `RenameDialogCancelContent` is built on each recomposition and invoked at
            // once.
            TextButton({ vm.parentalUi = ParentalUi.Hidden }) { RenameDialogCancelContent(vm, pal)() }
    }
}
