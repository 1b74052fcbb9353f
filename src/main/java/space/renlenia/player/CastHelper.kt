package space.renlenia.player

import android.content.Context

/**
 * Chromecast for the player. The app is built without the Google Cast SDK (no registry serves it
 * here), so no cast device can be found: [available] is false, the chooser shows nothing and
 * [attach] hands nothing to a receiver.
 */
object CastHelper {
    fun available(ctx: Context): Boolean = false

    fun showChooser(ctx: Context) {}

    /** Offers [url] to a connected receiver; the returned function detaches it again. */
    fun attach(ctx: Context, url: String, title: String, live: Boolean): () -> Unit = {}
}
