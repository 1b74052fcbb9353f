package space.renlenia.player

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import kotlin.math.abs
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.renlenia.player.data.SharedExoHolder
import space.renlenia.player.ui.I18n

/**
 * Catch-up from the player: replay an hour back from the menu, a past programme from the programme
 * rows and its fast-forward, then the scrubber's end of the programme on air is live again.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerArchiveTest {

    private fun t(key: String) = I18n.t("ru", key)

    @Test
    fun replayAnHourBackFastForwardAPastProgrammeThenScrubToLive() = AppDriver().use { app ->
        val vm = app.activity.vm
        app.signIn()
        val ch = vm.channels.first { it.tvgId == "news.one" }
        vm.playChannel(ch)
        assertTrue(app.settle(15_000) { SharedExoHolder.peek()?.isPlaying == true && vm.epg?.nowNext(ch, vm.epgLookMs())?.first != null })

        app.key(KeyEvent.KEYCODE_MENU)
        val from = System.currentTimeMillis() / 1000 - 3600
        app.tap("${t("archive")} −${t("sleep_hour").format(1)}")
        // The channel's template is utc=${utc}&lutc=${lutc}: the server plays its archive from that second.
        val archive = Regex("GET /live/123456/ru/channel/news.one/\\d+\\.m3u8\\?utc=(\\d+)&lutc=\\d+ 200")
        assertTrue(app.settle(15_000) {
            app.server.requests().any { r -> archive.matchEntire(r)?.let { abs(it.groupValues[1].toLong() - from) < 60 } == true }
        })

        // The programme before the one on air, from the programme rows; OK shows the banner with its
        // scrubber, Right moves the seek step (30 s) on within that programme, which the banner names.
        app.key(KeyEvent.KEYCODE_GUIDE)
        app.key(KeyEvent.KEYCODE_DPAD_UP)
        app.key(KeyEvent.KEYCODE_DPAD_CENTER)
        val past = vm.guideDay.first { it.startMs / 1000L == vm.archiveTs }
        assertTrue(app.settle(15_000) { SharedExoHolder.peek()?.isPlaying == true })
        app.key(KeyEvent.KEYCODE_DPAD_CENTER)
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(app.shows(past.title))
        val played = { vm.archiveTs!! * 1000L + SharedExoHolder.peek()!!.currentPosition - past.startMs }
        assertTrue(app.settle(15_000) { played() in 30_000L..60_000L })

        // The programme on air from its start (once the banner has hidden itself); the scrubber's end
        // is now, so playback goes live again.
        assertTrue(app.settle(10_000) { app.nodes().none { SemanticsActions.SetProgress in it.config } })
        app.key(KeyEvent.KEYCODE_GUIDE)
        app.key(KeyEvent.KEYCODE_DPAD_CENTER)
        app.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(app.settle(15_000) { vm.archiveTs != null && vm.archiveTs!! > past.startMs / 1000L && SharedExoHolder.peek()?.isPlaying == true })
        val seen = app.server.requests().size
        app.key(KeyEvent.KEYCODE_DPAD_CENTER)
        val bar = app.nodes().first { SemanticsActions.SetProgress in it.config }
        bar.config[SemanticsActions.SetProgress].action?.invoke(1f)
        assertTrue(app.settle(15_000) {
            vm.archiveTs == null && app.server.requests().drop(seen).any { it.matches(Regex("GET /live/123456/ru/channel/news.one/\\d+\\.m3u8 200")) }
        })
    }
}
