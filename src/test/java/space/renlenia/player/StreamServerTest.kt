/*
 * Drives the app through AppDriver to check that picking a stream server in settings switches the
 * view model's edge and that playback then fetches from that edge. The test signs in, opens
 * settings, taps Амстердам, waits for the switch to finish, goes back and plays a channel.
 */
package space.renlenia.player

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.renlenia.player.ui.I18n

/** Settings → server: a chosen stream server is the one the player's stream comes from. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class StreamServerTest {

    /**
     * Resolves a string key in the "ru" locale, so taps and checks match the text the UI shows.
     */
    private fun t(key: String) = I18n.t("ru", key)

    @Test
    fun aChosenServerServesTheStream() = AppDriver().use { app ->
        val vm = app.activity.vm
        app.signIn()
        assertTrue(app.settle(10_000) { app.shows("Знайка") })

        app.tap(t("settings"))
        assertTrue(app.settle(5_000) { app.shows("Амстердам") })
        app.tap("Амстердам")
        // Waits for three things: the edge is "nl", no edge change is still running, and the
        // channel URLs contain "/nl/". Checking the edge alone would not prove that the channel
        // list was rebuilt.
        assertTrue(app.settle(10_000) { vm.streamEdge == "nl" && !vm.edgeBusy && vm.channels.first().url.contains("/nl/") })
        // A manual pick turns automatic edge choice off.
        assertFalse(vm.streamEdgeAuto)

        app.activity.onBackPressedDispatcher.onBackPressed()
        app.tap("Знайка")
        // The server's request log must hold a GET under /live/123456/nl/ for the kids.learn
        // channel.
        assertTrue(app.settle(15_000) { app.server.requests().any { it.startsWith("GET /live/123456/nl/channel/kids.learn/") } })
    }
}
