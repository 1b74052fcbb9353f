/*
 * Installs the pending APK for the current install epoch, trying the session installer before the
 * view intent, and then clears the busy flags.
 */
package space.renlenia.player

import android.app.Application
import java.io.File

/** Сначала пробуем Session API, иначе ставим через ACTION_VIEW. */
internal suspend fun RenleNiaViewModel.installPendingApk(
    epoch: Int,
    ctx: Application,
    file: File,
) {
    // A stale epoch means a newer install has replaced this one, so this call does nothing.
    if (epoch != installEpoch) return
    try {
        val viaSession = installViaSession(ctx, file)
        if (!viaSession) {
            installViaView(ctx, file)
        }
        installUiShown = true
        installing = false
        updateBusy = false
        installJobActive = false
        updateMsg = tr("updating")
    } catch (e: Exception) {
        installing = false
        updateBusy = false
        installJobActive = false
        // A corrupt APK starts a fresh download instead of showing a failure message.
        if (isCorruptApkError(e.message)) {
            scheduleFreshUpdateDownload()
        } else {
            updateMsg = tr("install_failed")
        }
    }
}
