/*
 * Waits 200 ms, finds the channel after the current one in the visible list, and warms its HLS
 * manifest with a concurrency chosen for the device. Nothing is warmed when there is no next
 * channel or it has no url.
 */
package space.renlenia.player.ui

import android.content.Context
import kotlinx.coroutines.delay
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import space.renlenia.player.data.DevicePerf
import space.renlenia.player.data.HlsManifestWarmup

internal suspend fun warmNextChannel(
    model: RenleNiaViewModel,
    channel: Channel,
    context: Context,
    tv: Boolean,
) {
    delay(200)
    val list = model.visible(null, false)
    // If the current channel is missing, indexOfFirst gives -1, and -1 plus 1 is 0, so the first
    // channel is warmed instead.
    val next = list.getOrNull(list.indexOfFirst { it.url == channel.url } + 1) ?: return
    val warmUrl = next.url ?: return
    val conc = DevicePerf.preloadConcurrency(context, tv)
    HlsManifestWarmup.warmAfterFirstFrame(listOf(warmUrl), conc)
}
