/*
 * Shows one text line instead of programmes. While either the day's guide or the EPG is loading,
 * it shows the translated `epg_loading` string; otherwise it shows the view model's placeholder
 * for `detail`. The text uses the palette accent colour.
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

/** Placeholder item of the guide pane's programme list. */
internal class GuidePaneDetailPlaceholder(
    private val vm: RenleNiaViewModel,
    private val detail: Channel,
    private val pal: TapPalette,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Either loading flag is enough to show the loading text.
        val loading = vm.guideDayLoading || vm.epgLoading
        Text(if (loading) vm.tr("epg_loading") else vm.epgPlaceholder(detail), Modifier.padding(4.dp), color = pal.accent)
    }
}
