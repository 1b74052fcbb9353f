package space.renlenia.player

import android.app.Application
import space.renlenia.player.data.EpgXmltvStore

/**
 * Private to this file; its return type follows EpgXmltvStore.meta's inferred type.
 */
private fun loadMeta(app: Application) = EpgXmltvStore.meta(app)
