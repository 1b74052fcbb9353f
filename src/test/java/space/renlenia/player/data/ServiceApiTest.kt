/*
 * Runs the app's playlist, EPG and update API clients against a StubServer started once for the
 * class from the stubs data directory. The server's base URL goes into the ApiHost system property
 * before the tests, and the earlier value is restored after them. Each client call runs on the IO
 * dispatcher through await, which keeps the main looper turning until the result arrives.
 */
package space.renlenia.player.data

import java.nio.file.Paths
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import space.renlenia.stubserver.StubServer

/** The app's own API clients against the service's stand-in server, pointed at by renlenia.api. */
@RunWith(RobolectricTestRunner::class)
class ServiceApiTest {

    companion object {
        private lateinit var server: StubServer
        private var oldApi: String? = null

        @BeforeClass @JvmStatic
        fun startServer() {
            // Port 0 lets the server take a free port; baseUrl reports the port it got.
            server = StubServer.start(0, Paths.get("../stubs/server/data"))
            // Keeps any earlier value so stopServer can put it back.
            oldApi = System.getProperty(ApiHost.PROPERTY)
            System.setProperty(ApiHost.PROPERTY, server.baseUrl())
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            // Restores the earlier host, or removes the property if there was none, before the
            // server stops.
            oldApi?.let { System.setProperty(ApiHost.PROPERTY, it) } ?: System.clearProperty(ApiHost.PROPERTY)
            server.stop()
        }
    }

    /** Runs a client call off the main thread while the main looper serves its progress posts. */
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private fun <T> await(call: suspend () -> T): T {
        // If the call throws, getCompleted rethrows that exception to the test.
        val job = GlobalScope.async(Dispatchers.IO) { call() }
        while (!job.isCompleted) {
            // Idles the paused main looper so posts the client makes to the main thread run while
            // the test waits.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return job.getCompleted()
    }

    @Test
    fun playlistOfAGoodCode() {
        val res = await { PlaylistApi.load("654321") }
        assertTrue(res.ok)
        // The names and their order come from the server's playlist for code 654321.
        assertEquals(listOf("Новости 24", "Кино Хит", "Мульт"), res.channels.map { it.name })
        // Every stream URL points under this server's /live/ path.
        assertTrue(res.channels.all { it.url.startsWith(server.baseUrl() + "/live/") })
    }

    @Test
    fun wrongCodeAsksForAToken() {
        // A rejected code gives no channels and sets needToken.
        val res = await { PlaylistApi.load("000000") }
        assertFalse(res.ok)
        assertTrue(res.needToken)
        assertTrue(res.channels.isEmpty())
    }

    @Test
    fun epgNowAndDay() {
        val now = System.currentTimeMillis()
        val index = await { EpgApi.loadNow(false) }.index
        val (cur, _) = index.nowNext(Channel(name = "Новости 24", tvgId = "news.one"), now)
        // The current programme must contain now: start <= now < stop.
        assertTrue(cur != null && cur.startMs <= now && now < cur.stopMs)

        val day = await { EpgApi.loadDay("news.one", 1) }
        assertTrue(day.isNotEmpty())
        // Programmes in the day list do not overlap: each one starts no earlier than the previous
        // one stops.
        assertTrue(day.zipWithNext().all { (a, b) -> a.stopMs <= b.startMs })
    }

    @Test
    fun updateCheckReadsTheServersVersion() {
        val info = await { UpdateApi.check() }
        assertTrue(info.ok)
        // The server's own data reports 3.1.69.
        assertEquals("3.1.69", info.versionName)
    }
}
