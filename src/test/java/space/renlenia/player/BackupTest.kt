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
class BackupTest {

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
    fun backupWrittenAndRestoredBringsBackFavouritesAndFolders() = AppDriver().use { app ->
        signIn(app)
        val vm = app.activity.vm
        val url = vm.channels.first().url
        vm.toggleFav(url)
        vm.prefs.setFavFolders(listOf(FavFolder("f1", "Моё", listOf(url))))
        val file = Files.createTempFile("renlenia", ".backup").toFile()
        pick(app, t("backup_save"), file)
        assertTrue(app.settle(5_000) { vm.cacheMsg == t("backup_saved") })

        app.tap(t("clear_favs"))
        assertFalse(vm.isFav(url))
        pick(app, t("backup_load"), file)
        assertTrue(app.settle(5_000) { vm.cacheMsg == t("backup_loaded") })
        assertTrue(vm.isFav(url))
        assertEquals(listOf("Моё"), vm.prefs.favFolders().map { it.name })

        app.tap(t("backup_share"))
        assertTrue(app.settle(5_000) { shadowOf(app.activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER })
        val send = shadowOf(app.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)

        file.writeText("not a backup")
        pick(app, t("backup_load"), file)
        assertTrue(app.settle(5_000) { vm.cacheMsg == t("backup_bad") })
    }

}
