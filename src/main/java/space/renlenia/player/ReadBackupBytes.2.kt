package space.renlenia.player

import android.app.Application
import android.net.Uri
import y0.k_2

/**
 * Returns null when the resolver gives no stream; an opened stream is always closed.
 */
internal fun RenleNiaViewModel.readBackupBytes(uri: Uri): ByteArray? =
    getApplication<Application>().contentResolver.openInputStream(uri)?.use { stream ->
        k_2.f(stream)
    }
