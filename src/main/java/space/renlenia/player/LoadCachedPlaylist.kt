package space.renlenia.player

import android.app.Application
import space.renlenia.player.data.PlaylistStore

/**
 * Used by the view model at start; changing PlaylistStore.load's return type changes this one too.
 */
internal fun loadCachedPlaylist(app: Application) = PlaylistStore.load(app)
