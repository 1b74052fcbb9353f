/*
 * Saves the given EpgIndex through EpgIconStore with the application context; run does nothing
 * else.
 */
package space.renlenia.player

import android.app.Application
import space.renlenia.player.data.EpgIconStore
import space.renlenia.player.data.EpgIndex

internal class ApplyXmltvCoroutine(
    private val app: Application,
    private val fresh: EpgIndex,
) {
    suspend fun run() {
        EpgIconStore.save(app, fresh)
    }
}
