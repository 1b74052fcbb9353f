/*
 * Saves a freshly built EPG index through EpgIconStore, using the application context.
 */
package space.renlenia.player

import android.app.Application
import space.renlenia.player.data.EpgIconStore
import space.renlenia.player.data.EpgIndex

internal fun RenleNiaViewModel.refreshNowFromDiskSave(app: Application, next: EpgIndex) {
    EpgIconStore.save(app, next)
}
