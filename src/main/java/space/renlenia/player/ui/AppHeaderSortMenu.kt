/*
 * Builds the sort section of the header's overflow menu: a heading, four rows for sort modes 0 to
 * 3, a thin divider, and a row that starts block picking. Each sort row's checked state compares
 * vm.sortMode with that row's number, so one row shows checked when sortMode is in 0..3 and none
 * otherwise. Clicks go to private companion helpers. The sort helpers call vm.applySortMode with
 * the row's number and then set the shared moreMenu flag to false. The blocking helper clears the
 * flag first and then calls vm.startBlockPick.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.renlenia.player.RenleNiaViewModel

/**
 * The caller owns moreMenu; this class only ever writes false to it. That lets the caller's own
 * state decide when the section is shown.
 */
internal class AppHeaderSortMenu(
    private val vm: RenleNiaViewModel,
    private val pal: TapPalette,
    private val moreMenu: MutableState<Boolean>,
) {
    /**
     * Emits its children in the order written, so the on-screen order is: heading, default,
     * ascending, A–Z, Z–A, divider, blocking. The scope parameter is passed in but not read.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
            // The heading takes its string from vm.tr with the key "playlist_sort". It is drawn at
            // 12sp SemiBold in pal.muted, so it reads as a label rather than a selectable row.
            Text(
                text = vm.tr("playlist_sort"),
                modifier = Modifier.padding(
                    horizontal = 16.dp,
                    vertical = 8.dp,
                ),
                color = pal.muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Mode 0 is checked only while vm.sortMode == 0. For example, with sortMode 2 only the
            // A–Z row below is checked.
            TapMenuRow(
                label = vm.tr("sort_default"),
                checked = vm.sortMode == 0,
                pal = pal,
                icon = Icons.AutoMirrored.Filled.Sort,
                onClick = {
                    AppHeaderSortMenu.selectSortDefault(
                        vm = vm,
                        moreMenu = moreMenu,
                    )
                },
            )
            // The mode numbers here must match the ones the helpers pass to applySortMode.
            // Otherwise a click would check a different row than the one tapped.
            TapMenuRow(
                label = vm.tr("sort_asc"),
                checked = vm.sortMode == 1,
                pal = pal,
                icon = Icons.Filled.FormatListNumbered,
                onClick = {
                    AppHeaderSortMenu.selectSortAsc(
                        vm = vm,
                        moreMenu = moreMenu,
                    )
                },
            )
            TapMenuRow(
                label = vm.tr("sort_az"),
                checked = vm.sortMode == 2,
                pal = pal,
                icon = Icons.Filled.SortByAlpha,
                onClick = {
                    AppHeaderSortMenu.selectSortAz(
                        vm = vm,
                        moreMenu = moreMenu,
                    )
                },
            )
            TapMenuRow(
                label = vm.tr("sort_za"),
                checked = vm.sortMode == 3,
                pal = pal,
                icon = Icons.Filled.ArrowDownward,
                onClick = {
                    AppHeaderSortMenu.selectSortZa(
                        vm = vm,
                        moreMenu = moreMenu,
                    )
                },
            )
            // Thin separator line between the sort entries and the blocking entry
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .height(1.dp)
                    .background(pal.line, RectangleShape),
            )
            // checked is fixed at false, so this row never shows a checkmark whatever the sort
            // state.
            TapMenuRow(
                label = vm.tr("blocking"),
                checked = false,
                pal = pal,
                icon = Icons.Filled.Lock,
                onClick = {
                    startBlockPickFromMenu(
                        vm = vm,
                        moreMenu = moreMenu,
                    )
                },
            )
    }

    companion object {
        /**
         * Each select helper applies the mode before clearing moreMenu. The four helpers differ
         * only in the number passed, 0 through 3.
         */
        private fun selectSortDefault(vm: RenleNiaViewModel, moreMenu: MutableState<Boolean>) {
            vm.applySortMode(mode = 0)
            moreMenu.value = false
        }

        private fun selectSortAsc(vm: RenleNiaViewModel, moreMenu: MutableState<Boolean>) {
            vm.applySortMode(mode = 1)
            moreMenu.value = false
        }

        private fun selectSortAz(vm: RenleNiaViewModel, moreMenu: MutableState<Boolean>) {
            vm.applySortMode(mode = 2)
            moreMenu.value = false
        }

        private fun selectSortZa(vm: RenleNiaViewModel, moreMenu: MutableState<Boolean>) {
            vm.applySortMode(mode = 3)
            moreMenu.value = false
        }

        /**
         * The order is reversed from the sort helpers: the flag is cleared before startBlockPick
         * runs.
         */
        private fun startBlockPickFromMenu(vm: RenleNiaViewModel, moreMenu: MutableState<Boolean>) {
            moreMenu.value = false
            vm.startBlockPick()
        }
    }
}
