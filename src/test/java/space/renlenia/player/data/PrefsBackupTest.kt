/*
 * Round-trips settings through an encrypted backup and checks what import restores, what it leaves
 * out and which files it refuses. The first test sets values of several types, exports, wipes
 * local data and imports. The second feeds import a foreign app name, a file with no settings and
 * a backup with its last byte changed, and checks that the token survives each refusal.
 */
package space.renlenia.player.data

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsBackupTest {

    /**
     * Prefs built over the Robolectric application.
     */
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    @Test
    fun exportThenImportRestoresSettings() {
        prefs.token = "123456"
        prefs.setLang("en")
        prefs.setFav("http://tv.example/live/news.m3u8", true)
        prefs.lastEpgSync = 5_000L
        prefs.pendingUpdateCode = 400
        prefs.setDiagnosticsMode("5")

        val backup = prefs.exportBackup()
        // The exported bytes are recognised as encrypted, not as plain JSON.
        assertTrue(BackupCrypto.isEncrypted(backup))

        // After the wipe the token is empty, so the values asserted later must come from the
        // backup.
        prefs.clearAllLocal()
        assertEquals("", prefs.token)

        assertTrue(prefs.importBackup(backup))
        assertEquals("123456", prefs.token)
        assertEquals("en", prefs.getLang())
        assertTrue(prefs.isFav("http://tv.example/live/news.m3u8"))
        // A small number under a Long key comes back as a Long.
        assertEquals(5_000L, prefs.lastEpgSync)
        // Pending-update keys never travel in a backup.
        assertEquals(0, prefs.pendingUpdateCode)
        // A string setting with numeric text stays a string.
        assertEquals("5", prefs.getDiagnosticsMode())
    }

    @Test
    fun rejectsForeignAndBrokenFiles() {
        prefs.token = "kept"
        // Plain JSON naming another app is refused.
        assertFalse(prefs.importBackup("""{"app":"other","prefs":{"token":"x"}}""".toByteArray()))
        // Plain JSON with the app's own name but no prefs is refused as well.
        assertFalse(prefs.importBackup(" {\"app\":\"renlenia\"}".toByteArray()))
        // Changing the last byte of an exported backup must make import fail.
        val tampered = prefs.exportBackup().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertFalse(prefs.importBackup(tampered))
        // None of the refused imports changed the token.
        assertEquals("kept", prefs.token)
    }
}
