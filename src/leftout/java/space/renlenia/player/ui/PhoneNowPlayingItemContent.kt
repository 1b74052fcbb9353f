/*
 * Renders one row of a lazy channel list by looking up the channel at the given index and showing
 * it as an OverlayChannel. The row is marked current and playing when its url equals that of ch.
 * Selecting the row goes to PhoneNowPlayingSelectAction, which also gets showList, and the row
 * menu goes to PhoneNowPlayingMenuAction, which gets phoneListMenuFor.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

internal class PhoneNowPlayingItemContent(
    private val items: List<Channel>,
    private val vm: RenleNiaViewModel,
    private val ch: Channel,
    private val showList: MutableState<Boolean>,
    private val phoneListMenuFor: MutableState<Channel?>,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val channel = items[index]
        OverlayChannel(
            c = channel,
            vm = vm,
            isCurrent = channel.url == ch.url,
            isPlaying = channel.url == ch.url,
            onSelect = PhoneNowPlayingSelectAction(vm, channel, showList),
            onMenu = PhoneNowPlayingMenuAction(channel, phoneListMenuFor),
        )
    }
}
