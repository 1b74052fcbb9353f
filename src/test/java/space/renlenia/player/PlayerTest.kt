package space.renlenia.player

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.renlenia.player.data.DecoderPolicy
import space.renlenia.player.data.SharedExoHolder
import space.renlenia.player.ui.I18n

/** The player from MainActivity: the channel's stream from the server, zap, close, frame. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    private fun t(key: String) = I18n.t("ru", key)

    @Test
    fun aChannelPlaysFromTheServerZapsAndCloses() = AppDriver().use { app ->
        app.signIn()
        val vm = app.activity.vm
        val (first, second) = vm.channels
        vm.playChannel(first)
        // No decoder here, so nothing renders, but the player loads the stream and plays it.
        assertTrue(app.settle(15_000) { app.streamed(first.tvgId) && SharedExoHolder.peek()?.isPlaying == true })
        // Sent to the background and back, the channel plays on.
        app.controller.pause().stop()
        assertTrue(app.settle { SharedExoHolder.peek()?.playWhenReady == false })
        app.controller.restart().resume()
        assertTrue(app.settle(5_000) { SharedExoHolder.peek()?.playWhenReady == true })

        // The menu puts the channel into a folder; the same row, ticked, takes it out again.
        assertEquals(null, vm.createFavFolder("Моя"))
        val folder = vm.prefs.favFolders().single().id
        app.key(KeyEvent.KEYCODE_MENU)
        app.tap(t("add_to_folder"))
        app.tap("Моя")
        assertTrue(vm.isInFavFolder(first.url, folder))
        app.key(KeyEvent.KEYCODE_MENU)
        app.tap(t("add_to_folder"))
        app.tap("✓ Моя")
        assertFalse(vm.isInFavFolder(first.url, folder))

        // OK shows the banner with its first button (pause) focused. Once the banner has hidden
        // itself, OK shows it again and playback goes on.
        vm.prefs.setOsdHideSec(1)
        app.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(app.shows(t("info")))
        assertTrue(app.settle(5_000) { !app.shows(t("info")) })
        app.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(app.shows(t("info")) && SharedExoHolder.peek()?.playWhenReady == true)
        vm.prefs.setOsdHideSec(5)

        // A new decoder choice takes a new player at the zap, and the old one is released.
        val old = SharedExoHolder.peek()!!
        vm.prefs.setDecoderMode(DecoderPolicy.SW)
        app.key(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals(second, vm.playing)
        assertTrue(app.settle(5_000) { old.isReleased })
        assertTrue(app.settle(15_000) { app.streamed(second.tvgId) })

        // The info card: the stream's quality, and the programme on air from its start.
        assertTrue(app.settle(15_000) { vm.epg != null })
        app.tap(t("info"))
        assertTrue(app.settle(5_000) { app.shows(t("quality")) })
        app.tap(t("watch_from_start"))
        assertTrue(app.settle(15_000) { app.server.requests().any { it.contains("/${second.tvgId}/") && it.contains(".m3u8?start=") } })

        app.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(app.settle { vm.playingIndex < 0 })
    }

}
