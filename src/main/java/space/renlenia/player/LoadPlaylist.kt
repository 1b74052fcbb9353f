/*
 * Loads the playlist for a token while a ticker coroutine moves the progress bar forward. On
 * success it stores the token, applies the channels and starts the EPG, device and update checks.
 * On failure it chooses an error message for the user. The finally block stops the ticker, clears
 * loading and hides the bar by setting progress to -1.
 */
package space.renlenia.player

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.renlenia.player.data.NetErrors
import space.renlenia.player.data.PlaybackLog
import space.renlenia.player.data.PlaylistApi

/** Подгрузка плейлиста для просмотра; [refreshing]=true — обновление без сброса текущего списка каналов. */
suspend fun RenleNiaViewModel.loadPlaylist(scope: CoroutineScope, token: String, refreshing: Boolean) {
        // The ticker and the download callback only ever raise progress, so both can push the bar
        // without moving it back.
        val progressJob = scope.launch { playlistProgressTicker(this) }
        try {
            val result = PlaylistApi.load(token) { raisePlaylistProgress(it) }
            // Success needs a non-empty list and no token demand; an ok result with zero channels
            // falls through to no_channels.
            if (result.ok && !result.needToken && result.channels.isNotEmpty()) {
                this.token = token
                prefs.token = token
                prefs.wizardRefreshSet = true
                applyPlaylist(result, true)
                error = null
                setupStep = 0
                if (loadEpgEnabled) {
                    maybeReloadEpg()
                }
                loadDevices()
                probeUpdate(true)
                playlistProgress = 1f
                if (refreshing) {
                    cacheMsg = tr("playlist_updated")
                }
                if (resumeLastOnNextPlaylist) {
                    resumeLastOnNextPlaylist = false
                    maybeResumeLastChannel()
                }
            } else {
                val errText = result.error?.takeIf { it.isNotBlank() }
                // needToken counts as an auth failure only when the server text mentions a wrong
                // code or a code check, in Russian or English.
                val looksAuthError = result.needToken &&
                    (errText?.lowercase()?.let { msg ->
                        msg.contains("неверно") || msg.contains("wrong") ||
                            (msg.contains("код") && msg.contains("провер"))
                    } == true)
                // Order matters: during a refresh the server text wins, and otherwise an auth-like
                // message maps to bad_code before raw text is shown.
                error = when {
                    refreshing && errText != null -> errText
                    looksAuthError -> tr("bad_code")
                    errText != null -> errText
                    result.channels.isEmpty() && result.ok -> tr("no_channels")
                    result.needToken -> tr("bad_code")
                    else -> tr("update_offline")
                }
                // A refresh keeps the current channels after a failure, while a first load clears
                // them.
                if (!refreshing) {
                    channels = emptyList()
                    groups = emptyList()
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not reported as a load error.
            throw e
        } catch (e: Exception) {
            val friendly = NetErrors.userMessage(e, tr("update_offline"))
            val raw = e.message.orEmpty()
            error = when {
                refreshing -> friendly
                NetErrors.isSslOrCertProblem(e) -> friendly
                raw.contains("JSON", ignoreCase = true) ||
                    raw.contains("Unexpected", ignoreCase = true) ->
                    "Ошибка ответа сервера. Попробуйте ещё раз."
                else -> friendly
            }
            PlaybackLog.event(
                "playlist_load_fail",
                "msg=${raw.take(160)} friendly=${friendly.take(80)} progress=${playlistProgress}",
            )
            // After a failed first load with no channels and no update work running, this allows
            // the auto-update prompt and probes for an update.
            if (!refreshing && channels.isEmpty() && !updateBusy && !downloadJobActive) {
                allowAutoUpdatePrompt = true
                probeUpdate(true)
            }
        } finally {
            progressJob.cancel()
            loading = false
            playlistProgress = -1f
        }
}
