package space.renlenia.player

import android.app.Application
import space.renlenia.player.data.PlaylistStore

/**
 * Visible only here; changing PlaylistStore.load's return type changes this one too.
 */
private fun loadCachedPlaylist(app: Application) = PlaylistStore.load(app)
