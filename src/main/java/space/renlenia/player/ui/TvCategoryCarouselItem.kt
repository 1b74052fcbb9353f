/*
 * Renders one category chip in a TV carousel. It works out focus from a shared selected-index
 * state rather than from real input focus. From the view model it gets the chip's title, its
 * blocked status and its count, and it builds remembered actions for opening a group and selecting
 * the chip. All of this is passed on to TvFlipCategoryChip.
 */
package space.renlenia.player.ui

import android.content.Context

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel

/** Рисует один [FolderSel] в карусели категорий и обрабатывает фокус, счётчик и открытие. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LazyItemScope.TvCategoryCarouselItem(
    index: Int,
    items: List<FolderSel>,
    itemsFocus: Boolean,
    viewModel: RenleNiaViewModel,
    chipCounts: Map<String, Int>,
    folders: List<FolderSel>,
    context: Context,
    indexState: MutableIntState,
    lastOpenAtState: MutableLongState,
) {
    // The index must be valid for items, because indexing out of range throws.
    val f = items[index]
    // This chip counts as focused when its index equals the shared selected index.
    val isFocused = index == indexState.intValue
    // Keyed on the folder key, so the same requester survives recompositions of the same folder.
    val relocation = remember(f.key) {
        BringIntoViewRequester()
    }
    val onCategoryFocus =
        remember(isFocused, relocation) {
            focusRequestEffect(isFocused, relocation)
        }
    // The fourth argument is the effect's block. It restarts whenever the focus flag, the
    // items-area focus or the selected index changes.
    LaunchedEffect(isFocused, itemsFocus, indexState.intValue, onCategoryFocus)
    val title = folderChipTitle(viewModel, f)
    // Folders missing from chipCounts show 0.
    val count = chipCounts[f.key] ?: 0
    // Only group folders can be shown as blocked.
    val blockedGroup = f.kind == FolderKind.Group && viewModel.isGroupBlocked(f.group)
    val relocModifier = Modifier.bringIntoViewRequester(relocation)
    // Non-group folders get no group action.
    val onGroupKey =
        if (f.kind == FolderKind.Group) {
            remember(viewModel, f) {
                openGroupAction(viewModel, f)
            }
        } else {
            null
        }
    // indexState and lastOpenAtState are not keys, so the remembered action keeps the state
    // objects it was created with.
    val onSelectChip =
        remember(viewModel, index, folders, context) {
            chipSelectAction(index, indexState, viewModel, folders, context, lastOpenAtState)
        }
    // The fifth argument is true only when this chip is selected and the items area also has
    // focus.
    TvFlipCategoryChip(
        title,
        count,
        isFocused,
        blockedGroup,
        isFocused && itemsFocus,
        relocModifier,
        onGroupKey,
        onSelectChip,
    )
}
