/*
 * Opens the first channel, then taps the player menu's aspect row three times, reopening the menu
 * each time to read its label; the three taps bring the mode back round to index 0.
 */
package space.renlenia.player

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.renlenia.player.ui.I18n

/** The player from MainActivity: the channel's stream from the server, zap, close, frame. */
@RunWith(RobolectricTestRunner::class)
class PlayerAspectTest {

    private fun t(key: String) = I18n.t("ru", key)

    @Test
    fun theAspectMenuCyclesFitCropFill() = AppDriver().use { app ->
        app.signIn()
        val vm = app.activity.vm
        vm.playChannel(vm.channels.first())
        // The condition is never true, so this waits out settle's full default time, giving the
        // player time before the menu key.
        app.settle { false }
        app.key(KeyEvent.KEYCODE_MENU)
        for (next in listOf("aspect_zoom", "aspect_fill", "aspect_fit")) {
            // The row is matched by its "aspect:" prefix, because the label after it changes with
            // each tap.
            app.tap("${t("aspect")}:")
            app.key(KeyEvent.KEYCODE_MENU)
            assertTrue(app.shows("${t("aspect")}: ${t(next)}"))
        }
        assertEquals(0, vm.aspect)
    }

}
