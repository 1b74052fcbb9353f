/*
 * Works parental control through the UI alone: a PIN set in the settings, one group locked from
 * the playlist sorting screen, then that group's channel tried with a wrong PIN and a right one.
 * The pin helper types a code and taps a confirm button: done by default, parental_watch at the
 * playback prompt.
 */
package space.renlenia.player

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.renlenia.player.ui.I18n

/** Parental control from MainActivity: a PIN set in the settings, a group locked, its channel plays only with the PIN. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class ParentalTest {

    private fun t(key: String) = I18n.t("ru", key)

    private fun AppDriver.pin(pin: String, confirm: String = t("done")) {
        type(pin)
        tap(confirm)
    }

    @Test
    fun aLockedGroupsChannelAsksForThePin() = AppDriver().use { app ->
        val vm = app.activity.vm
        app.signIn()
        assertTrue(app.settle(10_000) { app.shows("Кино Хит") })

        app.tap(t("settings"))
        app.tap(t("parental_on"))
        // The first entry only brings up parental_repeat; vm.parentalOn turns true after the same
        // PIN is typed a second time.
        app.pin("1234")
        assertTrue(app.shows(t("parental_repeat")))
        app.pin("1234")
        assertTrue(vm.parentalOn)
        app.tap(t("back"))

        app.tap(t("playlist_sort"))
        app.tap(t("blocking"))
        // Locking the group asks for the PIN set above before blocking_done applies it; "Новости"
        // is left unlocked as a control.
        app.tap("Кино")
        app.pin("1234")
        app.tap(t("blocking_done"))
        assertTrue(vm.isGroupBlocked("Кино") && !vm.isGroupBlocked("Новости"))

        app.tap("Кино Хит")
        assertTrue(app.shows(t("parental_enter")))
        // "0000" differs from the PIN set above, so the prompt stays with its error and nothing
        // plays.
        app.pin("0000", t("parental_watch"))
        assertTrue(app.shows(t("parental_bad_pin")))
        assertTrue(vm.playing == null && vm.playbackLocked)
        app.pin("1234", t("parental_watch"))
        assertTrue(app.settle(5_000) { vm.playing?.name == "Кино Хит" })
        assertFalse(app.shows(t("parental_bad_pin")))
    }

}
