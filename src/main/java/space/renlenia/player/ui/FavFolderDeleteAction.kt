package space.renlenia.player.ui

import J.b_2
import space.renlenia.player.FavFolderUi
import space.renlenia.player.RenleNiaViewModel

internal class FavFolderDeleteAction(private val vm: RenleNiaViewModel, private val ui: FavFolderUi, private val pal: TapPalette) :
    (androidx.compose.runtime.k_2, Int) -> Unit {
    override fun invoke(composer: androidx.compose.runtime.k_2, changed: Int) {
        if ((changed and 3) == 2 && composer.q()) {
            composer.s()
        } else {
            composer.I(-109506985)
            val invalid = composer.k(vm) or composer.H(ui)
            var value = composer.f()
            if (invalid || value === androidx.compose.runtime.k_2.a_2.a) {
                // The folder is deleted first, then the dialog is hidden. Rebuilding on a ui
                // change keeps the id current.
                val deleteAction: () -> Unit = {
                    vm.deleteFavFolder((ui as FavFolderUi.Delete).id)
                    vm.setFavFolderUi(FavFolderUi.Hidden)
                }
                value = deleteAction
                composer.B(value)
            }
            val onConfirm = value as () -> Unit
            composer.A()
            androidx.compose.material3.z_2.b(onConfirm, null, false, null, null, null, null, null, null, b_2.b(288277, FavFolderDeleteButton(vm, pal), composer), composer, 805306368)
        }
    }
}
