/*
 * Draws the close icon for the channel action sheet, labelled with the translated "close" string
 * and tinted with the palette text colour.
 */
package space.renlenia.player.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import space.renlenia.player.RenleNiaViewModel

/** Close icon shown inside the channel action sheet's close button. */
@Composable
internal fun ChannelActionSheetCloseIcon(vm: RenleNiaViewModel, pal: TapPalette) {
    Icon(Icons.Filled.Close, vm.tr("close"), tint = pal.text)
}
