package space.renlenia.player.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Group

class GroupItemsContent(
    private val items: List<Group>,
    private val vmInlined: RenleNiaViewModel,
    private val movingGroup: String?,
    private val tvNav: Boolean,
    private val itemsFocus: Boolean,
    private val context: Context,
    private val onOpened: () -> Unit,
    private val tvFocusKey: String,
    private val folderItemFocus: FocusRequester,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        if ((changed and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        if ((dirty and 0x93) == 146 && composer.skipping) { composer.skipToGroupEnd(); return }
        val group = items[index]
        composer.startReplaceGroup(-2067162321)
        // Groups are selected and matched by name, so two groups with the same name would both
        // show as open.
        val sel = FolderSel(FolderKind.Group, group.name)
        val isOpen = vmInlined.folder.kind == FolderKind.Group &&
            vmInlined.folder.group == group.name
        val fxLabel = vmInlined.groupTitle(group.name)
        // With parental count hiding on, every card shows 0 instead of the group's real count.
        val fxCount = if (vmInlined.parentalHideCounts) 0 else group.count
        // Blocked groups get a different accent. fxBlocked repeats the same check to pass the card
        // its blocked flag.
        val fxAccent = if (vmInlined.isGroupBlocked(group.name)) {
            y.y_2.a()
        } else {
            y.x_2.a()
        }
        val fxBlocked = vmInlined.isGroupBlocked(group.name)
        val targetFocus = focusRequesterFor(tvNav, tvFocusKey, folderItemFocus, sel)
        val isMoving = movingGroup == group.name


        composer.startReplaceGroup(-482309011)
        val changedMenuVm = composer.changedInstance(vmInlined)
        val changedMenuGroup = composer.changed(group)
        var onLongPress = composer.rememberedValue()
        // The long-press handler is rebuilt only when the view model or the group changes.
        if (changedMenuVm || changedMenuGroup || onLongPress == Composer.Empty)
        {
            onLongPress = GroupMenuLongPress(vmInlined, group)
            composer.updateRememberedValue(onLongPress)
        }
        composer.endReplaceGroup()


        composer.startReplaceGroup(-482299387)
        val changedVm = composer.changedInstance(vmInlined)
        val changedGroup = composer.changed(group)
        val changedTvNav = composer.changed(tvNav)
        val changedContext = composer.changedInstance(context)
        val changedOnOpened = composer.changed(onOpened)
        val changedSel = composer.changed(sel)
        var onPrimaryClick = composer.rememberedValue()
        // Every captured input is checked, so a tap never acts on a stale group, selection or
        // context.
        if (changedVm || changedGroup || changedTvNav || changedContext || changedOnOpened || changedSel ||
            onPrimaryClick == Composer.Empty)
        {
            onPrimaryClick = CategoryOpenAction(vmInlined, group, sel, tvNav, context, onOpened)
            composer.updateRememberedValue(onPrimaryClick)
        }
        composer.endReplaceGroup()

        FolderCard(
            fxLabel,
            fxCount,
            fxAccent,
            isOpen,
            fxBlocked,
            null,
            true,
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
            102236160,
            0,
            9248,
        )

        composer.endReplaceGroup()
    }
}
