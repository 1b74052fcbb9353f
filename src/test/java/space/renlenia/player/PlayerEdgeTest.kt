package space.renlenia.player

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The live recovery's switch to the next stream server (FastLiveRecoveryTest: when the ladder asks for it). */
@RunWith(RobolectricTestRunner::class)
class PlayerEdgeTest {

    @Test
    fun aStalledStreamMovesToTheNextServer() = AppDriver().use { app ->
        app.signIn()
        val vm = app.activity.vm
        val ch = vm.channels.first()
        vm.playChannel(ch)
        vm.rotateStreamEdgeForStallRecovery()
        assertTrue(app.settle(10_000) { vm.streamEdge == "de" && !vm.edgeBusy })
        assertTrue(app.settle(15_000) { app.server.requests().any { it.startsWith("GET /live/123456/de/channel/${ch.tvgId}/") } })
    }

}
