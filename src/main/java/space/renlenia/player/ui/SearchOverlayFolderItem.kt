package space.renlenia.player.ui

import androidx.compose.foundation.lazy.d_2
import androidx.compose.runtime.k0_2
import androidx.compose.runtime.k_2
import androidx.compose.ui.platform.a1_2
import kotlin.jvm.internal.Lambda
import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

class SearchOverlayFolderItem(
    private val items: List<*>,
    private val tv: Boolean,
    private val tvIndex: k0_2,
    private val cats: List<Triple<String, Int, FolderSel>>,
    private val vm: RenleNiaViewModel,
    private val chans: List<Channel>,
    private val keyboard: a1_2,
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
        // Bit 128 can only come from changed. With changed 0, dirty is 2|16 = 18, and 18 and 147
        // is 18, not 146.
        if ((dirty and 147) == 146 && composer.q()) {
            composer.s()
        } else {
            // Each item must be a Triple of String, Number and FolderSel, or the casts throw.
            val folder = items[i] as Triple<*, *, *>
            composer.I(1818608874)
            val folderName = folder.first as String
            val folderCount = (folder.second as Number).toInt()
            val folderSel = folder.third as FolderSel
            // Both Favs and FavFolder kinds count as favourites.
            val isFavs = folderSel.kind == FolderKind.Favs || folderSel.kind == FolderKind.FavFolder
            val focused = tv && i == searchTvIndex(tvIndex)
            // Counts appear only off TV, and focus shows only on TV.
            val showCount = !tv

            composer.I(-1326799064)
            val invalid = composer.H(tvIndex) or
                    ((((dirty and 0x70) xor 0x30) > 32 && composer.h(i)) || (dirty and 0x30) == 32) or
                    composer.k(cats) or
                    composer.k(vm) or
                    composer.k(chans) or
                    composer.H(keyboard)
            var onSelect = composer.f()
            // The callback is rebuilt only on a true check or the k_2.a_2.a marker, so it captures
            // current inputs.
            if (invalid || onSelect === k_2.a_2.a) {
                onSelect = SearchOverlayHitSelect(i, tvIndex, cats, vm, chans, keyboard)
                composer.B(onSelect)
            }
            composer.A()
            FolderLine(
                folderName, folderCount, isFavs, false, focused, null, null, null, null, false, showCount, null,
                false, onSelect as () -> Unit, composer, 0, 0, 7144,
            )
            composer.A()
        }
    }
}
