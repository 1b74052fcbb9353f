package space.renlenia.player.ui

import kotlin.jvm.internal.Lambda
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

/**
 * The row's channel is items[index], so index must be in range for items.
 */
internal class ChannelPaneItem(
    private val items: List<Channel>,
    private val vm: RenleNiaViewModel,
    private val tv: Boolean,
    private val movingUrl: String?,
    private val skipLogos: Boolean,
    private val epgLite: Boolean,
    private val tvIndexDelegate: androidx.compose.runtime.k0_2,
    private val previewDelegate: androidx.compose.runtime.n0_2<Channel?>,
    private val menuForDelegate: androidx.compose.runtime.n0_2<Channel?>
) : Lambda<Unit>(4), (androidx.compose.foundation.lazy.d_2, Int, androidx.compose.runtime.k_2, Int) -> Unit {
    override fun invoke(itemScope: androidx.compose.foundation.lazy.d_2, index: Int, composer: androidx.compose.runtime.k_2, changed: Int) {
        var dirty = changed
        // Bit 4 or 2 records the itemScope check. It is only worked out when the caller left both
        // bits of 6 clear.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.H(itemScope)) 4 else 2)
        }
        // The index check works the same way in the 48 bits: 32 when composer.h(index) is true, 16
        // otherwise.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.h(index)) 32 else 16)
        }
        // 147 covers bits 1, 2, 16 and 128, and 146 is that set without bit 1. For example,
        // changed=128 with both checks false gives 128|2|16=146.
        if ((dirty and 147) == 146 && composer.q()) {
            composer.s()
        } else {
            val c = items[index]
            composer.I(-167651269)
            val model = vm
            // Marked when it is the focused (TV) or previewed (phone) channel, or the one being moved.
            val tvMark: Boolean
            if (tv) {
                tvMark = index == channelPaneTvIndex(tvIndexDelegate) || c.url == movingUrl
            } else {
                // With no preview channel, the left side of the url comparison is null.
                val curCh = channelPanePreview(previewDelegate)
                val phoneSelected = curCh?.url == c.url
                tvMark = phoneSelected || c.url == movingUrl
            }
            val showLogo = !skipLogos
            val liteEpg = epgLite
            // A row being moved gets both tvMark and flyHighlight.
            val flyHighlight = c.url == movingUrl
            val empty = androidx.compose.runtime.k_2.a_2.a
            composer.I(1657171358)
            // Non-short-circuit or runs both checks on every pass. The action is rebuilt when
            // either check is true or the slot still holds the empty marker.
            val openInvalid = composer.k(vm) or composer.H(c)
            var value = composer.f()
            if (openInvalid || value === empty) {
                val openAction: () -> Unit = { ChannelPaneOpenAction.openChannelFromPane(vm, c) }
                value = openAction
                composer.B(value)
            }
            val onOpen = value as () -> Unit
            composer.A()
            composer.I(1657173304)
            val menuInvalid = composer.H(c)
            var value2 = composer.f()
            if (menuInvalid || value2 === empty) {
                val menuAction: () -> Unit = { ChannelPaneMenuAction.onChannelPaneMenu(c, menuForDelegate, previewDelegate) }
                value2 = menuAction
                composer.B(value2)
            }
            val onMenu = value2 as () -> Unit
            composer.A()
            composer.I(1657175260)
            val channelChanged = composer.H(c)
            // A 32 in the index bits forces a rebuild on its own. With 16 there, (16 xor 48)=32 is
            // not above 32, so index alone does not force one.
            val selectInvalid = ((((dirty and 112) xor 48) > 32 && composer.h(index)) || (dirty and 48) == 32) or channelChanged or composer.k(vm)
            var value3 = composer.f()
            if (selectInvalid || value3 === empty) {
                val selectAction: () -> Unit = {
                    ChannelPaneSelectAction.onChannelPaneSelect(c, index, vm, previewDelegate, tvIndexDelegate)
                }
                value3 = selectAction
                composer.B(value3)
            }
            val onSelect = value3 as () -> Unit
            composer.A()
            ChannelRow(c, model, tv, tvMark, showLogo, liteEpg, flyHighlight, onOpen, onMenu, onSelect, composer, 0, 0)
            composer.A()
        }
    }
}
