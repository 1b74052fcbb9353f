/*
 * Renders one channel-list row. Unless the change flags allow a skip, it reads the channel at
 * index i and passes it to OverlayChannel with a selected flag, a playing flag and two click
 * callbacks. Each callback comes back from composer.f() and is rebuilt only when its inputs report
 * a change. Each composer.I call is closed by a later composer.A, so these pairs must stay
 * balanced.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.lazy.d_2
import androidx.compose.runtime.k0_2
import androidx.compose.runtime.k_2
import androidx.compose.runtime.n0_2
import kotlin.jvm.internal.Lambda
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

/** A row of the channel list shown in the overlay. */
class ChannelItem(
    private val items: List<Channel>,
    private val vm: RenleNiaViewModel,
    private val current: Channel,
    private val tv: Boolean,
    private val chIndex: k0_2,
    private val osd: n0_2<Any?>,
    private val barFocus: n0_2<Any?>,
    private val scrubFocus: n0_2<Any?>,
    private val overlayMenuFor: n0_2<Any?>,
) : Lambda<Unit>(4), (d_2, Int, k_2, Int) -> Unit {

    override fun invoke(scope: d_2, i: Int, composer: k_2, changed: Int) {
        var dirty = changed
        // Bits 0x6 cover the scope. When the caller left them zero, composer.H(scope) sets 0x4 or
        // 0x2. Bits 0x30 follow the same rule for i.
        if ((dirty and 0x6) == 0) {
            dirty = dirty or (if (composer.H(scope)) 0x4 else 0x2)
        }
        if ((dirty and 0x30) == 0) {
            dirty = dirty or (if (composer.h(i)) 0x20 else 0x10)
        }
        // A skip needs dirty masked by 0x93 to equal exactly 0x92, and composer.q() to return
        // true. For example, changed 0x80 with both checks false gives 0x92.
        if ((dirty and 0x93) != 0x92 || !composer.q()) {
            val ch = items[i]
            composer.I(-502493641)
            val vmLocal = vm
            val selected = i == selectedChannelIndex(chIndex)
            // Playing is decided by URL equality with current, so another channel object with the
            // same URL also counts as playing.
            val playing = ch.url == current.url
            val tvMode = tv
            composer.I(399441446)
            // Bits 0x30 equal to 0x20 give true, and 0x10 gives false. Only when bit 0x40 is also
            // present does composer.h(i) decide.
            val indexChanged = (((dirty and 0x70) xor 0x30) > 32 && composer.h(i)) || (dirty and 0x30) == 32
            val invalid = composer.k(vm) or indexChanged or composer.H(ch)
            val r = composer.f()
            val empty = k_2.a_2.a
            // The callback from composer.f() is reused unless vm, i or ch reports a change, or f()
            // returned k_2.a_2.a. The onMenu callback depends only on ch.
            val openChannel: () -> Unit = if (invalid || r === empty) {
                val n = OverlayChannelCallback(i, vm, ch, chIndex, osd, barFocus, scrubFocus)
                composer.B(n)
                n as () -> Unit
            } else r as () -> Unit
            val onMenu: () -> Unit
            composer.A()
            composer.I(399451837)
            val menuInvalid = composer.H(ch)
            val r1 = composer.f()
            if (menuInvalid || r1 === empty) {
                val n: Any? = OverlayMenuCallback(ch, overlayMenuFor)
                composer.B(n)
                onMenu = n as () -> Unit
            } else {
                onMenu = r1 as () -> Unit
            }
            composer.A()
            OverlayChannel(ch, vmLocal, selected, playing, tvMode, openChannel, onMenu, composer, 0, 0)
            composer.A()
        } else {
            composer.s()
        }
    }
}
