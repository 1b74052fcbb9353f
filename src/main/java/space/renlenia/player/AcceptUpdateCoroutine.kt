/*
 * Runs one update download for the view model: it fetches live version info, downloads the APK to
 * a temp file, moves it into place, validates it and marks it pending install. The epoch captured
 * at construction is checked against model.updateEpoch after each slow step, so a superseded run
 * stops writing shared state. A partial wake lock keeps the CPU running during the work, and the
 * finally block releases it if held and clears the job flags.
 */
package space.renlenia.player

import android.app.Application
import android.os.PowerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.renlenia.player.data.ApiHost
import space.renlenia.player.data.PlaybackLog
import space.renlenia.player.data.UpdateApi
import space.renlenia.player.data.VersionInfo

/**
 * resume keeps an existing temp file for continuing a download unless retrying is also true.
 */
internal class AcceptUpdateCoroutine(
    private val model: RenleNiaViewModel,
    private val info: VersionInfo,
    private val epoch: Int,
    private val resume: Boolean,
    private val retrying: Boolean,
) {
    suspend fun run() {
                val pm = model.getApplication<Application>().getSystemService(PowerManager::class.java)
                val wake = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "renlenia:update")
                try {
                    // 15 * 60 * 1000 = 900000 ms, so the lock expires by itself after 15 minutes
                    // even if release is never reached.
                    wake?.acquire(15 * 60 * 1000L)
                    val live = try {
                        withContext(Dispatchers.IO) { UpdateApi.check() }
                    } catch (e: Exception) {
                        // If the live check throws, the info passed in is used instead, so the
                        // download can still go ahead.
                        info
                    }
                    if (epoch != model.updateEpoch) return
                    model.versionInfo = live
                    // 399 is the version code of this build
                    if (live.versionCode > 399) model.updateOffer = live
                    val targetCode = live.versionCode
                    val apk = model.updateApkFile()
                    val tmpApk = model.updateTmpFile()
                    // A fresh start (resume false, or retrying) discards any partial temp file;
                    // resume true with retrying false keeps it.
                    if (!resume || retrying) tmpApk.delete()
                    val url = live.apkUrl.ifBlank { ApiHost.url("https://updates.example/apk/app.apk?v=${targetCode}") }
                    // The last argument is the same fresh-start condition used for the delete
                    // above.
                    UpdateApi.download(url, tmpApk, { p ->
                        onProgress(epoch, model, p)
                    }, live.apkSize, !resume || retrying)
                    if (epoch != model.updateEpoch) return
                    if (apk.exists()) apk.delete()
                    // renameTo can return false, so the file is copied and the temp file removed
                    // instead.
                    if (!tmpApk.renameTo(apk)) {
                        tmpApk.copyTo(apk)
                        tmpApk.delete()
                    }
                    if (!model.isValidUpdateApk(apk, targetCode, live.apkSize)) {
                        PlaybackLog.event(
                            "update_validate_fail",
                            "target=$targetCode local=399 bytes=${apk.length()} got=${model.apkVersionCode(apk)}",
                        )
                        // Both files are removed, so the next attempt starts from an empty temp
                        // file.
                        apk.delete()
                        tmpApk.delete()
                        model.updateMsg = model.tr("update_retry")
                        return
                    }
                    val got = model.apkVersionCode(apk)
                    model.prefs.pendingUpdateBytes = apk.length()
                    // If the APK's own code reads as zero or less, the expected target code is
                    // stored.
                    model.prefs.pendingUpdateCode = if (got <= 0) targetCode else got
                    model.pendingApk = apk
                    model.updateProgress = 1f
                    model.updateMsg = null
                    model.updateSheet = true
                    PlaybackLog.event("update_ready_install", "code=$targetCode bytes=${apk.length()}")
                } catch (e: Exception) {
                    // Only the current run reports errors; if partial progress is zero or more, it
                    // is kept and shown as downloading, otherwise progress is set to -1.
                    if (epoch == model.updateEpoch) {
                        val partial = model.partialDownloadProgress()
                        model.updateMsg = when {
                            partial >= 0f -> model.tr("downloading")
                            else -> model.friendlyUpdateError(e).ifBlank { model.tr("update_retry") }
                        }
                        model.updateProgress = if (partial >= 0f) partial else -1f
                    }
                } finally {
                    try {
                        if (wake != null && wake.isHeld) wake.release()
                    } catch (e: Exception) {
                    }
                    model.downloadJobActive = false
                    // updateBusy stays true while an install is running.
                    if (epoch == model.updateEpoch && !model.installing) model.updateBusy = false
                }
            }
    companion object {
        /**
         * Drops progress from a superseded run so it cannot overwrite the current run's bar.
         */
        private fun onProgress(epoch: Int, model: RenleNiaViewModel, p: Float) {
            if (epoch != model.updateEpoch) return
            model.updateProgress = p
        }
    }
}
