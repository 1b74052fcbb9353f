/*
 * Checks that dismissing an offered update with "later" records its version code. It also checks
 * that a later silent check does not offer that version again.
 */
package space.renlenia.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.renlenia.player.ui.I18n

/** The in-app update against the service's stand-in server, which offers version 400. */
@RunWith(RobolectricTestRunner::class)
class UpdateDismissTest {

    private fun t(key: String) = I18n.t("ru", key)

    @Test
    fun aDismissedVersionIsNotOfferedAgain() = AppDriver(AppDriver.serverWithUpdate(null)).use { app ->
        app.signIn("654321")
        assertTrue(app.settle(10_000) { app.shows(t("update_found") + " 3.1.70") })
        app.tap(t("update_later"))
        assertFalse(app.shows(t("update_found")))
        val vm = app.activity.vm
        // A silent re-check must not bring the offer back for the dismissed code.
        vm.probeUpdate(silent = true)
        // The condition is always false, so this only gives the check two seconds to run.
        app.settle(2_000) { false }
        assertFalse(app.shows(t("update_found")))
        // The stored dismissed code is the offered 400.
        assertEquals(400, vm.prefs.dismissedUpdateCode)
    }

}
