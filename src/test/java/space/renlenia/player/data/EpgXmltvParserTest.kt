/*
 * Parses an XMLTV document built around the current hour. It checks the parser's counts, the
 * now/next index, the icon URL and the per-channel day files written to a temp directory. All
 * programme times derive from now, so the window filtering and now/next choice hold whenever the
 * test runs. The second test stores only wanted channels and checks that a fresh index finds a
 * channel an empty one lacked.
 */
package space.renlenia.player.data

import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpgXmltvParserTest {

    private val hour = 3_600_000L
    /**
     * Ten minutes past the current whole hour: at 14:37, now is 14:10:00.
     */
    private val now = (System.currentTimeMillis() / hour) * hour + 10 * 60_000L

    /**
     * Formats as yyyyMMddHHmmss in UTC, followed by " +0000".
     */
    private fun xmltvTime(ms: Long): String =
        SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms)) + " +0000"

    private fun programme(ch: String, start: Long, stop: Long, title: String) =
        """<programme start="${xmltvTime(start)}" stop="${xmltvTime(stop)}" channel="$ch"><title>$title</title><desc>about $title</desc></programme>"""

    /**
     * Six programmes: Morning, Noon and Evening on news.one, then Cartoons, one from 30 days ago
     * and an untitled one on kids.two. The parser should keep four.
     */
    private val xml = """<?xml version="1.0" encoding="UTF-8"?>
        <tv>
          <channel id="news.one"><display-name>News One</display-name><icon src="http://logos.example/news.png"/></channel>
          <channel id="kids.two"><display-name>Kids Two</display-name></channel>
          ${programme("news.one", now - hour, now - 60_000L, "Morning")}
          ${programme("news.one", now - 60_000L, now + hour, "Noon")}
          ${programme("news.one", now + hour, now + 2 * hour, "Evening")}
          ${programme("kids.two", now - hour, now + hour, "Cartoons")}
          ${programme("kids.two", now - 30 * 24 * hour, now - 29 * 24 * hour, "Too old")}
          <programme start="${xmltvTime(now)}" stop="${xmltvTime(now + hour)}" channel="kids.two"><title></title></programme>
        </tv>"""

    /**
     * The parser gets the same now as the fixtures, so its window and now/next match them; wanted
     * defaults to null, which stores every channel.
     */
    private fun parse(dir: File, wanted: (EpgIndex) -> Set<String>? = { null }) =
        EpgXmltvParser(dir, now, true, wanted).parse(xml.byteInputStream())

    @Test
    fun readsChannelsProgrammesAndNowNext() {
        val dir = Files.createTempDirectory("xmltv").toFile()
        val result = parse(dir)

        // Both channel elements are counted.
        assertEquals(2, result.xmlChannels)
        // Out of the window and untitled programmes are dropped.
        assertEquals(4, result.programmes)
        assertEquals(2, result.storedChannels)

        val news = Channel(name = "News One", tvgId = "news.one")
        // At now, Noon runs from now−1min to now+1h and Evening starts next; Morning ended a
        // minute earlier.
        val (cur, next) = result.index.nowNext(news, now)
        assertEquals("Noon", cur?.title)
        assertEquals("Evening", next?.title)
        // The icon's http URL comes back as https.
        assertEquals("https://logos.example/news.png", result.index.iconFor(news))

        // The news.one day file, read over now−2h to now+3h, holds all three of its programmes in
        // start order.
        val day = EpgXmltvStore.readDayIn(dir, "news.one", now - 2 * hour, now + 3 * hour)!!
        assertEquals(listOf("Morning", "Noon", "Evening"), day.map { it.title })
    }

    @Test
    fun keepsOnlyWantedChannels() {
        val dir = Files.createTempDirectory("xmltv").toFile()
        val result = parse(dir) { setOf("kids.two") }

        // Only Cartoons is kept: news.one is not wanted, and kids.two's old and untitled entries
        // are dropped.
        assertEquals(1, result.programmes)
        // No day file is written for an unwanted channel, so reading it gives null.
        assertNull(EpgXmltvStore.readDayIn(dir, "news.one", now - 2 * hour, now + 3 * hour))

        // A channel an earlier index lacked is found in the next one.
        val news = Channel(name = "News 1", tvgId = "news.one")
        assertNull(EpgIndex.empty().nowNext(news, now).first)
        // A fresh parse finds Noon through tvgId, even though the name "News 1" matches no
        // display-name.
        assertEquals("Noon", parse(Files.createTempDirectory("xmltv").toFile()).index.nowNext(news, now).first?.title)
    }
}
