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

    /** The server's data with [apk] as the update's file. */
    private fun serverWith(apk: ByteArray): Path {
        val dir = Files.createTempDirectory("stub-data")
        File(AppDriver.serverData()).copyRecursively(dir.toFile())
        dir.resolve("update/app.apk").toFile().writeBytes(apk)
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

    @Test
    fun aFileThatIsNotAnApkIsRefused() = AppDriver(serverWith(ByteArray(1_200_000) { (it % 251).toByte() })).use { app ->
        signIn(app)
        app.tap(t("update_now"))
        val vm = app.activity.vm
        assertTrue(app.settle(15_000) { !vm.updateBusy && vm.updateMsg != t("downloading") })
        assertNull(vm.pendingApk)
        assertTrue(vm.updateMsg!!.isNotBlank())
    }

    @Test
    fun aDismissedVersionIsNotOfferedAgain() = AppDriver().use { app ->
        signIn(app)
        assertTrue(app.settle(10_000) { app.shows(t("update_found") + " 3.1.70") })
        app.tap(t("update_later"))
        assertFalse(app.shows(t("update_found")))
        val vm = app.activity.vm
        vm.probeUpdate(silent = true)
        app.settle(2_000) { false }
        assertFalse(app.shows(t("update_found")))
        assertEquals(400, vm.prefs.dismissedUpdateCode)
    }
}
