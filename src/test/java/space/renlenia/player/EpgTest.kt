package space.renlenia.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The EPG from the service's stand-in server, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class EpgTest {

    @Test
    fun nowAndGuideComeFromTheServersXmltv() = AppDriver().use { app ->
        app.signIn()
        val vm = app.activity.vm
        val news = vm.channels.first { it.tvgId == "news.one" }
        assertTrue(app.settle(15_000) { vm.epgDownloadedAt > 0L && vm.epgPlaceholder(news) != vm.tr("no_programme") })

        vm.openGuide(news)
        assertTrue(app.settle(10_000) { !vm.guideDayLoading && vm.guideDay.isNotEmpty() })
        assertEquals(vm.guideDay.sortedBy { it.startMs }, vm.guideDay)

        // The next start, with the playlist fresh and the EPG due by its own interval, reloads the EPG.
        vm.prefs.setEpgRefreshMode("6h")
        vm.prefs.lastEpgSync = 0L
        val xmltv = { app.server.requests().count { it.startsWith("GET /epg/") } }
        val before = xmltv()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(app.settle(10_000) { xmltv() > before })
    }
}
