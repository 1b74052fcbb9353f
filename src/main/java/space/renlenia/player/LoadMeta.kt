package space.renlenia.player

import android.app.Application
import space.renlenia.player.data.EpgXmltvStore

/**
 * Its return type follows EpgXmltvStore.meta's inferred type.
 */
internal fun loadMeta(app: Application) = EpgXmltvStore.meta(app)
