/*
 * Picks channels whose guide looks empty and loads their guide days one at a time.
 */
package space.renlenia.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import space.renlenia.player.data.Channel
import space.renlenia.player.data.EpgIndex

// Loads the guide day for at most 8 channels lacking programmes, pausing between requests.
internal suspend fun CoroutineScope.prefetchMissingProgrammes(model: RenleNiaViewModel, index: EpgIndex) {
    val missing = model.channels.asSequence()
        .filter { isMissingProgrammes(index, model, it) }
        .take(8)
        .toList()
    for (channel in missing) {
        // Checked before each load, so cancelling the scope stops the loop between channels.
        if (!isActive) break
        model.loadGuideDay(channel, true)
        delay(350L)
    }
}

internal fun isMissingProgrammes(index: EpgIndex, model: RenleNiaViewModel, channel: Channel): Boolean {
    // Both tests must hold: no current programme and at most two day entries, so a channel with
    // three entries is skipped.
    return index.nowNext(channel, model.epgLookMs(), model.channelTitle(channel)).first == null &&
        index.day(channel, model.epgLookMs(), model.channelTitle(channel)).size <= 2
}
