package space.renlenia.player.ui

import android.content.Context

import androidx.compose.foundation.lazy.d_2
import androidx.compose.runtime.k_2
import androidx.compose.ui.focus.FocusRequester

import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel

/**
 * Entry in the folder column for FolderKind.Recent. Its count is the size of vm.prefs.recents(),
 * not of vm.channels, so it can differ from the All count.
 */
internal class FolderColumnRecentItem(
    private val vm: RenleNiaViewModel,
    private val tvNav: Boolean,
    private val itemsFocus: Boolean,
    private val context: Context,
    private val onOpened: () -> Unit,
    private val tvFocusKey: String?,
    private val folderItemFocus: FocusRequester?
) : Function3<d_2, k_2, Int, Unit> {

    private companion object {
        /**
         * Adapter for FolderColumn$openCat, which takes the selection as its last argument.
         */
        @JvmStatic private fun openFolderCategory(
            sel: FolderSel,
            z: Boolean,
            context: Context,
            model: RenleNiaViewModel,
            a: () -> Unit
        ) {
            `FolderColumn$openCat`(z, context, model, a, sel)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(item: d_2, composer: k_2, changed: Int) {
        if (changed and 0x11 == 0x10 && composer.q()) {
            composer.s()
        } else {
            val kind = FolderKind.Recent
            val sel = FolderSel(kind)
            val selected = vm.folder.kind == kind
            val count = vm.prefs.recents().size
            val icon = y.s_2.a()
            val itemFocus = `FolderColumn$focusRequesterFor`(tvNav, tvFocusKey, folderItemFocus, sel)
            composer.I(-482382541)
            // Each value captured by openAction is checked. Leaving one out would keep an older
            // lambda bound to stale values.
            val anyChanged = composer.c(tvNav) or composer.k(context) or composer.k(vm) or composer.H(onOpened) or
                composer.H(sel)
            val nav = tvNav
            val ctx = context
            val model = vm
            val opened = onOpened
            var openAction = composer.f()
            if (anyChanged || openAction == androidx.compose.runtime.k_2.a_2.a) {
                openAction = { openFolderCategory(sel, nav, ctx, model, opened) }
                composer.B(openAction)
            }
            composer.A()
            // leaveUpFocus is not forwarded here; null goes in that slot, unlike the All item.
            FolderCard(
                "Недавние", count, icon, selected, false, null, false, null, null, itemFocus, null, tvNav,
                itemsFocus, null, false, openAction as () -> Unit, composer, 6, 0, 26096
            )
        }
    }
}
