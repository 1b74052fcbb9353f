/*
 * Shows a centred card over a dimmed full-screen backdrop with four actions for one channel
 * group: toggle its lock, move it, hide it, or rename it. The actions and the close button end by
 * setting vm.parentalUi, either hiding the dialog or moving it on to another parental step for the
 * same group. The caller passes the group's current lock state and a FocusRequester, which is
 * attached to the first action row.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import space.renlenia.player.ParentalUi
import space.renlenia.player.RenleNiaViewModel

/** Content of the group action dialog: lock/unlock, move, hide and rename. */
@Composable
internal fun CategoryActionDialog(
    tv: Boolean,
    vm: RenleNiaViewModel,
    pal: TapPalette,
    locked: Boolean,
    group: String,
    firstFocus: FocusRequester,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Backdrop: never focusable; on phones a tap dismisses the dialog, on TV it is not clickable.
        Box(Modifier.fillMaxSize().background(Color(0x99000000))
            .focusProperties { canFocus = false }
            .then(if (!tv) Modifier.clickable { vm.parentalUi = ParentalUi.Hidden } else Modifier))
        Column(
            modifier = Modifier.padding(horizontal = 28.dp)
                .clip(RoundedCornerShape(16.dp)).background(pal.card)
                .border(1.dp, pal.line, RoundedCornerShape(16.dp)).fillMaxWidth(),
        ) {
            // The header row and its close button cannot take focus, so D-pad focus on TV moves
            // only among the three action rows.
            Row(Modifier.fillMaxWidth().padding(12.dp).focusProperties { canFocus = false }, verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { vm.parentalUi = ParentalUi.Hidden }, modifier = Modifier.focusProperties { canFocus = false }) { CategoryCloseContent(vm, pal)() }
                PlaylistEmojiText(vm.groupTitle(group), pal.text, 16, Modifier.weight(1f))
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(pal.line))
            // The subtitle asking to enable parental control appears only when it is off and the
            // group is unlocked.
            ChannelSheetRow(vm.tr(if (locked) "parental_unlock_group" else "parental_lock_group"), pal, {
                    // A locked group goes through requestToggleGroupBlock, and the dialog is
                    // hidden only if parentalUi is still CatMenu after that call, so any other
                    // state set by the call stays. With parental control off, startBlockPick runs
                    // instead.
                    if (locked) { vm.requestToggleGroupBlock(group); if (vm.parentalUi is ParentalUi.CatMenu) vm.parentalUi = ParentalUi.Hidden }
                    else if (!vm.parentalOn) { vm.startBlockPick() }
                    else {
                        // With a PIN set, ask for it before locking; otherwise lock right away.
                        vm.parentalUi =
                            if (vm.parentalUsePin && vm.prefs.parentalHash.isNotBlank()) {
                                ParentalUi.LockPin(group)
                            } else {
                                // toggleGroupBlock runs while the if-expression is evaluated,
                                // before Hidden is assigned.
                                vm.toggleGroupBlock(group)
                                ParentalUi.Hidden
                            }
                    }
                },
                subtitle = if (!vm.parentalOn && !locked) vm.tr("parental_enable_ask_sub") else null,
                focus = firstFocus,
            )
            // Reordering starts before the dialog is hidden. The rename row instead replaces the
            // dialog with the Rename step for this group.
            ChannelSheetRow(vm.tr("move_item"), pal, {
                    vm.startReorderGroup(group)
                    vm.parentalUi = ParentalUi.Hidden
                })
            // Hiding moves the group to the hidden rows at the end of the folder column.
            ChannelSheetRow(vm.tr("hide_category"), pal, {
                    vm.hideGroup(group)
                    vm.parentalUi = ParentalUi.Hidden
                })
            ChannelSheetRow(vm.tr("parental_rename"), pal, { vm.parentalUi = ParentalUi.Rename(group) }, true)
        }
    }
}
