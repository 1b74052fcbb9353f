/*
 * Renders the parental PIN dialog body from state the caller owns, so the dialog's buttons can
 * read the PIN, error and flag set here. Typing replaces the PIN and clears any error, so a
 * message set after a wrong PIN disappears on the next keystroke. The checkbox section appears
 * only when askEvery is true, and the error line only when the error is non-blank.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.renlenia.player.RenleNiaViewModel

/** Body of the parental PIN dialog: PIN field, optional "ask every time" switch and the error line. */
@Composable
internal fun ParentalPinDialogContent(
    askEvery: Boolean,
    vm: RenleNiaViewModel,
    pal: TapPalette,
    pinState: MutableState<String>,
    errState: MutableState<String?>,
    everyState: MutableState<Boolean>,
) {
    // Delegating to the passed-in states means each assignment below updates the caller's values
    // too, not a local copy.
    var pin by pinState
    var err by errState
    var every by everyState

    Column {
        // Input is capped at 32 characters, so pasting 40 digits keeps only the first 32. The
        // number keyboard type is only a hint to the keyboard, so other characters are not
        // filtered here.
        OutlinedTextField(
            value = pin,
            onValueChange = {
                pin = it.take(32)
                err = null
            },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done,
            ),
            colors = fieldColors(),
            label = { ParentalPinLabel(vm) },
            modifier = Modifier.fillMaxWidth(),
        )
        if (askEvery) {
            // The click handler sits on the whole row, so tapping the label text flips the flag
            // just as the box does.
            Row(
                Modifier
                    .padding(top = 12.dp)
                    .clickable { every = !every },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = every,
                    onCheckedChange = { every = it },
                    colors = CheckboxDefaults.colors(
                        checkedColor = pal.accent,
                        checkmarkColor = Color.White,
                    ),
                )
                androidx.compose.material3.Text(
                    vm.tr("parental_ask_every"),
                    modifier = Modifier.padding(start = 4.dp),
                    color = pal.text,
                )
            }
            // The explanatory line is indented and muted so it reads as a note under the checkbox
            // row.
            androidx.compose.material3.Text(
                vm.tr("parental_ask_every_sub"),
                modifier = Modifier.padding(start = 12.dp, top = 4.dp),
                color = pal.muted,
                fontSize = 12.sp,
            )
        }
        // A message of only spaces counts as no error. The fallback to an empty string is needed
        // because a delegated property cannot be smart-cast after the null check.
        if (!err.isNullOrBlank())
            androidx.compose.material3.Text(err ?: "", color = pal.error, modifier = Modifier.padding(top = 8.dp))
    }
}
