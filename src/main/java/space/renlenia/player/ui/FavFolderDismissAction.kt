package space.renlenia.player.ui

import J.b_2
import space.renlenia.player.FavFolderUi
import space.renlenia.player.RenleNiaViewModel

internal class FavFolderDismissAction(private val vm: RenleNiaViewModel, private val pal: TapPalette) :
    (androidx.compose.runtime.k_2, Int) -> Unit {
    override fun invoke(composer: androidx.compose.runtime.k_2, changed: Int) {
        if ((changed and 3) == 2 && composer.q()) {
            composer.s()
        } else {
            composer.I(-109497959)
            // Only vm is checked, because the action captures nothing else.
            val invalid = composer.k(vm)
            var value = composer.f()
            if (invalid || value === androidx.compose.runtime.k_2.a_2.a) {
                val dismissAction: () -> Unit = { vm.setFavFolderUi(FavFolderUi.Hidden) }
                value = dismissAction
                composer.B(value)
            }
            val onConfirm = value as () -> Unit
            composer.A()
            // This only hides the dialog through the confirm slot and changes no folder.
            androidx.compose.material3.z_2.b(onConfirm, null, false, null, null, null, null, null, null, b_2.b(471644627, FavFolderCancelButton(vm, pal), composer), composer, 805306368)
        }
    }
}
