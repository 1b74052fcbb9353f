package space.renlenia.player

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import space.renlenia.player.ui.I18n

/** The in-app update against the service's stand-in server, which offers version 400. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private fun t(key: String) = I18n.t("ru", key)

    /** The server's data offering version 400, with [apk] (if any) as its file. */
    private fun serverWith(apk: ByteArray?): Path {
        val dir = Files.createTempDirectory("stub-data")
        File(AppDriver.serverData()).copyRecursively(dir.toFile())
        dir.resolve("update/version.json").toFile().writeText(
            """{"ok":true,"versionCode":400,"versionName":"3.1.70","versions":[{"versionCode":400,"versionName":"3.1.70",""" +
                """"changes":["Исправлено переключение серверов","Быстрее загрузка программы передач"]}]}""",
        )
        apk?.let { dir.resolve("update/app.apk").toFile().writeBytes(it) }
        return dir
    }

    private fun signIn(app: AppDriver) {
        app.activity.vm.prefs.wizardRefreshSet = true
        app.type("654321")
        app.tap(t("continue"))
    }

    @Test
    fun newerVersionIsOfferedDownloadedAndInstalled() = AppDriver(serverWith(File("../libs/target/update-400.apk").readBytes())).use { app ->
        signIn(app)
        assertTrue(app.settle(10_000) { app.shows(t("update_found") + " 3.1.70") })
        assertTrue(app.shows("• Исправлено переключение серверов"))

        app.tap(t("update_now"))
        val vm = app.activity.vm
        assertTrue(app.settle(15_000) { vm.pendingApk != null })
        assertEquals(400, vm.apkVersionCode(vm.pendingApk!!))

        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        app.tap(t("install"))
        assertTrue(app.settle(5_000) { app.activity.packageManager.packageInstaller.allSessions.isNotEmpty() })
    }

}
