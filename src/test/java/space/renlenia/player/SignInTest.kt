package space.renlenia.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import space.renlenia.player.data.ApiHost
import space.renlenia.player.ui.I18n

/** Sign-in from MainActivity against the service's stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private fun t(key: String) = I18n.t("ru", key)

    @Test
    fun aWrongCodeReturnsToTheCodeStepThenAGoodCodeShowsTheAccountsChannels() = AppDriver().use { app ->
        assertTrue(app.shows(t("enter_code")))
        app.type("111111")
        app.tap(t("continue"))
        // First sign-in asks how often to refresh the playlist.
        app.tap(t("refresh_weekly"))
        app.tap(t("open_channels"))
        // The code is wrong: the code step comes back with its message.
        assertTrue(app.settle(10_000) { app.shows(t("bad_code")) && app.shows(t("enter_code")) })
        assertTrue(app.activity.vm.prefs.token.isEmpty())

        // The interval chosen before is kept.
        app.type("654321")
        app.tap(t("continue"))
        app.tap(t("open_channels"))
        assertTrue(app.settle(10_000) { app.shows("Мульт") })
        assertTrue(app.shows("Новости 24") && app.shows("Кино Хит"))
        assertEquals("654321", app.activity.vm.prefs.token)
        assertEquals("weekly", app.activity.vm.prefs.getRefreshMode())

        // The next start shows the cached playlist at once, even with the server out of reach.
        System.setProperty(ApiHost.PROPERTY, "http://127.0.0.1:9")
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("Новости 24", "Кино Хит", "Мульт"), again.vm.channels.map { it.name })
    }

    @Test
    fun playlistRefreshFollowsTheChosenInterval() {
        val hour = 3_600_000L
        assertTrue(RenleNiaViewModel.refreshDue("open", 0L, 1L))
        assertFalse(RenleNiaViewModel.refreshDue("6h", 0L, 5 * hour))
        assertTrue(RenleNiaViewModel.refreshDue("6h", 0L, 6 * hour))
        assertFalse(RenleNiaViewModel.refreshDue("daily", 0L, 23 * hour))
        assertTrue(RenleNiaViewModel.refreshDue("weekly", 0L, 7 * 24 * hour))
    }
}
