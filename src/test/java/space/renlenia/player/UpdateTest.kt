/*
 * Walks an update end to end. After sign-in the offer and its change notes show, tapping update
 * downloads the APK built under libs/target, and its version code is read back. Install then opens
 * a package installer session.
 */
package space.renlenia.player

import java.io.File
import org.junit.Assert.assertEquals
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

    @Test
    fun newerVersionIsOfferedDownloadedAndInstalled() = AppDriver(AppDriver.serverWithUpdate(File("../libs/target/update-400.apk").readBytes())).use { app ->
        app.signIn("654321")
        assertTrue(app.settle(10_000) { app.shows(t("update_found") + " 3.1.70") })
        // The change notes sent with the offer are shown as bullet lines.
        assertTrue(app.shows("• Исправлено переключение серверов"))

        app.tap(t("update_now"))
        val vm = app.activity.vm
        // Waits until the downloaded file is held as pendingApk.
        assertTrue(app.settle(15_000) { vm.pendingApk != null })
        // The version code is read from the downloaded file itself and must equal the offered 400.
        assertEquals(400, vm.apkVersionCode(vm.pendingApk!!))

        // Lets the app request package installs in the shadow package manager, so install can go
        // on to create a session.
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        app.tap(t("install"))
        // Any installer session shows that install started; the test does not commit it.
        assertTrue(app.settle(5_000) { app.activity.packageManager.packageInstaller.allSessions.isNotEmpty() })
    }

}
