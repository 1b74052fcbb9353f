/*
 * Renders one lazy-list row for a channel: the text comes from the view model's epgPlaceholder,
 * tinted with the palette's accent colour and padded 8 dp above.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

internal class ChannelEpgItem(val vm: RenleNiaViewModel, val ch: Channel, val pal: TapPalette) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
                // The LazyItemScope argument is not read; the row depends only on vm, ch and pal.
                Text(
                vm.epgPlaceholder(ch),
                Modifier.padding(top = 8.dp),
                color = pal.accent,
                )
    }
}
