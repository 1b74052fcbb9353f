package space.renlenia.player.ui

import space.renlenia.player.RenleNiaViewModel

internal class FavFolderDeleteButton(private val vm: RenleNiaViewModel, private val pal: TapPalette) :
    (t.P_2, androidx.compose.runtime.k_2, Int) -> Unit {
    override fun invoke(rowScope: t.P_2, composer: androidx.compose.runtime.k_2, changed: Int) {
        if ((changed and 17) == 16 && composer.q()) {
            composer.s()
        } else {
            // The label comes from vm.tr under "delete_fav_folder" and is drawn in the palette's
            // error colour.
            androidx.compose.material3.l1_2.b(vm.tr("delete_fav_folder"), null, pal.error, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131066)
        }
    }
}
