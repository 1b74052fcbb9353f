package space.renlenia.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
        activity.vm.prefs.wizardRefreshSet = true
        type("123456")
        tap(t("continue"))
        assertTrue(settle(10_000) { shows("Знайка") })
    }

    /** Top edge of the row showing the channel [name]. */
    private fun AppDriver.top(name: String) =
        nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == name } }.boundsInRoot.top

    private fun AppDriver.tapIcon(description: String) {
        nodes().first { SemanticsActions.OnClick in it.config && description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            .config[SemanticsActions.OnClick].action?.invoke()
        settle { false }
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
        app.tapIcon(t("playlist_sort"))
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
