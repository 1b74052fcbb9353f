package space.renlenia.player

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.renlenia.player.data.SharedExoHolder
import space.renlenia.player.ui.I18n

/** The live recovery's switch to the next stream server (FastLiveRecoveryTest: when the ladder asks for it). */
@RunWith(RobolectricTestRunner::class)
class PlayerEdgeTest {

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
    fun aStalledStreamMovesToTheNextServer() = signedIn().use { app ->
        val vm = app.activity.vm
        val ch = vm.channels.first()
        vm.playChannel(ch)
        vm.rotateStreamEdgeForStallRecovery()
        assertTrue(app.settle(10_000) { vm.streamEdge == "de" && !vm.edgeBusy })
        assertTrue(app.settle(15_000) { app.server.requests().any { it.startsWith("GET /live/123456/de/channel/${ch.tvgId}/") } })
    }

}
