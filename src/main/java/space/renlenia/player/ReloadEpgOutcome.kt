/*
 * Runs an XMLTV refresh for a URL, turning the channel snapshot into the set of guide ids to look
 * for and reporting progress to the view model.
 */
package space.renlenia.player

import android.app.Application
import kotlinx.coroutines.Job
import space.renlenia.player.data.Channel
import space.renlenia.player.data.EpgIndex
import space.renlenia.player.data.EpgXmltvStore

private fun collectIdsToTry(list: List<Pair<Channel, String>>, index: EpgIndex): Set<String> {
    EpgIndex.clearCaches()
    // Sized at twice the channel count because each channel can add several ids, and ids shared
    // between channels are stored only once.
    val out = HashSet<String>(list.size * 2)
    for ((channel, name) in list) {
        out.addAll(index.idsToTry(channel, name))
    }
    return out
}

internal fun RenleNiaViewModel.reloadEpgOutcome(
    app: Application,
    url: String,
    silent: Boolean,
    withDesc: Boolean,
    job: Job,
    snapshot: List<Pair<Channel, String>>,
): EpgXmltvStore.Outcome = EpgXmltvStore.refresh(
    app,
    url,
    silent,
    withDesc,
    silent,
    job,
    { index: EpgIndex -> collectIdsToTry(snapshot, index) },
    this::onXmltvProgress,
)
