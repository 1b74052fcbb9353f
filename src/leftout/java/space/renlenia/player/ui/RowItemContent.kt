/*
 * Draws one row of the categories list, where items[index] is a Pair of a FolderSel and its label,
 * shown as a clickable rounded text cell. A row is hit when index matches catIndexValue(catIndex)
 * and colValue(col) is 0. It is selected when its FolderSel key equals vm.folder.key. Hit and
 * selected change colour, weight, background and border. The focus lambda and the
 * FolderClickAction are kept through composer between calls.
 */
package space.renlenia.player.ui

import R.U_2
import R.V_2
import R.x_2
import androidx.compose.foundation.layout.e_2
import androidx.compose.foundation.layout.f_2
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.k0_2
import androidx.compose.runtime.n0_2
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.g_2
import androidx.compose.ui.text.font.FontWeight
import r2.b_2
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel

/**
 * Lambda shell for the categories [items] content.
 */
class RowItemContent(
    private val items: List<Any?>,
    private val vm: RenleNiaViewModel,
    private val pal: TapPalette,
    private val catIndex: k0_2,
    private val col: k0_2,
    private val barFocus: n0_2<Boolean>,
    private val scrubFocus: n0_2<Boolean>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        flags: Int,
    ) {
        var dirty: Int
        // When the mask-6 bits of flags are zero, dirty gets 4 or 2 from composer.H(scope). For
        // mask 0x30, composer.h(index) adds 32 or 16, so flags 0 with H true and h false gives 20.
        if ((flags and 6) == 0) {
            dirty = flags or (if (composer.H(scope)) 4 else 2)
        } else {
            dirty = flags
        }
        if ((flags and 0x30) == 0) {
            dirty = dirty or (if (composer.h(index)) 32 else 16)
        }
        // The draw is skipped only when dirty has bits 2, 16 and 128 set and bit 1 clear (0x93
        // masks to 146) and composer.q() is true. Dirty 20 fails that test and draws.
        if ((dirty and 0x93) == 146 && composer.q()) {
            composer.s()
        } else {
            // If an item is not a Pair of a FolderSel and a String, these casts throw
            // ClassCastException.
            val folderPair = items[index] as Pair<*, *>
            composer.I(-2136212229)
            val hit = index == catIndexValue(catIndex) && colValue(col) == 0
            val selected = (folderPair.first as FolderSel).key == vm.folder.key
            val text = folderPair.second as String
            val color = if (!hit && !selected) U_2.c(4290299092L) else x_2.c
            val weight = if (!hit && !selected) FontWeight.h else FontWeight.k
            val fontSize = b_2.s(16)
            val base = e_2.k(f_2.e(Modifier, 1f), 0f, 0f, 0f, 6, 7)
            val corner = 12f
            // The background is pal.accent when hit, the accent with 0.22 when only selected, and
            // x_2.f otherwise. A 2f pal.focus border is drawn only when hit.
            val element = androidx.compose.foundation.h_2.a(
                androidx.compose.foundation.b_2.b(
                    O.k_2.a(base, v.f_2.a(corner)),
                    if (hit) pal.accent else if (selected) x_2.c(pal.accent, 0.22f) else x_2.f,
                    V_2.a,
                ),
                if (hit) 2f else 0f,
                pal.focus,
                v.f_2.a(corner),
            )
            composer.I(-68873383)
            var focusBlock = composer.f()
            // The canFocus-false lambda is built only when composer.f() gives Composer.Empty.
            if (focusBlock === Composer.Empty) {
                focusBlock = { props: FocusProperties -> props.canFocus = false }
                composer.B(focusBlock)
            }
            val focusLambda = focusBlock as (FocusProperties) -> Unit
            composer.A()
            val focused = g_2.a(element, focusLambda)
            composer.I(-68870784)
            // If dirty and 0x70 is 32, this is true, and 16 makes it false. At 0, xor 0x30 gives
            // 48, which is over 32, so composer.h(index) decides.
            val indexChanged = (((dirty and 0x70) xor 0x30) > 32 && composer.h(index)) || (dirty and 0x30) == 32
            val changed = composer.k(vm) or indexChanged or composer.H(folderPair)
            var clickBlock = composer.f()
            // A new FolderClickAction is stored when vm, index or the pair is reported changed, or
            // when nothing is stored yet.
            if (changed || clickBlock === Composer.Empty) {
                val action = FolderClickAction(index, vm, folderPair, catIndex, col, barFocus, scrubFocus)
                composer.B(action)
                clickBlock = action
            }
            val onClick = clickBlock as () -> Unit
            composer.A()
            androidx.compose.material3.l1_2.b(
                text,
                e_2.g(androidx.compose.foundation.r_2.c(focused, false, null, onClick, 7), corner),
                color, fontSize, null, weight, null, 0L, null, null, 0L, 2, false, 1, 0, null, null,
                composer, 3072, 3120, 120784,
            )
            composer.A()
        }
    }
}
