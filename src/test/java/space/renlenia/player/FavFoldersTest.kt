package space.renlenia.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.renlenia.player.data.Prefs
import space.renlenia.player.ui.I18n

/** Favourites and their folders from the main screen: long-press sheets, folder dialogs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class FavFoldersTest {

    private fun t(key: String) = I18n.t("ru", key)

    @Test
    fun favouriteAndFolders() = AppDriver().use { app ->
        val vm = app.activity.vm
        vm.prefs.setWebCats(false)
        app.signIn()
        assertTrue(app.settle(10_000) { app.shows("Знайка") })
        val kino = vm.channels.first { it.name == "Кино Хит" }.url

        // A favourite shows in Favourites and survives a restart (checked at the end).
        app.longPress("Новости 24")
        app.tap(t("add_fav"))
        app.tap("Избранное 1")
        assertTrue(app.texts().toString(), app.settle(5_000) { !app.shows("Знайка") })
        assertTrue(app.shows("Новости 24"))

        // Two folders; a second one of the same name is refused.
        for (name in listOf("Моя", "Вторая")) {
            app.tap(t("create_fav_folder"))
            app.type(name)
            app.tap(t("create"))
        }
        app.tap(t("create_fav_folder"))
        app.type("моя")
        app.tap(t("create"))
        assertTrue(app.shows(t("folder_exists")))
        app.tap(t("cancel"))
        assertEquals(listOf("Моя", "Вторая"), vm.prefs.favFolders().map { it.name })
        val (mine, second) = vm.prefs.favFolders().map { it.id }

        // A channel goes into the first folder, then moves from it to the second.
        app.tap(t("all_channels"))
        app.longPress("Кино Хит")
        app.tap(t("move_item"))
        app.tap(t("move_to_folder"))
        app.tap("Моя")
        assertTrue(vm.isInFavFolder(kino, mine))
        app.tap("Моя")
        assertTrue(app.settle(5_000) { !app.shows("Знайка") && app.shows("Кино Хит") })
        app.longPress("Кино Хит")
        app.tap(t("move_item"))
        app.tap(t("move_to_folder"))
        app.tap("Вторая")
        assertTrue(app.settle(5_000) { !app.shows("Кино Хит") })
        assertFalse(vm.isInFavFolder(kino, mine))
        assertTrue(vm.isInFavFolder(kino, second))

        // The folder's menu renames it, then deletes it.
        app.longPress("Моя")
        app.tap(t("rename_fav_folder"))
        app.type("Фильмы")
        app.tap(t("save"))
        assertTrue(app.texts().toString(), app.settle(2_000) { app.shows("Фильмы") && !app.shows("Моя") })
        app.longPress("Фильмы")
        app.tap(t("delete_fav_folder"))
        app.tap(t("delete_fav_folder"))
        assertTrue(app.settle(2_000) { !app.shows("Фильмы") })
        assertEquals(listOf("Вторая"), Prefs(app.activity).favFolders().map { it.name })

        // No more than 30 folders.
        repeat(29) { assertEquals(null, vm.createFavFolder("П$it")) }
        assertEquals(t("folder_limit"), vm.createFavFolder("Ещё"))

        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get().vm
        assertTrue(restarted.isFav(restarted.channels.first { it.name == "Новости 24" }.url))
    }
}
