/*
 * Runs one XMLTV EPG reload on the calling coroutine. It waits for the previous job, fetches an
 * outcome on the IO dispatcher, then either applies the new data or refreshes the current
 * programme from disk. Success clears the error and stamps the sync time. A failure shows an error
 * unless silent; a silent failure with nothing cached falls back to the JSON EPG once cleanup is
 * done. Loading flags are reset only while this coroutine is still the model's epgJob.
 */
package space.renlenia.player

import android.app.Application
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import space.renlenia.player.data.Channel
import space.renlenia.player.data.EpgXmltvStore
import space.renlenia.player.data.NetErrors

internal suspend fun CoroutineScope.reloadEpgBody(
    model: RenleNiaViewModel,
    prevJob: Job?,
    silent: Boolean,
    app: Application,
    url: String,
    withDesc: Boolean,
    snapshot: List<Pair<Channel, String>>,
) {
    var fallbackToJson = false
    try {
        // The previous reload finishes before this one starts; a null prevJob skips the wait.
        prevJob?.join()
        // Captured here because inside withContext the context holds a child Job, not this
        // coroutine's own.
        val selfJob = coroutineContext[Job]
        val out =
            withContext(Dispatchers.IO) {
                model.reloadEpgOutcome(app, url, silent, withDesc, selfJob!!, snapshot)
            }
        when (out) {
            is EpgXmltvStore.Outcome.Updated -> model.applyXmltv(out)
            EpgXmltvStore.Outcome.NotModified -> model.refreshNowFromDisk()
        }
        model.epgError = null
        model.prefs.lastEpgSync = System.currentTimeMillis()
        if (model.epgLoading) {
            model.epgProgress = 1f
            delay(250)
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is never reported as a download failure.
        throw e
    } catch (e: Exception) {
        if (!silent) {
            model.epgError =
                model.tr("epg_download_failed") + ": " + NetErrors.userMessage(e)
        } else if (model.epg == null || model.epgDownloadedAt <= 0L) {
            // Nothing usable cached yet: fall back to the JSON EPG once cleanup is done.
            fallbackToJson = true
        }
    } finally {
        // A newer reload may already own epgJob; resetting the flags then would wipe its progress.
        if (model.epgJob == coroutineContext[Job]) {
            model.epgLoading = false
            model.epgProgress = -1f
            model.epgStage = ""
        }
    }
    if (fallbackToJson) {
        // Runs after the finally block, so the XMLTV loading state is already cleared when the
        // JSON reload starts.
        model.reloadEpgJson(silent = true)
    }
}
