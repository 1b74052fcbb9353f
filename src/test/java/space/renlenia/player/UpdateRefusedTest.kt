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
class UpdateRefusedTest {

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
    fun aFileThatIsNotAnApkIsRefused() = AppDriver(serverWith(ByteArray(1_200_000) { (it % 251).toByte() })).use { app ->
        signIn(app)
        app.tap(t("update_now"))
        val vm = app.activity.vm
        assertTrue(app.settle(15_000) { !vm.updateBusy && vm.updateMsg != t("downloading") })
        assertNull(vm.pendingApk)
        assertTrue(vm.updateMsg!!.isNotBlank())
    }

}
