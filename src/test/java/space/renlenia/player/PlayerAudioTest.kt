package space.renlenia.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.media3.common.C
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.renlenia.player.data.DualAudioMemory
import space.renlenia.player.data.ExoTrackApi
import space.renlenia.player.data.SharedExoHolder
import space.renlenia.player.ui.I18n

/** A channel whose TS carries two audio languages: after a probe it plays on the multi-audio path. */
@RunWith(RobolectricTestRunner::class)
class PlayerAudioTest {

    private fun t(key: String) = I18n.t("ru", key)

    @Test
    fun theSecondAudioTrackOfATwoLanguageChannelIsPicked() = AppDriver().use { app ->
        val vm = app.activity.vm
        app.signIn()
        val (ch, other) = vm.channels
        vm.playChannel(ch)
        // The tune's first segment shows two audio PIDs: the channel's next tune takes the multi-audio path.
        assertTrue(app.settle(15_000) { SharedExoHolder.peek()?.isPlaying == true && DualAudioMemory.isKnown(ch.name) })
        vm.playChannel(other)
        assertTrue(app.settle(15_000) { vm.playing == other && SharedExoHolder.peek()?.isPlaying == true })
        vm.playChannel(ch)
        assertTrue(app.settle(15_000) { vm.playing == ch && SharedExoHolder.peek()?.let { ExoTrackApi.audioTracks(it).size } == 2 })
        val player = SharedExoHolder.peek()!!
        val english = ExoTrackApi.audioTracks(player)[1]
        assertEquals("en", english.language)

        app.tap(t("audio_track"))
        assertTrue(app.settle(5_000) { app.shows(english.name) })
        app.nodes().first { SemanticsActions.OnClick in it.config && english.name in it.config.toString() }
            .config[SemanticsActions.OnClick].action?.invoke()
        // The pick is the player's at once; with no AAC decoder here the player then can't play it.
        val picked = player.trackSelectionParameters.overrides.keys.single { it.type == C.TRACK_TYPE_AUDIO }
        assertEquals("en", picked.getFormat(0).language)
    }
}
