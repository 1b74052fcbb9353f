package space.renlenia.player

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.renlenia.player.data.SharedExoHolder
import space.renlenia.player.ui.I18n

/** The player from MainActivity: the channel's stream from the server, zap, close, frame. */
@RunWith(RobolectricTestRunner::class)
class PlayerAspectTest {

    private fun t(key: String) = I18n.t("ru", key)

    private fun signedIn() = AppDriver().also { app ->
        app.activity.vm.prefs.wizardRefreshSet = true
        app.type("123456")
        app.tap(t("continue"))
        assertTrue(app.settle(10_000) { app.activity.vm.channels.isNotEmpty() })
    }

    private fun AppDriver.key(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        settle { false }
    }

    /** The server saw the manifest and a segment of the channel [tvgId]. */
    private fun AppDriver.streamed(tvgId: String): Boolean {
        val gets = server.requests().filter { it.startsWith("GET /live/") && it.contains("/$tvgId/") }
        return gets.any { it.contains(".m3u8 200") } && gets.any { it.contains(".ts 200") }
    }

    @Test
    fun theAspectMenuCyclesFitCropFill() = signedIn().use { app ->
        val vm = app.activity.vm
        vm.playChannel(vm.channels.first())
        app.settle { false }
        app.key(KeyEvent.KEYCODE_MENU)
        for (next in listOf("aspect_zoom", "aspect_fill", "aspect_fit")) {
            app.tap("${t("aspect")}:")
            app.key(KeyEvent.KEYCODE_MENU)
            assertTrue(app.shows("${t("aspect")}: ${t(next)}"))
        }
        assertEquals(0, vm.aspect)
    }

}
