/*
 * Draws one channel-list row. It takes the channel at the given index, works out whether the row
 * is marked, and builds its open, menu and select actions for ChannelRow. On TV the mark follows
 * the focused index, and on a phone it follows the previewed channel's url. The actions are
 * remembered per channel across recompositions.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

internal class ChannelPaneItem(
    private val items: List<Channel>,
    private val vm: RenleNiaViewModel,
    private val tv: Boolean,
    private val movingUrl: String?,
    private val skipLogos: Boolean,
    private val epgLite: Boolean,
    private val tvIndexDelegate: MutableIntState,
    private val previewDelegate: MutableState<Channel?>,
    private val menuForDelegate: MutableState<Channel?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
            // The index must lie within items, or this throws.
            val c = items[index]
            // Marked when it is the focused (TV) or previewed (phone) channel, or the one being moved.
            val tvMark: Boolean
            if (tv) {
                tvMark = index == tvIndexDelegate.intValue || c.url == movingUrl
            } else {
                val curCh = previewDelegate.value
                // The match is by url, not by position, so it still holds if the list is
                // reordered.
                val phoneSelected = curCh?.url == c.url
                tvMark = phoneSelected || c.url == movingUrl
            }
            val showLogo = !skipLogos
            val liteEpg = epgLite
            val flyHighlight = c.url == movingUrl
            val onOpen = remember(vm, c) { ChannelPaneOpenChannel(vm, c) }
            val onMenu = remember(c) { OpenChannelMenuAltAction(c, menuForDelegate, previewDelegate) }
            // The index is a key because the action takes it, so a row that moves to a new
            // position gets a fresh action.
            val onSelect = remember(c, index, vm) { ChannelPreviewFocusAltAction(c, index, vm, previewDelegate, tvIndexDelegate) }
            ChannelRow(c, vm, tv, tvMark, showLogo, liteEpg, flyHighlight, onOpen, onMenu, onSelect)
    }
}
