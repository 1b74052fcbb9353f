package space.renlenia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function3
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

/** Placeholder item of the guide pane's programme list. */
internal class GuidePaneDetailPlaceholder(
    private val vm: RenleNiaViewModel,
    private val detail: Channel,
    private val pal: TapPalette,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, c: Composer, p3: Int) {
        // When the change bits equal 16 and skipping is allowed, the previous text is reused.
        if ((p3 and 0x11) == 16 && c.skipping) {
            c.skipToGroupEnd()
        } else {
            // Either load still running shows the loading text instead of this channel's
            // placeholder.
            val loading = vm.guideDayLoading || vm.epgLoading
            val text = if (loading) vm.tr("epg_loading") else vm.epgPlaceholder(detail)
            val accent = pal.accent
            androidx.compose.material3.l1_2.b(
                text, androidx.compose.foundation.layout.e_2.g(Modifier, 4f), accent, 0L, null,
                null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, c, 48, 0, 131064,
            )
        }
    }
}
