/*
 * Passes the application to EpgIconStore.load and returns its result, whose type is inferred from
 * that call.
 */
package space.renlenia.player

import android.app.Application
import space.renlenia.player.data.EpgIconStore

internal fun loadCachedEpg(app: Application) = EpgIconStore.load(app)
