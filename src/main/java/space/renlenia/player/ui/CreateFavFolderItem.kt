package space.renlenia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import space.renlenia.player.FavFolderUi
import space.renlenia.player.RenleNiaViewModel

internal class CreateFavFolderItem(
    private val vm: RenleNiaViewModel,
    private val itemsFocus: Boolean,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // Skip this item when the caller reports its inputs unchanged and the composer allows
        // skipping.
        if ((changed and 0x11) == 16 && composer.skipping) { composer.skipToGroupEnd(); return }
        val label = vm.tr("create_fav_folder")
        composer.startReplaceGroup(-482208216)
        val changedVm = composer.changedInstance(vm)
        val model = vm
        var onClick = composer.rememberedValue()
        // Rebuild the click lambda only when the view model instance changes, so FolderLine keeps
        // getting the same callback.
        if (changedVm || onClick == Composer.Empty) {
            onClick = { model.setFavFolderUi(FavFolderUi.Create()) }
            composer.updateRememberedValue(onClick)
        }
        composer.endReplaceGroup()
        FolderLine(
            label, 0, false, false, false, null, null, null, null, false, itemsFocus, null, false,
            onClick as () -> Unit, composer, 48, 0, 7164,
        )
    }
}
