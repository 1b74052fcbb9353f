/*
 * Draws a close icon tinted with pal.text. Its content description is the string vm.tr returns for
 * the key "close", so screen readers announce that text.
 */
package space.renlenia.player.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import space.renlenia.player.RenleNiaViewModel

internal class CategoryCloseContent(
    private val vm: RenleNiaViewModel,
    private val pal: TapPalette,
) {
    @Composable
    operator fun invoke() {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = vm.tr("close"),
                tint = pal.text,
            )
    }
}
