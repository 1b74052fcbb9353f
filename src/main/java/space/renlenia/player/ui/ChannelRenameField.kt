package space.renlenia.player.ui

import androidx.compose.foundation.layout.f_2
import androidx.compose.material3.Z0_2

internal class ChannelRenameField(private val nameDelegate: androidx.compose.runtime.n0_2<String>) :
    (androidx.compose.runtime.k_2, Int) -> Unit {
    override fun invoke(composer: androidx.compose.runtime.k_2, changed: Int) {
        if ((changed and 3) == 2 && composer.q()) {
            composer.s()
        } else {
            val s = channelRenameName(nameDelegate)
            val colors: Z0_2 = fieldColors(composer, 0)
            val modifier = f_2.e(androidx.compose.ui.i_2.a_2.a, 1.0f)
            composer.I(-1592367584)
            var value = composer.f()
            // This is built only while the slot holds the empty marker. The first nameDelegate
            // seen stays captured on later passes.
            if (value === androidx.compose.runtime.k_2.a_2.a) {
                // Names are limited to 64 characters.
                val onNameChange: (String) -> Unit = { setChannelRenameName(nameDelegate, I2.t_2.L0(64, it)) }
                value = onNameChange
                composer.B(value)
            }
            val onValueChange = value as (String) -> Unit
            composer.A()
            androidx.compose.material3.k0_2.a(s, onValueChange, modifier, false, false, null, null, null, null, null, null, null, null, false, null, null, null, true, 0, 0, null, null, colors, composer, 432, 12582912, 0, 4063224)
        }
    }
}
