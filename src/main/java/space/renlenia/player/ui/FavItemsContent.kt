package space.renlenia.player.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.FavFolder

class FavItemsContent(
    private val items: List<FavFolder>,
    private val vmInlined: RenleNiaViewModel,
    private val movingFavId: String?,
    private val tvNav: Boolean,
    private val itemsFocus: Boolean,
    private val context: Context,
    private val onOpened: () -> Unit,
    private val tvFocusKey: String,
    private val folderItemFocus: FocusRequester,
    private val folderMenuIdDelegate: MutableState<String?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Fill in any flags the caller left unset. For scope (mask 0x6) and index (mask 0x30), 0x4
        // or 0x20 means changed and 0x2 or 0x10 means unchanged.
        var dirty = changed
        if ((changed and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // Skip the whole item only when scope and index are both known unchanged and the composer
        // permits skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) { composer.skipToGroupEnd(); return }
        val folder = items[index]
        composer.startReplaceGroup(-2068267626)
        val sel = FolderSel(FolderKind.FavFolder, folder.id)
        // Marked open only if the current folder is a favourite folder with this id. A group whose
        // name equals the id does not match.
        val isOpen = vmInlined.folder.kind == FolderKind.FavFolder &&
            vmInlined.folder.group == folder.id

        // Box node that holds the card and its item menu
        val boxModifier = Modifier
        val measurePolicy = t.g_2.e(Alignment.TopStart, false)
        val compositeKeyHash = composer.compoundKeyHash
        val localMap = composer.currentCompositionLocalMap
        val materialized = androidx.compose.ui.h_2.c(composer, boxModifier)
        val factory = g0.g_2.a_2.b_4
        if (composer.applier == null) {
            androidx.compose.runtime.T0_2.f()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(factory)
        } else {
            composer.useNode()
        }
        androidx.compose.runtime.u_2.s(g0.g_2.a_2.e, composer, measurePolicy)
        androidx.compose.runtime.u_2.s(g0.g_2.a_2.d_4, composer, localMap)
        val setKeyHash = g0.g_2.a_2.f
        // Store the key hash only on first insert, or when it differs from the remembered one.
        if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
            androidx.media3.exoplayer.analytics.s_2.j(compositeKeyHash, composer, compositeKeyHash, setKeyHash)
        }
        androidx.compose.runtime.u_2.s(g0.g_2.a_2.c_4, composer, materialized)

        val name = folder.name
        val count = folder.urls.size
        val accent = y.o_2.a()
        val targetFocus = focusRequesterFor(tvNav, tvFocusKey, folderItemFocus, sel)
        val isMoving = movingFavId == folder.id
        composer.startReplaceGroup(1381726933)
        val changedFolder = composer.changedInstance(folder)
        var onLongPress = composer.rememberedValue()
        // Only a new folder instance rebuilds the long-press handler. The menu state holder is not
        // compared.
        if (changedFolder || onLongPress == Composer.Empty)
        {
            onLongPress = FolderMenuLongPress(folder, folderMenuIdDelegate)
            composer.updateRememberedValue(onLongPress)
        }
        composer.endReplaceGroup()


        composer.startReplaceGroup(1381735022)
        val changedTvNav = composer.changed(tvNav)
        val changedContext = composer.changedInstance(context)
        val changedVm = composer.changedInstance(vmInlined)
        val changedOnOpened = composer.changed(onOpened)
        val changedSel = composer.changed(sel)
        var onPrimaryClick = composer.rememberedValue()
        // Any change in these captured inputs rebuilds the open action, so a tap never uses stale
        // values.
        if (changedTvNav || changedContext || changedVm || changedOnOpened || changedSel ||
            onPrimaryClick == Composer.Empty)
        {
            onPrimaryClick = FolderOpenAction(sel, tvNav, context, vmInlined, onOpened)
            composer.updateRememberedValue(onPrimaryClick)
        }
        composer.endReplaceGroup()


        FolderCard(
            name,
            count,
            accent,
            isOpen,
            false,
            null,
            false,
            onLongPress as () -> Unit,
            null,
            targetFocus,
            null,
            tvNav,
            itemsFocus,
            null,
            isMoving,
            onPrimaryClick as () -> Unit,
            composer,
            0,
            0,
            9584,
        )


        val model = vmInlined
        val id = folder.id
        // All folders share one id holder, so at most one menu is open. Folders with duplicate ids
        // would all show theirs.
        val isMenuOpen = folderMenuIdDelegate.value == folder.id
        composer.startReplaceGroup(1381737813)
        var onDismiss = composer.rememberedValue()
        // The dismiss handler depends only on the state holder, so it is created once and then
        // reused.
        if (onDismiss == Composer.Empty)
        {
            onDismiss = FolderMenuDismiss(folderMenuIdDelegate)
            composer.updateRememberedValue(onDismiss)
        }
        composer.endReplaceGroup()

        FavFolderItemMenu(model, id, isMenuOpen, onDismiss as () -> Unit, composer, 3072)
        // The node must close before the replace group opened at the top, keeping groups properly
        // nested.
        composer.endNode()
        composer.endReplaceGroup()
    }
}
