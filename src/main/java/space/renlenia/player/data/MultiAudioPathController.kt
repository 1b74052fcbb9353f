/*
 * Holds the multi-audio state of the current tune in one shared object and moves it through probe,
 * decision and error handling. onTune must be called first for each tune: it stores the
 * generation, channel and URL that later callbacks are matched against, and it picks the starting
 * path. onProbeResult drops stale results, asks MultiAudioHlsPolicy for a decision and records
 * dual-audio channels in DualAudioMemory, but never switches path in the middle of a tune.
 * onPlayerError can drop a custom tune back to stock, and pathForCreateMediaSource reads the
 * resulting path. The fields are volatile and are each written separately, without a lock.
 */
package space.renlenia.player.data

import android.os.Handler
import android.os.Looper
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi

/**
 * Orchestrates probe → decide → custom-next-tune for muxed HLS multi-audio.
 */
@UnstableApi
object MultiAudioPathController {
    private val main = Handler(Looper.getMainLooper())

    /**
     * The value is -1 until the first onTune; callbacks carrying any other generation are treated
     * as belonging to an older tune.
     */
    @Volatile private var generation: Int = -1
    @Volatile private var channel: String = ""
    @Volatile private var url: String = ""
    @Volatile private var sawFirstFrame: Boolean = false
    @Volatile private var flagEnabled: Boolean = false
    /**
     * Readable from outside but changed only by onTune and the fallback branch of onPlayerError.
     */
    @Volatile var activePath: MultiAudioHlsPolicy.Path = MultiAudioHlsPolicy.Path.STOCK
        private set
    @Volatile private var customSwitchDone: Boolean = false
    /**
     * Set by the fallback in onPlayerError and cleared only by onTune, so a failed custom attempt
     * lasts until the next tune.
     */
    @Volatile private var customBannedUntilRetune: Boolean = false
    @Volatile private var lastProbe: MultiAudioPmtProbe.Result? = null

    /**
     * When this is null, the remembering steps in onProbeResult are skipped.
     */
    @Volatile var prefsProvider: (() -> Prefs)? = null
    @Volatile var onRequestCustomSwitch: ((Int, String, String) -> Unit)? = null

    /**
     * True only when generation, channel and URL all equal the values stored by the latest onTune.
     */
    fun currentMatches(generation: Int, channelName: String, mediaUrl: String): Boolean =
        generation == this.generation && channelName == this.channel && mediaUrl == this.url

