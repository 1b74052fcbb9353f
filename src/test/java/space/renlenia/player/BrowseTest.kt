package space.renlenia.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import space.renlenia.player.ui.I18n

/** Browsing the account's playlist from MainActivity: folders, a group, sorting; back twice leaves. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class BrowseTest {

    private fun t(key: String) = I18n.t("ru", key)

    private val names = listOf("Новости 24", "World News", "Кино Хит", "Классика", "Мульт", "Знайка")

    /**
     * "Знайка" appearing on screen is taken as the sign that the list has been drawn. apply
     * returns the driver so the caller can use it.
     */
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
        // "Новости 24" disappearing proves that the other groups' rows are gone and not just that
        // "Классика" was added.
        assertTrue(app.settle(5_000) { app.shows("Классика") && !app.shows("Новости 24") })
        assertTrue(app.shows("Кино Хит") && !app.shows("Знайка") && !app.shows("Мульт"))

        app.tap(t("all_channels"))
        assertTrue(app.settle(5_000) { app.shows("Знайка") })
        // Before sorting, "Новости 24" sits above "Знайка". After sort_az their order flips, while
        // "World News" stays above both.
        assertTrue(app.top("Новости 24") < app.top("Знайка"))
        app.tap(t("playlist_sort"))
        app.tap(t("sort_az"))
        assertTrue(app.settle(2_000) { app.top("Знайка") < app.top("Новости 24") })
        assertTrue(app.top("World News") < app.top("Знайка"))

        app.activity.onBackPressedDispatcher.onBackPressed()
        // The first back only shows the press_back_exit toast and leaves the activity running.
        assertEquals(t("press_back_exit"), ShadowToast.getTextOfLatestToast())
        assertFalse(app.activity.isFinishing)
        app.activity.onBackPressedDispatcher.onBackPressed()
        // A second back right after the first finishes the activity.
        assertTrue(app.activity.isFinishing)
    }

    /** The colour drawn at the middle of the logo in [name]'s row (after the 24dp channel number). */
    private fun AppDriver.logoColour(name: String): Int {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val row = node(name)!!.boundsInRoot
        // x is the row's left edge plus 53dp in pixels; at density 1.5 that is left + 79.5,
        // truncated by toInt. y is the row's vertical centre.
        return bitmap.getPixel((row.left + 53 * activity.resources.displayMetrics.density).toInt(), row.center.y.toInt())
    }

    /**
     * The reference colour is the pixel at (32, 32) of the logo file in the server's data folder,
     * read straight from disk.
     */
    private fun logo(tvgId: String) = BitmapFactory.decodeFile("${AppDriver.serverData()}/hls/$tvgId/logo.png").getPixel(32, 32)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun logoFollowsItsChannelWhenTheListChanges() = AppDriver().use { app ->
        // The guide sends logos to https, and the stand-in server serves them over http alone.
        app.activity.vm.setEpgEnabled(false)
        // The already loaded guide is dropped too, so no guide data can supply logo addresses.
        app.activity.vm.epg = null
        app.signIn()
        // settle redraws on every pass until both rows show their own logo colours, for up to 10
        // seconds.
        assertTrue(app.settle(10_000) { app.logoColour("Новости 24") == logo("news.one") && app.logoColour("World News") == logo("news.world") })
        // Sorted by name, each row shows another channel.
        app.tap(t("playlist_sort"))
        app.tap(t("sort_az"))
        assertTrue(app.settle(2_000) { app.top("World News") < app.top("Новости 24") })
        // After sorting, the two rows have swapped places, so each colour must still match its
        // channel by name and not by position.
        assertTrue(app.settle(5_000) { app.logoColour("World News") == logo("news.world") && app.logoColour("Новости 24") == logo("news.one") })
    }

}
