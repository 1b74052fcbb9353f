package space.renlenia.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import space.renlenia.player.data.CrashReporter
import space.renlenia.player.data.FavFolder
import space.renlenia.player.ui.I18n

/** Backup and restore, the player log and crash reports, from the settings against the server. */
@RunWith(RobolectricTestRunner::class)
class LogsTest {

    private fun t(key: String) = I18n.t("ru", key)

    private fun signIn(app: AppDriver) {
        app.activity.vm.prefs.wizardRefreshSet = true
        app.type("654321")
        app.tap(t("continue"))
        assertTrue(app.settle(10_000) { app.activity.vm.channels.isNotEmpty() })
        app.tap(t("settings"))
    }

    /** Taps [label], which opens the system's file picker, and picks [file]. */
    private fun pick(app: AppDriver, label: String, file: File) {
        app.tap(label)
        val shadow = shadowOf(app.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun playerLogAndCrashesReachTheStatsEndpoint() = AppDriver().use { app ->
        signIn(app)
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
