package space.renlenia.player

import android.content.Context
import androidx.media3.common.MimeTypes
import androidx.mediarouter.app.MediaRouteChooserDialog
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Chromecast for the player (Google Cast SDK). Cast needs Google Play services: without them
 * [available] is false and nothing is offered; [attach] hands the stream to a connected receiver.
 */
object CastHelper {
    fun available(ctx: Context): Boolean = cast(ctx) != null

    private fun cast(ctx: Context): CastContext? = runCatching {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) != ConnectionResult.SUCCESS) null
        else CastContext.getSharedInstance(ctx)
    }.getOrNull()

    fun showChooser(ctx: Context) {
        val selector = cast(ctx)?.mergedSelector ?: return
        MediaRouteChooserDialog(ctx).apply { routeSelector = selector }.show()
    }

    /** Offers [url] to a connected receiver; the returned function detaches it again. */
    fun attach(ctx: Context, url: String, title: String, live: Boolean): () -> Unit {
        val client = cast(ctx)?.sessionManager?.currentCastSession?.remoteMediaClient ?: return {}
        val meta = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply { putString(MediaMetadata.KEY_TITLE, title) }
        val info = MediaInfo.Builder(url)
            .setStreamType(if (live) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(MimeTypes.APPLICATION_M3U8)
            .setMetadata(meta)
            .build()
        client.load(MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(true).build())
        return { client.stop() }
    }

    /** Named in the manifest: the Cast session talks to the default media receiver. */
    class Options : OptionsProvider {
        override fun getCastOptions(ctx: Context): CastOptions =
            CastOptions.Builder().setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID).build()

        override fun getAdditionalSessionProviders(ctx: Context): List<SessionProvider>? = null
    }
}
