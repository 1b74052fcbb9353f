/*
 * A single-line, full-width text field edits the name held in nameDelegate and writes each change
 * straight back to it.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ChannelRenameField(private val nameDelegate: MutableState<String>) {
    /**
     * Over-long input, pasted text included, is cut down to its start rather than refused.
     */
    @Composable
    operator fun invoke() {
                // Names are limited to 64 characters.
            OutlinedTextField(nameDelegate.value, { nameDelegate.value = it.take(64) }, Modifier.fillMaxWidth(), singleLine = true, colors = fieldColors())
    }
}
