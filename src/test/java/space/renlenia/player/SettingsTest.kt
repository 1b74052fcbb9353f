/*
 * Works the settings screen through taps and checks the results by screen text, row positions and
 * a drawn pixel. The theme toggle changes the backdrop colour, the channel layout switch puts two
 * channels on the same row, the language switch turns the labels into English, and other_code
 * empties the token. openSettings waits for the interface section to show before any further tap.
 */
package space.renlenia.player

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import space.renlenia.player.ui.I18n

/** Settings from the header: theme, channel layout, language, then "other code" back to sign-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {

    private fun t(key: String) = I18n.t("ru", key)

    private fun AppDriver.openSettings() {
        tap(t("settings"))
        assertTrue(settle(2_000) { shows(t("sec_interface")) })
    }

    /** The colour the screen is drawn with near its bottom-left corner. */
    private fun AppDriver.backdrop(): Int {
        // The whole decor view is drawn into an ARGB bitmap and sampled 4 px in from the left and
        // bottom; the class's NATIVE graphics mode is what makes this draw real pixels.
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(4, view.height - 4)
    }

    @Test
    fun themeLayoutLanguageAndOtherCode() = AppDriver().use { app ->
        app.signIn()
        assertTrue(app.settle(10_000) { app.shows("Знайка") })
        // In the starting layout the two channels sit on different rows, so their tops differ;
        // after the switch to grid they share a top.
        assertNotEquals(app.top("Новости 24"), app.top("World News"))

        app.openSettings()
        val dark = app.backdrop()
        app.tap(t("theme"))
        assertTrue(app.settle(2_000) { app.shows(t("theme_light")) })
        assertNotEquals(dark, app.backdrop())

        // Two taps on the channels row are needed before view_grid shows.
        app.tap(t("channels"))
        app.tap(t("channels"))
        assertTrue(app.texts().toString(), app.settle(2_000) { app.shows(t("view_grid")) })
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(app.settle(5_000) { app.shows("Знайка") })
        assertEquals(app.top("Новости 24"), app.top("World News"))

        app.openSettings()
        app.tap(t("language"))
        // After the language tap the interface section header shows in English only, so every
        // later label is looked up with "en".
        assertTrue(app.settle(2_000) { app.shows(I18n.t("en", "sec_interface")) && !app.shows(t("sec_interface")) })
        app.tap(I18n.t("en", "other_code"))
        assertTrue(app.settle(5_000) { app.shows(I18n.t("en", "continue")) })
        // other_code leaves an empty token, the same state as before sign-in.
        assertEquals("", app.activity.vm.prefs.token)
    }
}
