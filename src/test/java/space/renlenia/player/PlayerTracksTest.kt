package space.renlenia.player

import androidx.media3.common.C
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.renlenia.player.data.ExoTrackApi
import space.renlenia.player.data.SharedExoHolder
import space.renlenia.player.ui.I18n

/** The track picker from the info banner: the stream's caption track picked there is the player's. */
@RunWith(RobolectricTestRunner::class)
class PlayerTracksTest {

    private fun t(key: String) = I18n.t("ru", key)

    @Test
    fun aSubtitleTrackPickedInThePickerIsSelected() = AppDriver().use { app ->
        val vm = app.activity.vm
        app.signIn()
        vm.playChannel(vm.channels.first())
        assertTrue(app.settle(15_000) { SharedExoHolder.peek()?.isPlaying == true })
        val player = SharedExoHolder.peek()!!
        // Stock HLS exposes the TS's first audio PID only, but also its CEA-608 captions.
        val caption = ExoTrackApi.subtitleTracks(player).single()
        assertTrue(ExoTrackApi.isSubtitlesDisabled(player) || !caption.selected)

        app.tap(t("subs"))
        app.tap(caption.name)
        assertTrue(app.settle(5_000) {
            player.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected } &&
                !ExoTrackApi.isSubtitlesDisabled(player)
        })
    }
}
