package space.renlenia.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

/** Content of the channel action sheet: a scrim over the screen and a card listing either the
 *  channel's actions or, on the move page, where the channel can be moved to. */
internal class ChannelActionSheetContent(
    private val tv: Boolean,
    private val movePage: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val pal: TapPalette,
    private val moveIn: (() -> Unit)?,
    private val vm: RenleNiaViewModel,
    private val firstFocus: FocusRequester,
    private val moveFolder: (() -> Unit)?,
    private val onRemoveFromFolder: (() -> Unit)?,
    private val ch: Channel,
    private val onMark: () -> Unit,
    private val onWatch: () -> Unit,
    private val onGuide: () -> Unit,
    private val onExternal: () -> Unit,
    private val onFav: () -> Unit,
    private val canMove: Boolean,
    private val onBlock: () -> Unit,
    private val onRename: () -> Unit,
) {
    companion object {
        /** Leaves the move page if it is open, otherwise closes the sheet. */
        internal fun handleMoveDismiss(onDismiss: () -> Unit, movePage: MutableState<Boolean>) {
            // Scrim tap on the move page returns to the action list; only a tap on the action list
            // closes the sheet.
            if (movePage.value) {
                movePage.value = false
            } else {
                onDismiss.invoke()
            }
        }

        /** Opens the move page when both targets exist, otherwise runs the only one available. */
        internal fun handleMoveChoice(
            moveIn: (() -> Unit)?,
            moveFolder: (() -> Unit)?,
            movePage: MutableState<Boolean>
        ) {
            if (moveIn != null && moveFolder != null) {
                movePage.value = true
            } else if (moveIn != null) {
                moveIn.invoke()
            } else {
                // Reached only when moveIn is null. If moveFolder is null too, nothing runs and
                // the move page stays closed.
                moveFolder?.invoke()
            }
        }
    }

    @Composable
    operator fun invoke() {
        // On touch devices a tap on the scrim goes back or dismisses; on TV the scrim takes no
        // clicks.
        SheetFrame(tv, { handleMoveDismiss(onDismiss, movePage) }) {
            // The move page shows a fixed prompt; the action list shows the channel's own title.
            // The title's back button follows the same rule as the scrim: on the move page it
            // steps back to the action list instead of closing.
            val title = if (movePage.value) vm.tr("move_where") else vm.channelTitle(ch)
            SheetHeader(title, pal, { handleMoveDismiss(onDismiss, movePage) }) { ChannelActionSheetCloseIcon(vm, pal) }
            if (movePage.value) {
                // firstFocus goes to the first move row present. If only the remove row is shown,
                // no row on this page gets it.
                if (moveIn != null) {
                    ChannelSheetRow(vm.tr("move_in_category"), pal, moveIn, false, vm.tr("move_in_category_sub"), firstFocus)
                }
                if (moveFolder != null) {
                    // The fourth argument is true only on the last row of a page. Here that holds
                    // when no remove row follows.
                    ChannelSheetRow(vm.tr("move_to_folder"), pal, moveFolder, onRemoveFromFolder == null, vm.tr("move_to_folder_sub"), if (moveIn == null) firstFocus else null)
                }
                if (onRemoveFromFolder != null) {
                    ChannelSheetRow(vm.tr("remove_from_this_folder"), pal, onRemoveFromFolder, true)
                }
            } else {
                // firstFocus sits on the first row of the action list. The label flips with the
                // channel's current mark state.
                ChannelSheetRow(vm.tr(if (vm.isMarked(ch.url)) "unmark_ch" else "mark_ch"), pal, onMark, false, vm.tr("mark_ch_sub"), firstFocus)
                ChannelSheetRow(vm.tr("watch"), pal, onWatch)
                ChannelSheetRow(vm.tr("programme"), pal, onGuide)
                ChannelSheetRow(vm.tr("ext_player"), pal, onExternal)
                // The label reflects whether the channel is already a favourite.
                ChannelSheetRow(vm.tr(if (vm.isFav(ch.url)) "remove_fav" else "add_fav"), pal, onFav)
                // The move row appears only when canMove is set. Its action follows
                // handleMoveChoice: open the move page or run the single target.
                if (canMove) {
                    ChannelSheetRow(vm.tr("move_item"), pal, { handleMoveChoice(moveIn, moveFolder, movePage) })
                }
                if (onRemoveFromFolder != null) {
                    // False here because the rename row still follows below.
                    ChannelSheetRow(vm.tr("remove_from_this_folder"), pal, onRemoveFromFolder)
                }
                // The hint about enabling parental control shows only while it is off and the
                // channel is not yet blocked.
                ChannelSheetRow(
                    vm.tr(if (vm.isChannelBlocked(ch.url)) "unblock_channel" else "block_channel"), pal, onBlock, false,
                    if (!vm.parentalOn && !vm.isChannelBlocked(ch.url)) vm.tr("parental_enable_ask_sub") else null,
                )
                // Rename is always last on the action list, so it takes true.
                ChannelSheetRow(vm.tr("rename_channel"), pal, onRename, true)
            }
        }
    }
}
