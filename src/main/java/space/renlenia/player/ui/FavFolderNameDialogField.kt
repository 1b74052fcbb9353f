/*
 * Lays out the folder name input and an optional error line in one column. The field shows the
 * text in nameState and writes each edit back to it. FavFolderNameDialogTitle and
 * FavFolderNameDialogHint fill two of its slots. The error line reads errorState, which
 * FavFolderNameDialogContent sets when onConfirm returns a message. Both files must therefore be
 * given the same nameState and errorState objects.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.renlenia.player.RenleNiaViewModel

internal class FavFolderNameDialogField(
    private val palette: TapPalette,
    private val nameState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val model: RenleNiaViewModel,
) {
    @Composable
    operator fun invoke() {
        Column {
            OutlinedTextField(
                nameState.value,
                // Names are cut to 40 characters; editing clears the previous error.
                { value ->
                    nameState.value = value.take(40)
                    errorState.value = null
                },
                Modifier.fillMaxWidth(),
                label = { FavFolderNameDialogTitle(model)() },
                placeholder = { FavFolderNameDialogHint(model)() },
                singleLine = true,
                colors = fieldColors(),
            )
            val error = errorState.value
            // The error line is drawn only when errorState holds a non-blank value.
            if (error != null && error.isNotBlank()) {
                // The message uses the palette error colour at size 13.
                Text(error, Modifier.padding(top = 8.dp), color = palette.error, fontSize = 13.sp)
            }
        }
    }
}
