/*
 * Reads backup bytes either from the latest MediaStore backup or from a given content URI.
 */
package space.renlenia.player

import android.app.Application
import android.net.Uri

/** Читаем последний бэкап из MediaStore. */
fun RenleNiaViewModel.readBackupBytes(): ByteArray? {
    return readLatestBackupFromMediaStore()
}

/**
 * Returns null when the resolver gives no stream for the URI.
 */
internal fun RenleNiaViewModel.readBackupBytes(uri: Uri): ByteArray? =
    getApplication<Application>().contentResolver.openInputStream(uri)?.use { stream ->
        stream.readBytes()
    }
