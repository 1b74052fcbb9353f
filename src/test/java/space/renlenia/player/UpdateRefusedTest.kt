/*
 * Serves a 1.2 MB buffer of repeating bytes as the update file. It checks that the app refuses it,
 * keeps no pending APK and shows a message.
 */
package space.renlenia.player

import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.renlenia.player.ui.I18n

/** The in-app update against the service's stand-in server, which offers version 400. */
@RunWith(RobolectricTestRunner::class)
class UpdateRefusedTest {

    private fun t(key: String) = I18n.t("ru", key)

    @Test
    fun aFileThatIsNotAnApkIsRefused() = AppDriver(AppDriver.serverWithUpdate(ByteArray(1_200_000) { (it % 251).toByte() })).use { app ->
        app.signIn("654321")
        app.tap(t("update_now"))
        val vm = app.activity.vm
        // The run is done when no update is busy and the message has moved past the downloading
        // text.
        assertTrue(app.settle(15_000) { !vm.updateBusy && vm.updateMsg != t("downloading") })
        // A refused file is not kept for install.
        assertNull(vm.pendingApk)
        assertTrue(vm.updateMsg!!.isNotBlank())
    }

}