    /**
     * Clears the per-tune ban, probe and first-frame state before choosing the path, so nothing
     * from the previous tune carries over.
     */
    fun onTune(generation: Int, channelName: String, mediaUrl: String, flagEnabled: Boolean) {
        this.generation = generation
        this.channel = channelName
        this.url = mediaUrl
        this.flagEnabled = flagEnabled
        this.customBannedUntilRetune = false
        this.lastProbe = null
        this.sawFirstFrame = false
        // Known dual-audio channels start on the custom path right away.
        if (flagEnabled && EnginePolicy.isHls(mediaUrl) && (MultiAudioHlsPolicy.wantsImmediateCustom(channelName) || DualAudioMemory.isKnown(channelName))) {
            activePath = MultiAudioHlsPolicy.Path.CUSTOM
            customSwitchDone = true
            // The logged reason is "whitelist_immediate" when the name matches
            // wantsImmediateCustom and "learned_immediate" when only DualAudioMemory knows the
            // channel.
            PlaybackLog.event(
                "MULTI_AUDIO_PATH",
                "channel=${channelName.take(40)} path=CUSTOM reason=${if (
                        MultiAudioHlsPolicy.wantsImmediateCustom(channelName)
                    ) {
                        "whitelist_immediate"
                    } else {
                        "learned_immediate"
                    }} generation=$generation flag=1"
            )
            return
        }
        // Every other tune starts on STOCK, even if the previous tune of the same channel was
        // custom.
        activePath = MultiAudioHlsPolicy.Path.STOCK
        customSwitchDone = false
        PlaybackLog.event(
            "MULTI_AUDIO_PATH",
            "channel=${channelName.take(40)} path=STOCK reason=tune_reset generation=$generation flag=${if (flagEnabled) 1 else 0}"
        )
    }

    fun onFirstFrame(generation: Int) {
        // A first frame from an older generation must not mark the current tune as having started.
        if (generation != this.generation) return
        sawFirstFrame = true
    }

    /**
     * Handles a PMT probe result; results for an older tune are dropped.
     */
    fun onProbeResult(
        generation: Int,
        probeChannel: String,
        probeUrl: String,
        probe: MultiAudioPmtProbe.Result
    ) {
        // Logging happens before the staleness check, so dropped probes still appear in the log.
        MultiAudioPmtProbe.logProbe(probeChannel, probe)
        // Unlike onFirstFrame, this requires channel and URL to match as well as generation.
        if (generation != this.generation || probeChannel != this.channel || probeUrl != this.url) {
            PlaybackLog.event(
                "MULTI_AUDIO_PROBE_STALE_DROP",
                "probeGen=$generation currentGen=${this.generation} probeCh=${probeChannel.take(40)} " +
                    "currentCh=${this.channel.take(40)} urlMatch=${probeUrl == this.url}"
            )
            return
        }
        lastProbe = probe
        // Uses the stored channel, URL and flag rather than the probe's own arguments; they are
        // equal here after the check above.
        val decision = MultiAudioHlsPolicy.decide(channel, url, flagEnabled, probe)
        PlaybackLog.event(
            "MULTI_AUDIO_PATH",
            "channel=${channel.take(40)} path=${decision.path} reason=${decision.reason} " +
                "generation=${this.generation} audioPidCount=${probe.audioPidCount} " +
                "active=$activePath banned=${if (customBannedUntilRetune) 1 else 0} firstFrame=${if (sawFirstFrame) 1 else 0}"
        )
        // A STOCK decision leaves activePath and memory unchanged.
        if (!decision.useCustom) return
        if (activePath == MultiAudioHlsPolicy.Path.CUSTOM) {
            // When the tune is already custom, only the channel is recorded; no path change is
            // needed.
            prefsProvider?.invoke()?.let { DualAudioMemory.remember(channel, it) }
            return
        }

        // Records the channel so that onTune, through DualAudioMemory.isKnown, can start a later
        // tune of it on the custom path.
        prefsProvider?.invoke()?.let { DualAudioMemory.remember(this.channel, it) }

        // No mid-tune switch; the custom path is deferred to the next tune.
        PlaybackLog.event(
            "MULTI_AUDIO_DEFER_NEXT_TUNE",
            "channel=${channel.take(40)} generation=${this.generation} " +
                "reason=${if (sawFirstFrame) "after_first_frame" else "no_mid_tune_switch"} " +
                "audioPids=${probe.audioPids} firstFrame=${if (sawFirstFrame) 1 else 0}"
        )
    }

    /**
     * Returns true only when it has just moved a custom tune back to stock; every other case
     * returns false and leaves the state alone.
     */
    fun onPlayerError(error: PlaybackException, generation: Int, channelName: String, mediaUrl: String): Boolean {
        if (!currentMatches(generation, channelName, mediaUrl)) return false
        if (activePath != MultiAudioHlsPolicy.Path.CUSTOM) return false
        if (customBannedUntilRetune) return false
        val code = error.errorCode
        // Network and timeout errors keep the custom path.
        val retunable =
            code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
                code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
                code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED ||
                code == PlaybackException.ERROR_CODE_TIMEOUT ||
                code == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
        // These network, HTTP and live-window errors are not blamed on the custom path.
        if (retunable) {
            PlaybackLog.event(
                "MULTI_AUDIO_CUSTOM_KEEP",
                "reason=${error.errorCodeName} generation=$generation channel=${channelName.take(40)} " +
                    "code=$code early=${if (!sawFirstFrame) 1 else 0}"
            )
            return false
        }
        // Container and decoder errors fall back to the stock path until the next tune.
        val fallback =
            code == PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK ||
                code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
                code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
                code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                code == PlaybackException.ERROR_CODE_DECODING_FAILED
        // Error codes outside both lists are ignored.
        if (!fallback) return false
        // Decoder errors after the first frame keep the custom path, while container and
        // runtime-check errors fall back at any time. For example, DECODING_FAILED before the
        // first frame falls back, and the same code after it does not.
        if (
            sawFirstFrame && (
                code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                    code == PlaybackException.ERROR_CODE_DECODING_FAILED
            )
        ) {
            PlaybackLog.event(
                "MULTI_AUDIO_KEEP_AFTER_FRAME",
                "reason=${error.errorCodeName} generation=$generation channel=${channelName.take(40)} " +
                    "code=$code action=no_retune"
            )
            return false
        }
        // Setting the ban together with STOCK means pathForCreateMediaSource keeps returning STOCK
        // until the next onTune.
        activePath = MultiAudioHlsPolicy.Path.STOCK
        customBannedUntilRetune = true
        customSwitchDone = true
        PlaybackLog.event(
            "MULTI_AUDIO_CUSTOM_FALLBACK",
            "reason=${error.errorCodeName} generation=$generation channel=${channelName.take(40)} " +
                "code=$code early=${if (!sawFirstFrame) 1 else 0}"
        )
        return true
    }

    fun pathForCreateMediaSource(mediaItemChannel: String): MultiAudioHlsPolicy.Path {
        // CUSTOM is returned only when the path is custom and no fallback ban is active.
        if (activePath == MultiAudioHlsPolicy.Path.CUSTOM && !customBannedUntilRetune) {
            return MultiAudioHlsPolicy.Path.CUSTOM
        }
        return MultiAudioHlsPolicy.Path.STOCK
    }

}
