package space.renlenia.player

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import space.renlenia.player.data.CrashReporter
import space.renlenia.player.ui.I18n

/** The player log and crash reports, from the settings, reach the server's stats endpoint. */
@RunWith(RobolectricTestRunner::class)
class LogsTest {

    private fun t(key: String) = I18n.t("ru", key)

    @Test
    fun playerLogAndCrashesReachTheStatsEndpoint() = AppDriver().use { app ->
        app.signIn("654321")
        app.tap(t("settings"))
        app.tap(t("send_logs"))
        assertTrue(app.settle(10_000) { app.activity.vm.cacheMsg == t("player_log_sent") })
        assertTrue(app.settle(10_000) { app.stats.readText().contains("\"kind\":\"logs\"") })

        // A crash queued by the uncaught-exception handler goes out at the next start.
        val context = RuntimeEnvironment.getApplication()
        CrashReporter.enqueue(context, "crash", IllegalStateException("boom"), force = true)
        CrashReporter.install(context)
        assertTrue(app.settle(10_000) { app.stats.readText().contains("IllegalStateException: boom") })
    }

}
