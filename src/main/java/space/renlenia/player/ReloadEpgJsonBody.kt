/*
 * Loads the JSON EPG, merges it into any existing index, trims it and saves icons, then queues
 * icon and programme prefetches, with smaller limits on weak or low-RAM devices. While loading is
 * shown, a side coroutine pushes a simulated progress curve. The loader's real reports arrive
 * through raiseEpgProgress, and both only move the bar forward. Errors are shown unless the call
 * is silent and an EPG already exists. The finally block cancels the simulator and clears the
 * loading state.
 */
package space.renlenia.player

import kotlin.math.exp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import space.renlenia.player.data.DevicePerf
import space.renlenia.player.data.EpgApi
import space.renlenia.player.data.EpgIconStore
import space.renlenia.player.data.EpgIndex
import space.renlenia.player.data.isPlaceholderIconUrl

internal fun RenleNiaViewModel.raiseEpgProgress(target: Float) {
    // Lower or late reports from the loader or the simulator never move the bar backwards, and
    // nothing changes once loading has ended.
    if (epgLoading && target > epgProgress) {
        epgProgress = target
    }
}

internal suspend fun CoroutineScope.reloadEpgJsonBody(
    model: RenleNiaViewModel,
    silent: Boolean,
) {
    fun tvModeRam(): Boolean =
        DevicePerf.isWeakTv(model.application) || DevicePerf.isLowRam(model.application)
    val simulatedProgress =
        if (model.epgLoading) {
            launch {
                if (!isActive) return@launch
                var k = 0
                while (true) {
                    delay(220L)
                    k++
                    val sim = (1f - exp(-k / 26.0).toFloat()) * 0.88f
                    if (sim > model.epgProgress) model.epgProgress = sim
                    if (!isActive) return@launch
                }
            }
        } else {
            null
        }
    try {
        val result =
            EpgApi.loadNow(model.epgFull) { p ->
                model.raiseEpgProgress(p)
            }
        val index = result.index
        if (result.bytes > 0L) model.prefs.lastEpgRemoteBytes = result.bytes
        val merged =
            model.epg?.let { existing -> index.mergePreserve(existing) } ?: index
        val trimmed = merged.trimmedDays()
        model.epg = trimmed
        EpgIconStore.save(model.application, trimmed)
        model.prefs.lastEpgSync = System.currentTimeMillis()
        // Cap on distinct icon URLs: 80 on weak or low-RAM TVs, 500 otherwise.
        val prefetchOffer = if (tvModeRam()) 80 else 500
        // EPG icon URLs come first, then one URL per channel: its EPG icon, or else its logo
        // through EpgIndex.https when that is non-blank and not a placeholder. distinct runs
        // before take, so duplicates do not use up the cap.
        val iconOffer =
            (
                trimmed.iconUrls().asSequence() +
                    model.channels.asSequence().mapNotNull { ch ->
                        (
                            trimmed.iconFor(ch, model.channelTitle(ch))
                                ?.takeIf(String::isNotBlank)
                                ?: EpgIndex.https(ch.logo)
                                    ?.takeIf {
                                        it.isNotBlank() && !isPlaceholderIconUrl(it)
                                    }
                        )
                    }
            )
                .distinct()
                .take(prefetchOffer)
                .toList()
        model.prefetchEpgIcons(iconOffer)
        model.epgError = null
        // Falls back from the server timestamp, to the stored server time, to the current time in
        // seconds.
        model.epgUpdated =
            if (result.serverUpdated > 0L) {
                result.serverUpdated
            } else {
                model.prefs.lastEpgServerUpdated.takeIf { it > 0L } ?: (System.currentTimeMillis() / 1000L)
            }
        // The stored server time only ever grows.
        if (result.serverUpdated > model.prefs.lastEpgServerUpdated) {
            model.prefs.lastEpgServerUpdated = result.serverUpdated
        }
        if (!tvModeRam()) {
            model.prefetchMissingProgrammes(trimmed)
        }
        if (model.epgLoading) {
            model.epgProgress = 1f
            delay(180L)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (model.epg == null || !silent) {
            // Falls back to a fixed text when the exception has no message.
            model.epgError = e.message ?: "Программа недоступна"
        }
    } finally {
        simulatedProgress?.cancel()
        // Cleared unconditionally here, unlike the XMLTV path, which checks job ownership first.
        model.epgLoading = false
        model.epgProgress = -1f
    }
}
