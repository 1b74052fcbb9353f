package space.renlenia.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import space.renlenia.player.ui.I18n

/** Browsing the account's playlist from MainActivity: folders, a group, sorting; back twice leaves. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class BrowseTest {

    private fun t(key: String) = I18n.t("ru", key)

    private val names = listOf("Новости 24", "World News", "Кино Хит", "Классика", "Мульт", "Знайка")

    private fun signedIn() = AppDriver().apply {
        signIn()
        assertTrue(settle(10_000) { shows("Знайка") })
    }

    @Test
    fun foldersGroupAndSort() = signedIn().use { app ->
        for (folder in listOf(t("all_channels"), "Избранное", "Недавно просмотренное", "Новости", "Кино", "Детские")) {
            assertTrue(folder, app.shows(folder))
        }
        app.tap("Кино")
        assertTrue(app.settle(5_000) { app.shows("Классика") && !app.shows("Новости 24") })
        assertTrue(app.shows("Кино Хит") && !app.shows("Знайка") && !app.shows("Мульт"))

        app.tap(t("all_channels"))
        assertTrue(app.settle(5_000) { app.shows("Знайка") })
        assertTrue(app.top("Новости 24") < app.top("Знайка"))
        app.tap(t("playlist_sort"))
        app.tap(t("sort_az"))
        assertTrue(app.settle(2_000) { app.top("Знайка") < app.top("Новости 24") })
        assertTrue(app.top("World News") < app.top("Знайка"))

        app.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(t("press_back_exit"), ShadowToast.getTextOfLatestToast())
        assertFalse(app.activity.isFinishing)
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(app.activity.isFinishing)
    }

}
