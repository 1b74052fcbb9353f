/*
 * Maps an engine preference code and a stream URL to a playback runtime plus a reason label, and
 * writes that choice to the playback log. decide clamps the code to 0..3, labels the request, and
 * then picks a reason from the URL and archive flag; every branch selects EXO, so only the reason
 * varies. resolve and choosePlaybackEngine reduce a Decision to its runtime. The URL checks
 * media3Supported and isHls feed both the reason and the log lines, and isHeavyStream rates a
 * stream by codec, size and frame rate.
 */
package space.renlenia.player.data

import android.os.Build
import space.renlenia.player.PlaybackLogHelper
import java.util.regex.Pattern

/**
 * Единая policy выбора движка воспроизведения Android.
 *
 * Выбор external отображается как EXO + причина.
 */
object EnginePolicy {

    enum class Runtime { EXO }

    data class Decision(val requested: String, val selected: Runtime, val reason: String)

    fun decide(live: Boolean, url: String, archive: Boolean, engine: Int, manufacturer: String = Build.MANUFACTURER, model: String = Build.MODEL): Decision {
        /**
         * Out-of-range codes are clamped first, so -5 is labelled "AUTO" and 7 is labelled
         * "EXTERNAL"; codes 0 and 2 both read "AUTO".
         */
        val requested = when (engine.coerceIn(0, 3)) { 1 -> "EXO"; 2 -> "AUTO"; 3 -> "EXTERNAL"; else -> "AUTO" }
        val decision = when (engine.coerceIn(0, 3)) {
            1 -> Runtime.EXO to "manual_exo"
            3 -> Runtime.EXO to "external_preference"
            else -> if (media3Supported(url)) {
                // Archive takes priority over HLS, so an archive request for an m3u8 URL gets
                // "archive_media3".
                Runtime.EXO to when { archive -> "archive_media3"; isHls(url) -> "live_hls_fast_path"; else -> "media3_supported" }
            } else Runtime.EXO to "unsupported_media3_exo"
        }
        return Decision(requested, decision.first, decision.second)
    }

    fun resolve(engine: Int, url: String, archive: Boolean, live: Boolean): Runtime =
        choosePlaybackEngine(live, url, archive, engine, "", "")

    /** Always resolves to ExoPlayer/Media3. */
    fun choosePlaybackEngine(live: Boolean, url: String, archive: Boolean, engine: Int, manufacturer: String = "", model: String = ""): Runtime =
        decide(live, url, archive, engine, manufacturer, model).selected

    fun logPolicy(requested: String, selected: String, reason: String, url: String, archive: Boolean, tv: Boolean = false, manufacturer: String = "", model: String = "") {
        // Manufacturer is cut to 20 characters and model to 24 before both go to the log helper.
        PlaybackLogHelper.appendAndLogEvent(
            StringBuilder("requested=$requested selected=$selected reason=$reason hls=${isHls(url)} " +
                "archive=$archive media3=${media3Supported(url)} tv=$tv device=${manufacturer.take(20)}/"),
            model.take(24), PlaybackLog, "ENGINE_POLICY"
        )
    }

    fun logFinal(requested: String, selected: String, reason: String, channel: String, url: String, isLive: Boolean, hlsStream: Boolean, tv: Boolean) {
        PlaybackLogHelper.appendAndLogEvent(
            StringBuilder("requested=$requested selected=$selected reason=$reason channel=${channel.take(40)} " +
                "url=${PlaybackLog.redactUrl(url)} isLive=$isLive isHls=$hlsStream contentType=${if (isLive) "LIVE" else "ARCHIVE"} device="),
            if (tv) "tv" else "phone", PlaybackLog, "ENGINE_POLICY_FINAL"
        )
        FastZapTrace.onEngineSelected(selected, reason)
    }

    fun media3Supported(url: String): Boolean {
        val u = url.trim().lowercase()
        if (!(u.startsWith("http://") || u.startsWith("https://"))) return false
        // The .ts test needs the extension at the end or before a query, so "/a.ts?x=1" matches
        // and "/a.tsx" does not.
        return isHls(u) || u.contains(".mpd") || u.contains(".mp4") || Pattern.compile("\\.ts(\\?|$)").matcher(u).find()
    }

    fun isHls(url: String): Boolean {
        val u = url.lowercase()
        // A "/channel/" path counts as HLS even without m3u8, and the "http" prefix also covers
        // https.
        return u.startsWith("http") && (u.contains("m3u8") || u.contains("/channel/"))
    }

    fun isLiveHls(url: String, live: Boolean = false): Boolean = isHls(url)

    fun isHeavyStream(codec: String, width: Int, height: Int, frameRate: Float): Boolean {
        val c = codec.uppercase()
        val max = maxOf(width, height)
        // For example, 1280x720 at 50 fps is heavy, while H.264 at 1920x1080 and 25 fps is not.
        return ((c.contains("HEVC") || c.contains("H265") || c.contains("H.265")) && width >= 1920 && height >= 1080) ||
            max >= 3840 || (frameRate >= 50f && max >= 1280)
    }
}
