package space.renlenia.player.ui

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2
import space.renlenia.player.ParentalUi
import space.renlenia.player.RenleNiaViewModel

/** Composable block inside `GroupRenameDialog` whose action hides the parental UI. */
internal class ScreensKtGroupRenameDialog3(
    private val vm: RenleNiaViewModel,
    private val pal: TapPalette,
) : Function2<Composer, Int, Unit> {
    /**
     * When the change bits equal 2 and the composer allows skipping, nothing changed, so the
     * previous output is reused.
     */
    override fun invoke(c: Composer, p2: Int) {
        if ((p2 and 3) == 2 && c.skipping) {
            c.skipToGroupEnd()
        } else {
            c.startReplaceGroup(-65505077)
            val vmChanged = c.changedInstance(vm)
            var dismiss = c.rememberedValue()
            // The dismiss lambda is rebuilt only when vm changes, so the dialog receives the same
            // callback instance across recompositions.
            if (vmChanged || dismiss === Composer.Empty) {
                dismiss = { vm.parentalUi = ParentalUi.Hidden }
                c.updateRememberedValue(dismiss)
            }
            @Suppress("UNCHECKED_CAST")
            val onDismiss = dismiss as () -> Unit
            c.endReplaceGroup()
            androidx.compose.material3.z_2.b(
                onDismiss, null, false, null, null, null, null, null, null,
                J.b_2.b(-2112259303, ScreensKtGroupRenameDialog3Content(vm, pal), c),
                c, 805306368,
            )
        }
    }
}
