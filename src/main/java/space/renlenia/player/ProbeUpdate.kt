/*
 * Checks for an app update and writes the result into the view model's update state, with
 * updateEpoch guarding each write so only the latest probe counts.
 */
package space.renlenia.player

import space.renlenia.player.data.UpdateApi

internal suspend fun RenleNiaViewModel.probeUpdate(epoch: Int, silent: Boolean) {
    try {
        val info = UpdateApi.check()
        // A later probe changed updateEpoch, so this result is discarded.
        if (epoch != updateEpoch) return
        if (!info.ok) {
            if (!silent) updateMsg = tr("update_failed")
            return
        }
        versionInfo = info
        val newer = info.versionCode > 399
        if (pendingApk != null && !installing && !pendingReady(info.versionCode)) {
            clearPendingApk()
            updateProgress = -1f
        }
        // Silent probes still report a message while the update sheet is already open.
        val showSheet = !silent || updateSheet
        if (newer) {
            updateOffer = info
            val noContent = channels.isEmpty() && playingIndex < 0
            if (showSheet || noContent) {
                // A version above the dismissed one clears the dismissal both in prefs and in
                // memory.
                if (info.versionCode > dismissedUpdateCode) {
                    prefs.dismissedUpdateCode = 0
                    dismissedUpdateCode = 0
                }
                updateSheet = true
                if (showSheet) updateMsg = "${tr("update_found")} ${info.versionName}"
            }
        } else {
            updateOffer = null
            if (showSheet) updateMsg = tr("up_to_date")
        }
    } catch (e: Exception) {
        if (epoch != updateEpoch) return
        if (!silent || updateSheet) updateMsg = friendlyUpdateError(e)
    } finally {
        // updateBusy stays set while an install runs or when a newer probe owns the flag.
        if (epoch == updateEpoch && !installing) updateBusy = false
    }
}
