package space.renlenia.player.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import space.renlenia.player.ParentalUi
import space.renlenia.player.RenleNiaViewModel

/** Save button of the group rename dialog: renames the group, then hides the parental UI. */
internal class RenameDialogConfirm(
    private val vm: RenleNiaViewModel,
    private val group: String,
    private val name: MutableState<String>,
    private val pal: TapPalette,
) {
    @Composable
    operator fun invoke() {
        // name.value is read when the button is clicked, so the current text is saved. The rename
        // runs before the parental UI is hidden.
        TextButton(
            onClick = {
                vm.renameGroup(group, name.value)
                vm.setParentalUi(ParentalUi.Hidden)
            },
        ) { RenameDialogConfirmContent(vm, pal)() }
    }
}
