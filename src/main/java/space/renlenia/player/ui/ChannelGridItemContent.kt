/*
 * Renders the grid cell at index i as a channel tile. It casts the item to Channel, works out the
 * focus, logo and EPG-hide flags, and passes ChannelTile three remembered callbacks. Those
 * callbacks write to the same tvIndex, menuFor and preview states that this content reads. So a
 * focus callback changes the index that decides which tile is drawn focused.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

class ChannelGridItemContent(
    private val items: List<Any?>,
    private val vm: RenleNiaViewModel,
    private val tv: Boolean,
    private val density: String,
    private val movingUrl: String?,
    private val skipLogos: Boolean,
    private val epgLite: Boolean,
    private val tvIndex: MutableIntState,
    private val menuFor: MutableState<Channel?>,
    private val preview: MutableState<Channel?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // The cast throws if the item at i is not a Channel, so every entry in items must be one.
        val ch = items[i] as Channel
        // && binds tighter than ||. A tile is focused either when on TV with its index equal to
        // tvIndex, or whenever its url equals movingUrl, even with tv false.
        val focused = tv && i == tvIndex.intValue || ch.url == movingUrl
        val showLogo = !skipLogos
        val epgHide = ch.url == movingUrl
        // Each callback is rebuilt only when what it captures changes; otherwise the stored
        // instance is reused.
        val playCh = remember(vm, ch) { PlayChannelAction(vm, ch) }
        val menuCh = remember(ch) { OpenChannelMenuAction(ch, menuFor, preview) }
        val psFocus = remember(ch, i, vm) { ChannelPreviewFocusAction(ch, i, vm, preview, tvIndex) }
        ChannelTile(ch, vm, tv, density, focused, showLogo, epgLite, epgHide, playCh, menuCh, psFocus)
    }
}
