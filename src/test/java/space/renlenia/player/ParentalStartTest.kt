/*
 * Writes a signed-in state with a PIN and "ask on start" into Prefs before AppDriver starts the
 * activity, then works the PIN prompt that is up once the channels have loaded.
 */
package space.renlenia.player

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import space.renlenia.player.data.Prefs
import space.renlenia.player.ui.I18n

/** With "ask for the password on start" the app opens behind the PIN, which cancelling does not close. */
@RunWith(RobolectricTestRunner::class)
class ParentalStartTest {

    private fun t(key: String) = I18n.t("ru", key)

    @Test
    fun theAppAsksForThePinWhenItStarts() {
        // Prefs are written before AppDriver is built, so MainActivity reads them at its first
        // start; only the hash of "1234" is stored, and the test types the plain "1234" later.
        Prefs(RuntimeEnvironment.getApplication()).apply {
            token = "123456"
            wizardRefreshSet = true
            parentalHash = pinHash("1234")
            parentalOn = true
            parentalAskStart = true
        }
        AppDriver().use { app ->
            assertTrue(app.settle(10_000) { app.activity.vm.channels.isNotEmpty() })
            assertTrue(app.shows(t("parental_enter")))
            app.tap(t("parental_cancel"))
            assertTrue(app.shows(t("parental_enter")))
            app.type("1234")
            // Only the matching PIN followed by done takes the prompt away.
            app.tap(t("done"))
            assertFalse(app.shows(t("parental_enter")))
        }
    }

}
