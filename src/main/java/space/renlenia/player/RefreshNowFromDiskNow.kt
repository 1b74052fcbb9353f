/*
 * Returns the now-and-next programme per key, read from the XMLTV store on disk at the time from
 * epgLookMs.
 */
package space.renlenia.player

import android.app.Application
import space.renlenia.player.data.EpgNowNext
import space.renlenia.player.data.EpgXmltvStore

internal fun RenleNiaViewModel.refreshNowFromDiskNow(app: Application): Map<String, EpgNowNext> =
    EpgXmltvStore.nowNextFromDisk(app, epgLookMs())
