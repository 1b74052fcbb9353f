/*
 * Copies the server data into a temporary folder so the XMLTV can be broken mid-test. The test
 * signs in, waits for the first guide load, and records the epg object, epgDownloadedAt and the
 * placeholder for news.one. It then truncates xmltv.xml, requests an update from the settings, and
 * expects an epg_download_failed error while all three recorded values stay unchanged.
 */
package space.renlenia.player

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.renlenia.player.ui.I18n

/** A broken XMLTV from the stand-in server, fetched from the settings. */
@RunWith(RobolectricTestRunner::class)
class EpgBrokenTest {

    private fun t(key: String) = I18n.t("ru", key)

    @Test
    fun brokenXmltvSetsTheErrorAndKeepsTheEpgItHad() {
        val data = Files.createTempDirectory("stub-data")
        File(AppDriver.serverData()).copyRecursively(data.toFile())
        AppDriver(data).use { app ->
            val vm = app.activity.vm
            app.signIn()
            val news = vm.channels.first { it.tvgId == "news.one" }
            // The test waits for the background job to end as well, so the later update does not
            // overlap the first load.
            assertTrue(app.settle(15_000) { vm.epgDownloadedAt > 0L && vm.epgJob?.isActive != true })
            val (epg, at, now) = Triple(vm.epg, vm.epgDownloadedAt, vm.epgPlaceholder(news))

            // The file is cut off inside an unclosed element, so parsing it fails.
            data.resolve("xmltv.xml").toFile().writeText("<tv><programme start=\"2024")
            app.tap(t("settings"))
            app.tap(t("epg_update"))
            assertTrue(app.settle(15_000) { vm.epgError != null && !vm.epgLoading })
            assertTrue(vm.epgError!!.startsWith(t("epg_download_failed")))
            // assertSame requires the very same instance, not an equal copy that was parsed again.
            assertSame(epg, vm.epg)
            assertEquals(at, vm.epgDownloadedAt)
            assertEquals(now, vm.epgPlaceholder(news))
        }
    }
}
