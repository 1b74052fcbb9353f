package space.renlenia.player.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import space.renlenia.player.RenleNiaViewModel
import y.g_2

internal class CategoryCloseContent(
    private val vm: RenleNiaViewModel,
    private val pal: TapPalette,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer,
        flags: Int,
    ) {
        // The icon is skipped when the flags report no change and the composer allows skipping.
        if ((flags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Icon(
                imageVector = g_2.a(),
                contentDescription = vm.tr("close"),
                tint = pal.text,
            )
        }
    }
}
