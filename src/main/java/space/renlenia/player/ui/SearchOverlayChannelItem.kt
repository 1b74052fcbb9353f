package space.renlenia.player.ui

import androidx.compose.foundation.lazy.d_2
import androidx.compose.runtime.k0_2
import androidx.compose.runtime.k_2
import androidx.compose.ui.platform.a1_2
import kotlin.jvm.internal.Lambda
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

class SearchOverlayChannelItem(
    private val items: List<*>,
    private val cats: List<Triple<String, Int, FolderSel>>,
    private val vm: RenleNiaViewModel,
    private val tv: Boolean,
    private val chans: List<Channel>,
    private val keyboard: a1_2,
    private val tvIndex: k0_2,
) : Lambda<Unit>(4), (d_2, Int, k_2, Int) -> Unit {
    override fun invoke(
        scope: d_2,
        i: Int,
        composer: k_2,
        changed: Int
    ) {
        var dirty = changed
        // The scope and i bits are filled in only when changed leaves them unset.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.H(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.h(i)) 32 else 16)
        }
        // Bit 128 can only come from changed. With changed 0, dirty is 18 and never matches 146.
        if ((dirty and 147) == 146 && composer.q()) {
            composer.s()
        } else {
            // Each item must be a Channel, or the cast throws.
            val ch = items[i] as Channel
            composer.I(1819157543)
            // Channel rows follow the folder rows in the shared hit index.
            val childIdx = cats.size + i
            // For example, with 3 folders the channel at i = 0 has childIdx 3.
            val focused = tv && childIdx == searchTvIndex(tvIndex)

            composer.I(-1326786086)
            val invalid = composer.k(cats) or
                    composer.k(vm) or
                    composer.k(chans) or
                    composer.H(keyboard) or
                    // The check uses childIdx rather than i, so a change in cats.size also
                    // rebuilds the activate callback.
                    composer.h(childIdx)
            var onActivate = composer.f()
            if (invalid || onActivate === k_2.a_2.a) {
                onActivate = SearchOverlayActivate(childIdx, cats, vm, chans, keyboard)
                composer.B(onActivate)
            }
            composer.A()

            composer.I(-1326784301)
            // The picker callback depends only on vm and ch, not on the row position.
            val invalidPick = composer.k(vm) or composer.H(ch)
            var onPickFolder = composer.f()
            if (invalidPick || onPickFolder === k_2.a_2.a) {
                onPickFolder = SearchOverlayPickFavFolder(vm, ch)
                composer.B(onPickFolder)
            }
            composer.A()

            composer.I(-1326781729)
            // This rebuilds when tv flips, because the stored callback ignores clicks off TV.
            val invalidSelect = composer.c(tv) or composer.H(tvIndex) or composer.h(childIdx)
            var onSelectIndex = composer.f()
            if (invalidSelect || onSelectIndex === k_2.a_2.a) {
                onSelectIndex = SearchOverlaySelectIndex(tv, childIdx, tvIndex)
                composer.B(onSelectIndex)
            }
            composer.A()

            ChannelRow(
                ch,
                vm,
                tv,
                focused,
                false,
                false,
                false,
                onActivate as () -> Unit,
                onPickFolder as () -> Unit,
                onSelectIndex as () -> Unit,
                composer,
                0,
                112,
            )
            composer.A()
        }
    }
}
