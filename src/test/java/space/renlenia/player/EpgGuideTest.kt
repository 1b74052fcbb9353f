package space.renlenia.player

import android.view.KeyEvent
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.renlenia.player.data.Programme
import space.renlenia.player.ui.I18n

/** The guide pane of one channel, through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class EpgGuideTest {

    private fun t(key: String) = I18n.t("ru", key)

    /** The server's data with World News left out of the programme. */
    private fun serverWithoutWorldNewsEpg(): Path {
        val dir = Files.createTempDirectory("stub-data")
        File(AppDriver.serverData()).copyRecursively(dir.toFile())
        val epg = dir.resolve("epg.xml").toFile()
        epg.writeText(epg.readLines().filterNot { "news.world" in it }.joinToString("\n"))
        return dir
    }

    @Test
    fun guideListsTheDayInOrderPlaysWhatIsPickedAndSaysWhenThereIsNoProgramme() = AppDriver(serverWithoutWorldNewsEpg()).use { app ->
        val vm = app.activity.vm
        app.signIn()
        assertTrue(app.settle(15_000) { vm.epgDownloadedAt > 0L })

        val news = vm.channels.first { it.tvgId == "news.one" }
        vm.openGuide(news)
        assertTrue(app.settle(10_000) { !vm.guideDayLoading && vm.guideDay.isNotEmpty() })
        app.settle { false }
        val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault())
        val day = vm.guideDay.map { hhmm.format(Date(vm.epgShowMs(it.startMs))) + "–" + hhmm.format(Date(vm.epgShowMs(it.stopMs))) + " " + it.title }
        val rows = app.texts().filter { Regex("^\\d\\d:\\d\\d–").containsMatchIn(it) }
        // The rows on screen are programmes of the day one after another, starting with the one on air.
        val onAir = vm.guideDay.indexOfFirst { vm.epgLookMs() < it.stopMs }
        assertTrue("$rows", rows.size >= 3 && rows.first().startsWith(day[onAir]))
        assertTrue("$rows", day.windowed(rows.size).any { w -> w.zip(rows).all { (d, r) -> r.startsWith(d) } })

        // The programme on air plays live; in the player's programme list a past one plays from its start.
        app.tap(rows.first())
        assertTrue(vm.guideChannel == null && vm.playing == news && vm.archiveTs == null)
        app.key(KeyEvent.KEYCODE_GUIDE)
        assertTrue(app.texts().any { it.startsWith(hhmm.format(Date(vm.epgShowMs(vm.guideDay[onAir].startMs)))) })
        app.key(KeyEvent.KEYCODE_DPAD_UP)
        app.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(vm.guideDay[onAir - 1].startMs / 1000L, vm.archiveTs)

        vm.openGuide(vm.channels.first { it.tvgId == "news.world" })
        assertTrue(app.settle(10_000) { !vm.guideDayLoading && t("no_programme") in app.texts() })
        assertEquals(emptyList<Programme>(), vm.guideDay)
    }
}
