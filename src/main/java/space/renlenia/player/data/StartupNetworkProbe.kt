/*
 * Listens to media transfers and, while armed for a channel zap, logs the first network request to
 * a media segment and the first byte received for it, each at most once per arm. Byte totals and
 * last-progress time are kept for both segments and playlists and are read through
 * lastByteProgressAgeMs and totalBytesTransferred. arm must be called before each zap to reset the
 * once-only flags and counters. disarm stops tracking without clearing them.
 */
package space.renlenia.player.data

import android.os.SystemClock
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/** Media segment HTTP transfer for the active channel zap. */
@UnstableApi
object StartupNetworkProbe : TransferListener {

  @Volatile private var armed = false
  @Volatile private var generation = 0
  @Volatile private var channel = ""
  @Volatile private var requestStartLogged = false
  @Volatile private var firstByteLogged = false
  @Volatile private var transferStartMs = 0L
  @Volatile private var totalBytes = 0L
  @Volatile private var lastByteProgressMs = 0L

  fun arm(channelName: String, generation: Int) {
    armed = true
    requestStartLogged = false
    firstByteLogged = false
    transferStartMs = 0L
    totalBytes = 0L
    lastByteProgressMs = 0L
    // The channel name is cut to 40 characters for the log lines.
    channel = channelName.take(40)
    this.generation = generation
  }

  fun disarm() {
    armed = false
  }

  /** ms since last progress; -1 if no bytes yet */
  fun lastByteProgressAgeMs(): Long {
    if (lastByteProgressMs <= 0L) return -1L
    return (SystemClock.elapsedRealtime() - lastByteProgressMs).coerceAtLeast(0L)
  }

  fun totalBytesTransferred(): Long = totalBytes

  private fun isMediaSegment(dataSpec: DataSpec): Boolean {
    val url = dataSpec.uri?.toString().orEmpty().lowercase()
    // Matching is by substring on the lowercased URL, so a URL such as ".../a.ts?x=1" counts as a
    // segment.
    return "/segment/" in url || ".ts" in url
  }

  private fun isPlaylist(dataSpec: DataSpec): Boolean {
    val url = dataSpec.uri?.toString().orEmpty().lowercase()
    // A /channel/ URL without segment markers is also treated as a playlist.
    return "m3u8" in url || ("/channel/" in url && ".ts" !in url && "/segment/" !in url)
  }

  override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
    if (!armed || !isNetwork || requestStartLogged) return
    if (!isMediaSegment(dataSpec)) return
    requestStartLogged = true
    transferStartMs = SystemClock.elapsedRealtime()
    val url = PlaybackLog.redactUrl(dataSpec.uri?.toString().orEmpty())
    val sinceClick = FastZapTrace.elapsedFromClick()
    PlaybackLog.event(
      "HTTP_REQUEST_START",
      "channel=$channel generation=$generation uri=$url +${sinceClick}ms",
    )
  }

  override fun onBytesTransferred(
    source: DataSource,
    dataSpec: DataSpec,
    isNetwork: Boolean,
    bytesTransferred: Int,
  ) {
    if (!armed || !isNetwork || bytesTransferred <= 0) return
    val segment = isMediaSegment(dataSpec)
    val playlist = isPlaylist(dataSpec)
    if (!segment && !playlist) return

    // Synchronized because += is a read-modify-write that @Volatile alone does not make atomic
    // across threads.
    synchronized(this) { totalBytes += bytesTransferred }
    lastByteProgressMs = SystemClock.elapsedRealtime()

    // Only segment bytes trigger the first-byte event; playlist bytes have already been added to
    // the totals above.
    if (firstByteLogged || !segment) return
    firstByteLogged = true

    FastZapTrace.onMediaSegmentFirstByte()
    val sinceReqMs =
      if (transferStartMs > 0L) SystemClock.elapsedRealtime() - transferStartMs else -1L
    PlaybackLog.event(
      "HTTP_FIRST_NETWORK_BYTE",
      buildString {
        append("channel=")
        append(channel)
        append(" generation=")
        append(generation)
        append(" bytesTransferred=")
        append(bytesTransferred)
        append(" totalBytes=")
        append(totalBytes)
        append(" since_request_ms=")
        append(sinceReqMs)
        append(" +")
        append(FastZapTrace.elapsedFromClick())
        append("ms")
        append(" uri=")
        append(PlaybackLog.redactUrl(dataSpec.uri?.toString().orEmpty()))
      },
    )
  }

  /**
   * Only the start and byte callbacks are tracked.
   */
  override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

  override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
}
