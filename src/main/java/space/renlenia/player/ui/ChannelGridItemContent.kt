package space.renlenia.player.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

/**
 * Renders one channel tile for each grid index. Every entry in items must be a Channel, or the
 * cast throws.
 */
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
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope, i: Int, composer: Composer, changed: Int) {
        var changed = changed
        // If the caller left the scope bits (mask 6) unset, they are filled in here. Mask 48 does
        // the same for the index.
        if ((changed and 6) == 0) {
            changed = changed or (if (composer.H(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            changed = changed or (if (composer.h(i)) 32 else 16)
        }
        // Neither the scope nor the index changed: skip this item.
        if ((changed and 147) == 146 && composer.q()) {
            composer.s()
            return
        }
        val ch = items[i] as Channel
        composer.I(-178923427)
        val vm = vm
        val tv = tv
        val channelDensity = density
        // This reads as (tv and index matches) or moving, so the channel being moved is
        // highlighted even off TV and also has its EPG hidden.
        val focused = tv && i == tvIndex.intValue || ch.url == movingUrl
        val showLogo = !skipLogos
        val epgLite = epgLite
        val epgHide = ch.url == movingUrl
        composer.I(1656808670)
        val playCh = composer.k(vm) or composer.H(ch)
        var playCh_ = composer.f()
        // The callback is rebuilt only when its condition holds or the stored slot is
        // Composer.Empty. Otherwise the stored instance is reused.
        if (playCh || playCh_ == Composer.Empty) {
            playCh_ = PlayChannelAction(vm, ch)
            composer.B(playCh_)
        }
        var playCh__ = playCh_ as () -> Unit
        composer.A()
        composer.I(1656810616)
        val menuCh = composer.H(ch)
        var menuCh_ = composer.f()
        if (menuCh || menuCh_ == Composer.Empty) {
            menuCh_ = OpenChannelMenuAction(ch, menuFor, preview)
            composer.B(menuCh_)
        }
        var menuCh__ = menuCh_ as () -> Unit
        composer.A()
        composer.I(1656812572)
        val chChanged = composer.H(ch)
        // Index bits equal to 32 count as changed. Other states fall back to checking the index
        // directly.
        val indexChanged = ((((changed and 112) xor 48) > 32 && composer.h(i)) || (changed and 48) == 32)
        val psFocus = chChanged or indexChanged or composer.k(vm)
        var psFocus_ = composer.f()
        if (psFocus || psFocus_ == Composer.Empty) {
            psFocus_ = ChannelPreviewFocusAction(ch, i, vm, preview, tvIndex)
            composer.B(psFocus_)
        }
        var psFocus__ = psFocus_ as () -> Unit
        composer.A()
        ChannelTile(ch, vm, tv, channelDensity, focused, showLogo, epgLite, epgHide, playCh__, menuCh__, psFocus__, composer, 0, 0, 0)
        composer.A()
    }
}
