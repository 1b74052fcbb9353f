/*
 * Asks FastLiveRecovery three times, 5 s apart, about the same playlist 503 for one channel id. It
 * checks the ladder: two playlist refreshes, then an edge switch when edge rotation is allowed, or
 * a full reload when it is not.
 */
package space.renlenia.player.data

import org.junit.Assert.assertEquals
import org.junit.Test
import space.renlenia.player.data.FastLiveRecovery.Action

/** The live recovery ladder that the player asks on each playback error of a channel. */
class FastLiveRecoveryTest {

    /**
     * The calls for i = 1..3 send nowMs 5000, 10000 and 15000; each pid keeps its own ladder.
     */
    private fun ladder(pid: String, canRotateEdge: Boolean): List<Action> = (1..3).map { i ->
        FastLiveRecovery.decide(
            FastLiveRecovery.Input(pid, true, 503, reason = "playlist_transient_manifest_503", nowMs = i * 5_000L, canRotateEdge = canRotateEdge),
        ).action
    }

    @Test
    fun aStreamServerAnswering503IsLeftForTheNextOnlyWithAutomaticChoice() {
        // Clears the state kept between calls, so earlier tests cannot shift the ladder.
        FastLiveRecovery.resetAll()
        assertEquals(listOf(Action.PLAYLIST_REFRESH, Action.PLAYLIST_REFRESH, Action.EDGE_SWITCH), ladder("101", true))
        assertEquals(listOf(Action.PLAYLIST_REFRESH, Action.PLAYLIST_REFRESH, Action.FULL_RELOAD), ladder("102", false))
    }
}
