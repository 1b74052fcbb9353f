/*
 * Two other devices fetch the playlist with the same token before the app signs in, so signing in
 * puts the account over its device limit. The test opens settings, then devices, and taps
 * "SmartTV". It expects the device_kicked text and a cleared deviceOverLimit. It then asks the
 * server for the device list as the "Phone" device.
 */
package space.renlenia.player

import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.renlenia.player.ui.I18n

/** Settings → devices: over the account's limit, a device is disconnected on the server. */
@RunWith(RobolectricTestRunner::class)
class DevicesTest {

    private fun t(key: String) = I18n.t("ru", key)

    /** A POST to the server as another device at [ip]. */
    private fun AppDriver.post(path: String, ip: String, agent: String = "SmartTV"): String {
        // Each call sends its own X-Forwarded-For and User-Agent, and the token 123456 matches the
        // code signIn uses by default.
        val c = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("X-Forwarded-For", ip)
        c.setRequestProperty("User-Agent", agent)
        c.outputStream.use { it.write("""{"token":"123456"}""".toByteArray()) }
        return c.inputStream.use { it.readBytes().decodeToString() }
    }

    @Test
    fun kickingADeviceRemovesItOnTheServer() = AppDriver().use { app ->
        app.post("/api/player_playlist.php", "198.51.100.7")
        app.post("/api/player_playlist.php", "198.51.100.8", "Phone")
        val vm = app.activity.vm
        app.signIn()
        assertTrue(app.settle(10_000) { vm.deviceOverLimit })

        app.tap(t("settings"))
        app.tap(t("devices"))
        assertTrue(app.settle(5_000) { app.shows("SmartTV") && app.shows("Phone") })
        app.tap("SmartTV")
        assertTrue(app.settle(5_000) { app.shows(t("device_kicked")) && !vm.deviceOverLimit })
        val left = app.post("/api/player_devices.php", "198.51.100.8")
        assertFalse(left, left.substringBefore("\"blocked\"").contains("198.51.100.7"))
        assertTrue(left, left.substringAfter("\"blocked\"").contains("198.51.100.7"))
    }
}
