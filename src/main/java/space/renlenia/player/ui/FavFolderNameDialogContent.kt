/*
 * Builds the name dialog's confirm button and wires its click to onConfirm. The click reads the
 * current text from nameState and may write a message into errorState. FavFolderNameDialogField
 * renders both of these state objects, so a rejected name shows up under the field. The label is a
 * FavFolderNameDialogConfirmText.
 */
package space.renlenia.player.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FavFolderNameDialogContent(
    private val onConfirm: (String) -> String?,
    private val nameState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val confirm: String,
    private val palette: TapPalette,
) {
    @Composable
    operator fun invoke() {
        TextButton({
            // Blank names are ignored; a non-null result from onConfirm is shown as the error.
            if (nameState.value.trim().isNotEmpty()) {
                // onConfirm receives the value as read from nameState, not the trimmed one
                // used for the emptiness check above.
                val error = onConfirm(nameState.value)
                if (error != null) {
                    errorState.value = error
                }
            }
        }) { FavFolderNameDialogConfirmText(confirm, palette)() }
    }
}
