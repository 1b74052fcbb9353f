package space.renlenia.player.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function2

/** Composable block inside `GroupRenameDialog`: the input for the group name. */
internal class ScreensKtGroupRenameDialog5(
    private val nameState: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(c: Composer, p2: Int) {
        // With no changed input and skipping allowed, the previous field output is reused.
        if ((p2 and 3) == 2 && c.skipping) {
            c.skipToGroupEnd()
        } else {
            val name = groupRenameName(nameState)
            val colors = fieldColors(c, 0)
            val modifier = androidx.compose.foundation.layout.f_2.e(Modifier, 1.0f)
            c.startReplaceGroup(-65520740)
            var onNameChange = c.rememberedValue()
            // Remembered once with no key, so the callback keeps the nameState it was first built
            // with.
            if (onNameChange === Composer.Empty) {
                // Every edit goes through setGroupRenameName rather than writing nameState
                // directly.
                onNameChange = { text: String ->
                    setGroupRenameName(nameState, I2.t_2.L0(48, text))
                }
                c.updateRememberedValue(onNameChange)
            }
            @Suppress("UNCHECKED_CAST")
            val onValueChange = onNameChange as (String) -> Unit
            c.endReplaceGroup()
            androidx.compose.material3.k0_2.a(
                name, onValueChange, modifier, false, false, null, null, null, null, null, null, null, null,
                false, null, null, null, true, 0, 0, null, null, colors, c, 432, 12582912, 0, 4063224,
            )
        }
    }
}
