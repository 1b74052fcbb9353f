/*
 * Signs in, waits until "Знайка" shows so the list has loaded, then types into search and checks
 * the visible texts; names holds the playlist's channels, used to check that nothing matches.
 */
package space.renlenia.player

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.renlenia.player.ui.I18n

/** Browsing the account's playlist from MainActivity: folders, a group, sorting and search. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class SearchTest {

    private fun t(key: String) = I18n.t("ru", key)

    private val names = listOf("Новости 24", "World News", "Кино Хит", "Классика", "Мульт", "Знайка")

    private fun signedIn() = AppDriver().apply {
        signIn()
        assertTrue(settle(10_000) { shows("Знайка") })
    }

    @Test
    fun searchFindsAChannelByPartOfItsName() = signedIn().use { app ->
        app.tap(t("search"))
        // Lower-case "хит" finds "Кино Хит", so the search matches part of a name whatever its
        // case.
        app.type("хит")
        assertTrue(app.settle(2_000) { app.shows("Кино Хит") })
        assertFalse(app.shows("Знайка"))
        // "спорт" is in none of the names, so after this typing every one of them must leave the
        // screen.
        app.type("спорт")
        assertTrue(app.settle(2_000) { names.none(app::shows) })
    }

}
