/*
 * Lazily builds and caches one HTTP data source factory and one routing media source factory for
 * the process, using double-checked locking on a single lock over volatile fields. The media
 * factory is built from the HTTP factory, PlayerFactory.extractors() and the current flag
 * provider. Installing a new provider therefore discards the cached media factory.
 */
package space.renlenia.player.data

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.source.MediaSource

/**
 * Process-lifetime HTTP and media source factories shared by players.
 */
@UnstableApi
object SharedPlayerDataSources {

    @Volatile
    private var httpFactory: DefaultHttpDataSource.Factory? = null

    @Volatile
    private var mediaFactory: MediaSource.Factory? = null

    /**
     * Read only when the media factory is built; by default it always returns true.
     */
    @Volatile
    var multiAudioFlagProvider: () -> Boolean = { true }

    private val lock = Any()

    fun http(): DefaultHttpDataSource.Factory =
        httpFactory ?: synchronized(lock) {
            // The factory uses a 12 s connect and a 45 s read timeout. StartupNetworkProbe
            // receives the transfer events of the data sources it creates.
            httpFactory ?: DefaultHttpDataSource.Factory()
                .setUserAgent("PlayerApp/3.1.69 (Linux; Android)")
                .setAllowCrossProtocolRedirects(true)
                .setKeepPostFor302Redirects(true)
                .setConnectTimeoutMs(12_000)
                .setReadTimeoutMs(45_000)
                .setTransferListener(StartupNetworkProbe)
                .also { httpFactory = it }
        }

    /**
     * Replaces the multi-audio flag provider. The shared [RoutingMediaSourceFactory] is
     * rebuilt when [SharedPlayerDataSources.mediaSources] is next requested.
     */
    fun installMultiAudioFlagProvider(provider: () -> Boolean) {
        multiAudioFlagProvider = provider
        synchronized(lock) { mediaFactory = null }
    }

    fun mediaSources(): MediaSource.Factory =
        mediaFactory ?: synchronized(lock) {
            mediaFactory ?: buildFactory().also { mediaFactory = it }
        }

    /**
     * Runs while the lock is held. http() may take the same lock again, which works because
     * synchronized is reentrant.
     */
    private fun buildFactory(): MediaSource.Factory =
        RoutingMediaSourceFactory.build(
            http = http(),
            extractors = PlayerFactory.extractors(),
            flagEnabled = multiAudioFlagProvider,
        )

    /**
     * The flag provider is left as it is; only the two cached factories are cleared.
     */
    fun resetForTests() {
        synchronized(lock) {
            httpFactory = null
            mediaFactory = null
        }
    }
}
