/*
 * Draws a back-arrow icon tinted with pal.text and labelled with vm.tr("back"), as a function of a
 * composer and a change mask. The vector is built from a fixed path named "Filled.ArrowBack" only
 * when b_2.a is null, then stored in b_2.a, which the null check reads on later calls.
 */
package space.renlenia.player.ui

import X.c_2
import androidx.compose.runtime.k_2
import space.renlenia.player.RenleNiaViewModel
import y.b_2

internal class SettingsPaneBackIcon(
    private val vm: RenleNiaViewModel,
    private val pal: TapPalette,
) : (k_2, Int) -> Unit {
    override fun invoke(
        composer: k_2,
        changed: Int
    ) {
        // The body is skipped only when the two low bits of changed equal 0b0010 and composer.q()
        // returns true; in that case composer.s() is called instead.
        if ((changed and 0b0011) != 0b0010 || !composer.q()) {
            var icon = b_2.a
            if (icon == null) {
                // Built once and cached for later compositions.
                val builder = c_2.a_2("Filled.ArrowBack", false)
                val fillType = X.k_2.a
                val fill = R.f0_2(R.x_2.b)
                val path = X.d_2()
                path.i(20.0f, 11.0f)
                path.e(7.83f)
                path.h(5.59f, -5.59f)
                path.g(12.0f, 4.0f)
                path.h(-8.0f, 8.0f)
                path.h(8.0f, 8.0f)
                path.h(1.41f, -1.41f)
                path.g(7.83f, 13.0f)
                path.e(20.0f)
                path.m(-2.0f)
                path.b()
                c_2.a_2.a(builder, path.a, 0, fill)
                icon = builder.b()
                b_2.a = icon
            }
            androidx.compose.material3.N_2.a(
                icon,
                vm.tr("back"),
                null,
                pal.text,
                composer,
                0,
                4,
            )
        } else {
            composer.s()
        }
    }
}
