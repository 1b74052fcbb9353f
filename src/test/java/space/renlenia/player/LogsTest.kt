package space.renlenia.player

import android.os.Looper
import org.junit.Assert.assertEquals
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

        // A crash queued while the logs are on their way stays queued and goes out at the next start.
        fun uploading() = Thread.getAllStackTraces().keys.any { it.name.startsWith("renlenia-") && it.isAlive }
        fun atServer() = Thread.getAllStackTraces().values.count { st -> st.any { it.className.endsWith("StubServer") && it.methodName == "stats" } }
        assertTrue(app.settle(10_000) { !uploading() })
        synchronized(app.server) {
            app.tap(t("send_logs"))
            assertTrue(app.settle(10_000) { atServer() == 2 })
            CrashReporter.enqueue(context, "crash", IllegalStateException("late"), force = true)
        }
        assertTrue(app.settle(10_000) { !uploading() && app.stats.readLines().count { it.contains("\"kind\":\"logs\"") } == 2 })
        CrashReporter.install(context)
        assertTrue(app.settle(10_000) { app.stats.readText().contains("IllegalStateException: late") })

        // An ignored exception on the main thread still ends the app through the handler before.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val seen = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += e }
        try {
            CrashReporter.install(context)
            val ignored = SecurityException("Permission Denial: CLOSE_SYSTEM_DIALOGS")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Looper.getMainLooper().thread, ignored)
            assertEquals(listOf(ignored), seen)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

}
