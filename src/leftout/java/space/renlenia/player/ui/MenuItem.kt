/*
 * Renders one menu row. Unless the change flags allow a skip, it reads the entry at index i, takes
 * its d value as the label, and marks the row selected when i equals selectedMenuIndex(menuIndex).
 * It then passes a click callback, built or reused, to MenuBtn.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.lazy.d_2
import androidx.compose.runtime.k0_2
import androidx.compose.runtime.k_2
import kotlin.jvm.internal.Lambda

/** A row of the menu list. */
class MenuItem(
    private val items: List<o2.k_2<*, *>>,
    private val menuIndex: k0_2,
) : Lambda<Unit>(4), (d_2, Int, k_2, Int) -> Unit {

    override fun invoke(scope: d_2, i: Int, composer: k_2, changed: Int) {
        var dirty = changed
        if ((dirty and 0x6) == 0) {
            dirty = dirty or (if (composer.H(scope)) 0x4 else 0x2)
        }
        if ((dirty and 0x30) == 0) {
            dirty = dirty or (if (composer.h(i)) 0x20 else 0x10)
        }
        // This uses the same skip rule as the channel row: the masked bits must equal 0x92 and
        // composer.q() must return true.
        if ((dirty and 0x93) == 0x92 && composer.q()) {
            composer.s()
        } else {
            val it = items[i]
            composer.I(1498851455)
            // This fails with ClassCastException when d holds anything other than a String.
            val label = it.d as String
            val sel = i == selectedMenuIndex(menuIndex)
            composer.I(1295277493)
            val indexChanged = (((dirty and 0x70) xor 0x30) > 32 && composer.h(i)) || (dirty and 0x30) == 32
            val invalid = composer.H(it) or indexChanged
            val r = composer.f()
            // A new MenuItemCallback is built when the entry or index reports a change, or when
            // composer.f() returned k_2.a_2.a. Otherwise the value from composer.f() is reused.
            val cb: () -> Unit = if (invalid || r === k_2.a_2.a) {
                val n = MenuItemCallback(i, it, menuIndex)
                composer.B(n)
                n as () -> Unit
            } else r as () -> Unit
            composer.A()
            MenuBtn(label, sel, cb, composer, 0, 0)
            composer.A()
        }
    }
}
