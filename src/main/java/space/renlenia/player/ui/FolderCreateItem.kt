package space.renlenia.player.ui

import R.f0_2
import R.x_2
import X.c_2
import X.d_2
import X.k_2
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import space.renlenia.player.FavFolderUi
import space.renlenia.player.RenleNiaViewModel
import y.i_2

/**
 * Entry for creating a favourites folder. It is not a folder itself, so its count is fixed at 0
 * and it is never shown selected.
 */
internal class FolderCreateItem(
    private val viewModel: RenleNiaViewModel,
    private val itemsFocus: Boolean
) {
    @Composable
    fun LazyItemScope.invoke() {
            val title = viewModel.tr("create_fav_folder")
            // The icon is built on first use and cached for later calls.
            var icon = i_2.a
            // The path is built only while i_2.a is null. Once the result is stored back, later
            // compositions skip every path step.
            if (icon == null) {
                val builder = c_2.a_2("Filled.CreateNewFolder", false)
                val defaultFillType = k_2.a
                val fill = f0_2(x_2.b)
                val path = d_2()
                path.i(20.0f, 6.0f)
                path.f(-8.0f)
                path.h(-2.0f, -2.0f)
                path.g(4.0f, 4.0f)
                path.d(-1.11f, 0.0f, -1.99f, 0.89f, -1.99f, 2.0f)
                path.g(2.0f, 18.0f)
                path.d(0.0f, 1.11f, 0.89f, 2.0f, 2.0f, 2.0f)
                path.f(16.0f)
                path.d(1.11f, 0.0f, 2.0f, -0.89f, 2.0f, -2.0f)
                path.g(22.0f, 8.0f)
                path.d(0.0f, -1.11f, -0.89f, -2.0f, -2.0f, -2.0f)
                path.b()
                path.i(19.0f, 14.0f)
                path.f(-3.0f)
                path.m(3.0f)
                path.f(-2.0f)
                path.m(-3.0f)
                path.f(-3.0f)
                path.m(-2.0f)
                path.f(3.0f)
                path.g(14.0f, 9.0f)
                path.f(2.0f)
                path.m(3.0f)
                path.f(3.0f)
                path.m(2.0f)
                path.b()
                c_2.a_2.a(builder, path.a, 0, fill)
                icon = builder.b()
                i_2.a = icon
            }
            // No tvNav or focusRequester is passed, so this card uses FolderCard's defaults for
            // both. Each click assigns a fresh FavFolderUi.Create instance.
            FolderCard(
                title = title,
                count = 0,
                icon = icon,
                selected = false,
                itemsFocus = itemsFocus,
                onClick = {
                    viewModel.favFolderUi = FavFolderUi.Create()
                }
            )

    }
}
