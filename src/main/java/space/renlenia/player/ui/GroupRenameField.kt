package space.renlenia.player.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** Composable block inside `GroupRenameDialog`: the input for the group name. */
internal class GroupRenameField(
    private val nameState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
            // Names are cut to 48 characters.
            OutlinedTextField(nameState.value, { nameState.value = it.take(48) }, Modifier.fillMaxWidth(), singleLine = true, colors = fieldColors())
    }
}
