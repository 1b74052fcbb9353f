/*
 * Builds the name dialog's confirm button and wires its click to onConfirm. The click reads the
 * current text from nameState and may write a message into errorState. FavFolderNameDialogField
 * renders both of these state objects, so a rejected name shows up under the field. The label is a
 * FavFolderNameDialogConfirmText wrapped by J.b_2.b under a fixed key.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.k_2
import androidx.compose.runtime.n0_2

internal class FavFolderNameDialogContent(
    private val onConfirm: (String) -> String?,
    private val nameState: n0_2<String>,
    private val errorState: n0_2<String>,
    private val confirm: String,
    private val palette: TapPalette,
) : (k_2, Int) -> Unit {
    override fun invoke(composer: k_2, changed: Int) {
        if ((changed and 3) == 2 && composer.q()) {
            composer.s()
        } else {
            composer.I(1267585470)
            val confirmChanged = composer.H(onConfirm)
            var onClick = composer.f()
            // The click lambda is rebuilt only when composer.H(onConfirm) reports a change or the
            // slot is empty. nameState and errorState are not checked, so the lambda keeps the
            // ones it first captured.
            if (confirmChanged || onClick == k_2.a_2.a) {
                // Blank names are ignored; a non-null result from onConfirm is shown as the error.
                onClick = {
                    if (I2.s_2.G0(`FavFolderNameDialog$lambda$1178`(nameState)).toString().length != 0) {
                        // onConfirm receives the value as read from nameState, not the G0 result
                        // used for the emptiness check above.
                        val error = onConfirm(`FavFolderNameDialog$lambda$1178`(nameState))
                        if (error != null) {
                            `FavFolderNameDialog$lambda$1182`(errorState, error)
                        }
                    }
                }
                composer.B(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val confirmAction = onClick as () -> Unit
            composer.A()
            androidx.compose.material3.z_2.b(
                confirmAction, null, false, null, null, null, null, null, null,
                J.b_2.b(1455380775, FavFolderNameDialogConfirmText(confirm, palette), composer),
                composer, 805306368,
            )
        }
    }
}
