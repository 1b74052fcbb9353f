/*
 * Adds one keyed ChannelRow per channel to a lazy list. Clicks go through GuidePaneChannelOpen
 * with the view model and that channel.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.State

import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

fun LazyListScope.guideChannelItems(
    items: List<Channel>,
    key: (Int, Channel) -> Any,
    vm: RenleNiaViewModel,
    tv: Boolean,
    tvChIndexDelegate: State<Int>,
) {
    // The index is used only in TV mode, where it marks the row matching the remote-control
    // channel index as focused.
    itemsIndexed(items, key = key) { index, channel ->
        ChannelRow(
            channel = channel,
            vm = vm,
            tv = tv,
            focused = tv && index == tvChIndexDelegate.value,
            onClick = GuidePaneChannelOpen(vm, channel),
        )
    }
}
