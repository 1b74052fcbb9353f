/*
 * Writes the exported backup to the given URI, throwing when no stream opens.
 */
package space.renlenia.player

import android.net.Uri

suspend fun RenleNiaViewModel.writeBackup(uri: Uri) {
    application.contentResolver.openOutputStream(uri)?.use { it.write(prefs.exportBackup()) }
        ?: throw IllegalStateException("no stream")
}
