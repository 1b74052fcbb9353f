package space.renlenia.player

import android.content.Intent
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import space.renlenia.player.data.FavFolder
import space.renlenia.player.ui.I18n

/** Backup and restore, the player log and crash reports, from the settings against the server. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {

    /**
     * Labels come from the "ru" table because that is the language the screen is checked in.
     */
    private fun t(key: String) = I18n.t("ru", key)

    @Test
    fun backupWrittenAndRestoredBringsBackFavouritesAndFolders() = AppDriver().use { app ->
        app.signIn("654321")
        app.tap(t("settings"))
        val vm = app.activity.vm
        val url = vm.channels.first().url
        vm.toggleFav(url)
        // The folder is written straight through prefs rather than the UI, so the restore must
        // bring back folders as well as favourites.
        vm.prefs.setFavFolders(listOf(FavFolder("f1", "Моё", listOf(url))))
        val file = Files.createTempFile("renlenia", ".backup").toFile()
        app.pick(t("backup_save"), file)
        assertTrue(app.settle(5_000) { vm.cacheMsg == t("backup_saved") })

        // Favourites are cleared first, so the later isFav check proves that the restore brought
        // them back.
        app.tap(t("clear_favs"))
        assertFalse(vm.isFav(url))
        app.pick(t("backup_load"), file)
        assertTrue(app.settle(5_000) { vm.cacheMsg == t("backup_loaded") })
        assertTrue(vm.isFav(url))
        assertEquals(listOf("Моё"), vm.prefs.favFolders().map { it.name })

        app.tap(t("backup_share"))
        // The peek leaves the chooser intent queued, so nextStartedActivity on the next line still
        // returns it.
        assertTrue(app.settle(5_000) { shadowOf(app.activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER })
        val send = shadowOf(app.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)

        // The same file is overwritten with plain text so that the load path meets a file that is
        // not a backup.
        file.writeText("not a backup")
        app.pick(t("backup_load"), file)
        assertTrue(app.settle(5_000) { vm.cacheMsg == t("backup_bad") })
    }

}
