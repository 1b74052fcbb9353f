package space.renlenia.player.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.VideoSettings
import androidx.compose.material.icons.outlined.Cast
import androidx.compose.material.icons.rounded.Audiotrack
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.HighQuality
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import space.renlenia.player.CastHelper
import space.renlenia.player.FavFolderUi
import space.renlenia.player.FolderKind
import space.renlenia.player.FolderSel
import space.renlenia.player.MainActivity
import space.renlenia.player.PlayerListKeyBridge
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.ActivePlayerTracker
import space.renlenia.player.data.ArchiveRecovery
import space.renlenia.player.data.Channel
import space.renlenia.player.data.ChannelRecoveryStore
import space.renlenia.player.data.DecoderPolicy
import space.renlenia.player.data.DevicePerf
import space.renlenia.player.data.EpgIndex
import space.renlenia.player.data.ExoPlaybackDiagnostics
import space.renlenia.player.data.ExoTrackApi
import space.renlenia.player.data.FastLiveRecovery
import space.renlenia.player.data.FirstFrameLadder
import space.renlenia.player.data.HlsResolutionProbe
import space.renlenia.player.data.HlsTsStartupProbe
import space.renlenia.player.data.MediaStreamProbe
import space.renlenia.player.data.MediaTrackChoice
import space.renlenia.player.data.MultiAudioPathController
import space.renlenia.player.data.PlaybackCompat
import space.renlenia.player.data.PlaybackDiagHud
import space.renlenia.player.data.PlaybackLog
import space.renlenia.player.data.PlaybackNetworkTrace
import space.renlenia.player.data.PlaybackSessionTracker
import space.renlenia.player.data.PlayerFactory
import space.renlenia.player.data.PlaylistApi
import space.renlenia.player.data.Programme
import space.renlenia.player.data.SharedExoHolder
import space.renlenia.player.data.SharedPlayerViewHolder
import space.renlenia.player.data.SourceIdentity
import space.renlenia.player.data.TuneContext
import space.renlenia.player.data.VideoFpsResolver
import space.renlenia.player.data.displayTitle
import space.renlenia.player.data.formatBitsPerSecond
import space.renlenia.player.data.videoQualityLabel

private const val REPLAY_STALE_MS = 20_000L

/**
 * Cast route button — opens the Cast device chooser.
 *
 * Renders nothing when Cast isn't available on the device.
 */
@Composable
private fun CastRouteButton(
  modifier: Modifier = Modifier,
  tint: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.White,
) {
  val ctx = LocalContext.current
  // CastHelper.available decides whether the button exists at all, so callers can place it
  // unconditionally. The chooser uses the same context that was checked here.
  if (!CastHelper.available(ctx)) return
  androidx.compose.material3.IconButton(
    onClick = { CastHelper.showChooser(ctx) },
    modifier = modifier.size(40.dp),
  ) {
    // Chromecast — Material icon "Outlined.Cast".
    androidx.compose.material3.Icon(
      imageVector = androidx.compose.material.icons.Icons.Outlined.Cast,
      contentDescription = "Chromecast",
      modifier = Modifier.size(22.dp),
      tint = tint,
    )
  }
}

/**
 * Archive scrubber. Compose Material3 Slider over a 0..1 position; while
 * dragging it shows its own value instead of the external one.
 */
@Composable
private fun ArchiveScrubber(
  value: Float,
  accent: androidx.compose.ui.graphics.Color,
  onSeek: (Float) -> Unit,
  onSeekFinished: (Float) -> Unit,
  enabled: Boolean = true,
  edgeToEdge: Boolean = false,
) {
  // Remembered without keys, so the flag survives recomposition. It tells the slider whether to
  // show the finger's position or the one the caller supplies.
  var dragging by remember { mutableStateOf(false) }
  // Seeded once from the first external value. From then on it changes only through the
  // LaunchedEffect below, which follows value while no drag is in progress, or through
  // onValueChange during a drag.
  var local by remember { mutableFloatStateOf(value) }
  // Follow external position updates unless the user is dragging.
  androidx.compose.runtime.LaunchedEffect(value) {
    if (!dragging) local = value
  }
  // During a drag the thumb follows the finger even if the caller keeps sending the playback
  // position. Otherwise the thumb would jump back to the playhead between drag events.
  val v = if (dragging) local else value
  androidx.compose.material3.Slider(
    value = v.coerceIn(0f, 1f),
    onValueChange = { newV ->
      if (enabled) {
        // Any value change marks a drag as in progress, including a single tap on the track.
        // onValueChangeFinished then ends the drag and commits the value.
        dragging = true
        local = newV
        // onSeek fires on every movement, so callers receive a preview stream. Only onSeekFinished
        // is meant to commit. When enabled is false both callbacks are skipped.
        onSeek(newV)
      }
    },
    modifier = androidx.compose.ui.Modifier
      .fillMaxWidth()
      .padding(top = 2.dp)
      .then(if (edgeToEdge) androidx.compose.ui.Modifier.height(28.dp) else androidx.compose.ui.Modifier),
    enabled = enabled,
    onValueChangeFinished = {
      if (enabled) {
        // The flag is cleared before the commit so the next external value is followed again.
        // local still holds the last dragged position, which is the value committed rather than
        // the external one.
        dragging = false
        onSeekFinished(local)
      }
    },
    colors = androidx.compose.material3.SliderDefaults.colors(
      thumbColor = accent,
      activeTrackColor = accent,
      inactiveTrackColor = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.22f),
      disabledThumbColor = accent,
      disabledActiveTrackColor = accent,
      disabledInactiveTrackColor = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.22f),
    ),
  )
}

/**
 * Applies a track choice picked from TrackPickOverlay. kind "video" with a negative index restores
 * automatic selection and "text" with a negative index turns subtitles off. Any other kind is
 * treated as audio and the index is passed through unchanged, even when it is negative. After the
 * switch the track lists are re-read, the status line is cleared and the info banner may be shown.
 */
private fun applyTrack(
    player: ExoPlayer?,
    force: Boolean,
    scope: CoroutineScope,
    model: RenleNiaViewModel,
    audioTracks: MutableState<List<MediaTrackChoice>>,
    videoTracks: MutableState<List<MediaTrackChoice>>,
    subtitleTracks: MutableState<List<MediaTrackChoice>>,
    statusText: MutableState<String?>,
    osdPending: MutableState<Boolean>,
    osd: MutableState<Osd>,
    kind: String,
    index: Int,
) {
    if (player == null) return
    if (kind == "video") {
        // The -1 index comes from the extra "auto" row that trackRows prepends for video. Real
        // rows carry the ids the track API reported.
        if (index < 0) ExoTrackApi.setAutoVideoTrack(player) else ExoTrackApi.selectVideoTrack(player, index)
    } else if (kind == "text") {
        // For text the -1 row is the "off" entry from trackRows, so choosing it disables subtitles
        // instead of picking a track.
        if (index < 0) ExoTrackApi.disableSubtitles(player) else ExoTrackApi.selectSubtitleTrack(player, index)
    } else {
        ExoTrackApi.selectAudioTrack(player, index)
    }
    // The first refresh runs straight away so the picker state reflects the request even before
    // the player reports back.
    refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
    setStatusText(statusText, null)
    // force is true when the user chose from the picker, so the banner always comes back.
    // Otherwise it appears only when another caller flagged an OSD refresh as pending.
    if (force || isOsdPending(osdPending)) {
        setOsd(osd, Osd.Info)
    }
    // The player reports the new selection with a delay, so re-read the tracks a couple of times.
    scope.launch {
        // The two re-reads land about 200 ms and 900 ms after the switch; each replaces all three
        // lists.
        delay(200L)
        refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
        delay(700L)
        refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
    }
}

/**
 * Builds the shared diagnostic suffix for archive recovery log events. It never throws on a
 * missing or failing player: state falls back to "none" and positions to -1.
 */
internal fun archiveDiag(
    player: ExoPlayer?,
    source: String,
    reason: String,
    attempt: Int,
    httpCode: Int,
    archiveTs: Long,
): String {
    // A null player and any state value outside the four Player constants both map to "none".
    val playerState = when (player?.playbackState) {
        Player.STATE_IDLE -> "IDLE"
        Player.STATE_BUFFERING -> "BUFFERING"
        Player.STATE_READY -> "READY"
        Player.STATE_ENDED -> "ENDED"
        else -> "none"
    }
    // runCatching keeps an exception from a player that has already been torn down from breaking
    // the log line; -1 marks a position that could not be read.
    val positionMs = if (player != null) runCatching { player.currentPosition }.getOrDefault(-1L) else -1L
    val bufferedPositionMs = if (player != null) runCatching { player.bufferedPosition }.getOrDefault(-1L) else -1L
    // The source is logged through SourceIdentity.publicId, not as the raw URL.
    return "pid=${SourceIdentity.publicId(source)} reason=$reason attempt=$attempt playerState=$playerState" +
        " positionMs=$positionMs bufferedPositionMs=$bufferedPositionMs archiveTs=$archiveTs http=$httpCode"
}

/**
 * Returns how far archive playback has advanced, in ms: the committed part plus the time run since
 * archiveStart. Example: accumulated 60 000, archiveStart 1 000 000 and now 1 030 000 give 90 000.
 * It returns 0 when no archive is playing.
 */
internal fun archiveElapsed(
    model: RenleNiaViewModel,
    positionState: MutableLongState,
    archiveStart: MutableLongState,
    scrubbing: MutableState<Boolean>,
    accumulated: MutableLongState,
    nowMs: Long = currentPositionMs(positionState),
): Long {
    // For live playback there is no archive offset, so callers that add this to archiveTs never
    // see stale values.
    if (model.archiveTs == null) return 0L
    // The running part counts only while the clock was started (archiveStart > 0, which
    // setArchiveElapsed sets to 0 while paused) and no scrub is in progress, so a drag freezes the
    // elapsed value.
    val runningMs = if (archiveStartMs(archiveStart) > 0L && !isScrubbing(scrubbing)) {
        (nowMs - archiveStartMs(archiveStart)).coerceAtLeast(0L)
    } else {
        0L
    }
    return archiveAccumulatedMs(accumulated) + runningMs
}

/**
 * Maps a scrub fraction onto the programme's wall-clock span. Example: 0.25 of a programme from
 * 10:00 to 11:00 (3 600 000 ms) gives start + 900 000, which is 10:15. The fraction is clamped to
 * 0..1, and a zero or inverted span is treated as 1 ms so the result stays at the start.
 */
private fun archiveFracToMs(frac: Float, programme: Programme): Long {
    val durationMs = (programme.stopMs - programme.startMs).coerceAtLeast(1L)
    return programme.startMs + (frac.coerceIn(0f, 1f) * durationMs).toLong()
}

/**
 * Decides whether the archive recovery watchdog may act now. The raw flags and the time since the
 * watchdog's reference stamp go to ArchiveRecovery.allowWatchdog, which makes the decision.
 */
private fun archiveWatchdogOpen(
    player: ExoPlayer?,
    watchdogStart: MutableLongState,
    scrubbing: MutableState<Boolean>,
    recovering: MutableState<Boolean>,
    frozen: MutableState<Boolean>,
    switching: MutableState<Boolean>,
): Boolean {
    // A missing stamp (0 or less) is reported as 3000 ms since start, not as an enormous gap
    // measured from boot.
    val sinceStartMs = if (watchdogStartMs(watchdogStart) <= 0L) {
        3000L
    } else {
        SystemClock.elapsedRealtime() - watchdogStartMs(watchdogStart)
    }
    // playWhenReady != false counts a null player as wanting to play, so a missing player doesn't
    // on its own block recovery.
    return ArchiveRecovery.allowWatchdog(
        isScrubbing(scrubbing),
        isRecovering(recovering),
        isFrozen(frozen),
        sinceStartMs,
        isSwitching(switching),
        player?.playWhenReady != false,
    )
}

/**
 * model.aspect values match the resize modes VideoPane maps them to: 1 zoom, 2 fill, anything else
 * fit. The menu entry and the toast read this label.
 */
private fun aspectLabel(model: RenleNiaViewModel): String = when (model.aspect) {
    1 -> "${model.tr("aspect")}: ${model.tr("aspect_zoom")}"
    2 -> "${model.tr("aspect")}: ${model.tr("aspect_fill")}"
    else -> "${model.tr("aspect")}: ${model.tr("aspect_fit")}"
}

/**
 * Commits a scrubber fraction. It ends the scrub, clears the preview override so the bar follows
 * playback again, converts the fraction to an epoch-ms target and hands it to commitArchiveTo. Any
 * exception from the commit is swallowed after the override is cleared once more, so a failed seek
 * never leaves the bar stuck on the preview.
 */
internal fun commitArchiveFraction(
    programme: Programme?,
    model: RenleNiaViewModel,
    scrubbing: MutableState<Boolean>,
    fracOverride: MutableFloatState,
    channel: Channel,
    selection: DecoderPolicy.Selection,
    player: ExoPlayer?,
    archiveWindow: MutableLongState,
    session: MutableIntState,
    liveState: MutableState<LiveState>,
    archiveOffset: MutableLongState,
    accumulated: MutableLongState,
    seeking: MutableState<Boolean>,
    archiveStart: MutableLongState,
    seekPending: MutableState<Boolean>,
    frac: Float,
) {
    // The scrub flag is cleared first so archiveElapsed counts running time again when the commit
    // resolves immediately.
    setScrubbing(scrubbing, false)
    val clampedFrac = frac.coerceIn(0f, 1f)
    // -1 is the "no override" value that currentArchiveFrac and InfoBanner test for with >= 0.
    setArchiveFracOverride(fracOverride, -1f)
    try {
        if (programme != null) {
            // With a programme the fraction covers the programme's span (archiveFracToMs), and
            // commitArchiveTo clamps it again to the playable fragment.
            commitArchiveTo(
                channel, model, programme, selection, player, archiveWindow, session, liveState,
                archiveOffset, accumulated, seeking, archiveStart, seekPending,
                archiveFracToMs(clampedFrac, programme),
            )
        } else {
            // Without a programme and outside archive mode there is no base instant, so nothing is
            // committed.
            val archiveTs = model.archiveTs ?: return
            // Without a known archive length a two-hour window is assumed.
            val windowMs = if (archiveWindowMs(archiveWindow) > 3000L) archiveWindowMs(archiveWindow) else 7_200_000L
            // Example: archiveTs 1 700 000 000 s, a 7 200 000 ms window and 0.5 give 1 700 000 000
            // 000 + 3 600 000 ms.
            commitArchiveTo(
                channel, model, programme, selection, player, archiveWindow, session, liveState,
                archiveOffset, accumulated, seeking, archiveStart, seekPending,
                archiveTs * 1000L + (windowMs * clampedFrac).toLong(),
            )
        }
    } catch (e: Exception) {
        setArchiveFracOverride(fracOverride, -1f)
    }
}

/**
 * Moves archive playback to targetMs (epoch ms). The target is clamped to what can be played. It
 * returns to live when it reaches the live edge, seeks inside the current archive stream when the
 * target lies within it, and otherwise asks the model for a new archive tune from that second.
 * Errors are logged and rethrown to the caller.
 */
private fun commitArchiveTo(
    channel: Channel,
    model: RenleNiaViewModel,
    programme: Programme?,
    selection: DecoderPolicy.Selection,
    player: ExoPlayer?,
    archiveWindow: MutableLongState,
    session: MutableIntState,
    liveState: MutableState<LiveState>,
    archiveOffset: MutableLongState,
    accumulated: MutableLongState,
    seeking: MutableState<Boolean>,
    archiveStart: MutableLongState,
    seekPending: MutableState<Boolean>,
    targetMs: Long,
) {
    // Neither a channel with catch-up nor a running archive means no archive to move within.
    if (channel.catchupDays <= 0 && model.archiveTs == null) return
    val nowMs = System.currentTimeMillis()
    // With a programme the target is held between its start and fragmentEndMs, which stops short
    // of both the programme end and the present.
    val clampedMs = if (programme != null) {
        targetMs.coerceIn(programme.startMs, fragmentEndMs(programme))
    } else {
        val archiveTs = model.archiveTs ?: return
        val startMs = archiveTs * 1000L
        val windowMs = if (archiveWindowMs(archiveWindow) > 3000L) archiveWindowMs(archiveWindow) else 7_200_000L
        // Without a programme the range runs from the archive start to the start plus the window,
        // capped at now so the request never asks for the future.
        targetMs.coerceIn(startMs, (windowMs + startMs).coerceAtMost(nowMs))
    }
    // Targets within 2.5 s of the wall clock count as live.
    val liveEdgeMs = nowMs - 2500L
    // A target counts as live only when it is near now and the programme, if any, is still on air.
    // Past programmes always stay archive.
    val live = clampedMs >= liveEdgeMs && (programme == null || programme.stopMs > nowMs)
    PlaybackLog.event(
        "archive_scrub_commit",
        "session=${sessionId(session)} ts=${clampedMs / 1000} live=$live decoder=${selection.selected} engine=exo",
    )
    try {
        // Scrubbing to the live edge of the running programme leaves the archive. When playback is
        // already live there is nothing to do, and the function returns without a new tune.
        if (programme != null && clampedMs >= liveEdgeMs && programme.stopMs > nowMs) {
            // LiveState goes to TUNING only when the model accepted the switch, so a refused
            // switch keeps the current state.
            if (model.archiveTs != null && model.commitArchiveLive()) {
                setLiveState(liveState, LiveState.TUNING)
            }
            return
        }
        val archiveTs = model.archiveTs
        if (archiveTs != null) {
            val startMs = archiveTs * 1000L
            // The offset is measured from the recorded archive offset (seconds) when one is set,
            // else from the archive start. Example: start 10:00:00 and target 10:20:00 give 1 200
            // 000 ms.
            val offsetMs = clampedMs -
                (if (archiveOffsetSec(archiveOffset) > 0L) archiveOffsetSec(archiveOffset) * 1000L else startMs)
            // Reading duration is wrapped so a player failure is handled like an unknown duration,
            // which rules out the native seek.
            val duration = if (player != null) {
                try {
                    player.duration
                } catch (e: Exception) {
                    C.TIME_UNSET
                }
            } else {
                C.TIME_UNSET
            }
            // Seek inside the already loaded archive stream when the target lies within it.
            if (player != null && duration != C.TIME_UNSET && duration > 3000L && offsetMs in 0L..duration &&
                player.isCurrentMediaItemSeekable
            ) {
                PlaybackLog.event("archive_seek_native", "engine=exo offset_ms=$offsetMs dur_ms=$duration")
                player.seekTo(offsetMs)
                // The elapsed base is reset to the new distance from the archive start, so the
                // banner and fractions jump with the seek instead of waiting for the next tune.
                setArchiveElapsed(accumulated, seeking, archiveStart, clampedMs - startMs)
                setLiveState(liveState, LiveState.PLAYING)
                return
            }
        }
        // The model receives whole seconds; on success the screen marks a pending seek and shows
        // TUNING until the new stream plays.
        if (model.commitArchiveSeek(clampedMs / 1000L)) {
            setSeekPending(seekPending, true)
            setLiveState(liveState, LiveState.TUNING)
        }
    } catch (e: Exception) {
        PlaybackLog.event(
            "archive_scrub_error",
            "session=${sessionId(session)} msg=${(e.message ?: e.javaClass.simpleName).take(120)}",
        )
        // Rethrown after logging; commitArchiveFraction catches it and clears the preview
        // override.
        throw e
    }
}

/**
 * Returns the fraction the archive bar should show. A live scrub preview wins. Otherwise it is the
 * playhead inside the programme, or elapsed time over the archive window, or 0.
 */
internal fun currentArchiveFrac(
    programme: Programme?,
    model: RenleNiaViewModel,
    fracOverride: MutableFloatState,
    archiveWindow: MutableLongState,
    positionState: MutableLongState,
    archiveStart: MutableLongState,
    scrubbing: MutableState<Boolean>,
    accumulated: MutableLongState,
): Float {
    // Any value of 0 or more comes from previewArchiveFraction during a drag.
    if (archiveFracOverride(fracOverride) >= 0f) {
        return archiveFracOverride(fracOverride)
    }
    if (programme != null) {
        // The playhead is built from archiveTs (seconds) plus elapsed ms and clamped to the
        // programme, then divided by its span.
        return archivePlayFrac(
            programme,
            model.archiveTs,
            archiveWindowMs(archiveWindow),
            archiveElapsed(model, positionState, archiveStart, scrubbing, accumulated),
        )
    }
    // Example without a programme: 1 800 000 ms elapsed of a 7 200 000 ms window gives 0.25. A
    // zero window returns 0 rather than dividing by zero.
    if (model.archiveTs != null && archiveWindowMs(archiveWindow) > 0L) {
        return (archiveElapsed(model, positionState, archiveStart, scrubbing, accumulated).toFloat() /
            archiveWindowMs(archiveWindow)).coerceIn(0f, 1f)
    }
    return 0f
}

/**
 * Steps to the next audio track group, wrapping at the end, and shows the banner. With fewer than
 * two non-empty groups it does nothing.
 */
private fun cycleAudio(player: ExoPlayer?, osd: MutableState<Osd>) {
    if (player == null) return
    val audioGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && it.length > 0 }
    if (audioGroups.size < 2) return
    // When no group is selected the index is -1, which is raised to 0, so the second group is
    // chosen. Example with three groups and the third selected: (2 + 1) % 3 gives the first.
    val currentIndex = audioGroups.indexOfFirst { it.isSelected }
    val next = audioGroups[(currentIndex.coerceAtLeast(0) + 1) % audioGroups.size]
    // The override pins track 0 of the chosen group. The other parameters are kept through
    // buildUpon.
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setOverrideForType(TrackSelectionOverride(next.mediaTrackGroup, 0))
        .build()
    setOsd(osd, Osd.Info)
}

private fun doCycleAspect(model: RenleNiaViewModel, aspectText: MutableState<String>, osd: MutableState<Osd>) {
    // The label is rebuilt after the model changes mode, so the menu entry shows the new mode.
    model.cycleAspect()
    setAspectLabel(aspectText, aspectLabel(model))
    setOsd(osd, Osd.Info)
}

/**
 * Entry point for a stream that ended. When no switch, scrub or playback lock is active, a live
 * stream that ends within 10 s of starting to play is logged as an early end, and the same source
 * is then replayed through tryReplaySame.
 */
internal fun handleEndReached(
    model: RenleNiaViewModel,
    channel: Channel,
    switching: MutableState<Boolean>,
    scrubbing: MutableState<Boolean>,
    bufferingState: MutableFloatState,
    source: String,
    player: ExoPlayer?,
    scope: CoroutineScope,
    positionState: MutableLongState,
    frozen: MutableState<Boolean>,
    recovering: MutableState<Boolean>,
    playhead: MutableState<ArchiveRecovery.Playhead>,
    archiveOffset: MutableLongState,
    accumulated: MutableLongState,
    title: MutableState<String?>,
    session: MutableIntState,
    pending: MutableState<Boolean>,
    archiveStart: MutableLongState,
    liveSession: MutableIntState,
    liveState: MutableState<LiveState>,
    pendingReplay: MutableState<Boolean>,
    replayAt: MutableLongState,
    replayGen: MutableIntState,
    replayCount: MutableIntState,
    replaySource: String,
) {
    if (!isSwitching(switching) && !isScrubbing(scrubbing) && !model.playbackLocked) {
        val msSincePlaying = PlaybackSessionTracker.msSincePlaying()
        // msSincePlaying is checked for the half-open range 0..9 999, so a negative "never played"
        // value is not logged as an early end.
        if (model.archiveTs == null && msSincePlaying in 0L until 10_000L) {
            PlaybackLog.event(
                "LIVE_EARLY_END",
                "channel=${channel.name.take(40)} engine=exo ms_since_playing=$msSincePlaying" +
                    " buffering=${bufferingLevel(bufferingState).toInt()} generation=${model.playGen}",
            )
        }
        tryReplaySame(
            model, source, channel, player, scope, switching, positionState, scrubbing, frozen, recovering,
            playhead, archiveOffset, accumulated, title, session, pending, archiveStart, liveSession, liveState,
            pendingReplay, replayAt, replayGen, bufferingState, replayCount, replaySource,
        )
    }
}

private fun toggleFavorite(model: RenleNiaViewModel, channel: Channel) {
    model.toggleFav(channel.url)
}

private fun cycleAspectAction(model: RenleNiaViewModel, aspect: MutableState<String>, osd: MutableState<Osd>) {
    doCycleAspect(model, aspect, osd)
}

private fun openEpgAction(channel: Channel, model: RenleNiaViewModel, stagedFavs: MutableIntState, osd: MutableState<Boolean>, positionMs: MutableLongState, paused: MutableState<Osd>) {
    openEpg(channel, model, stagedFavs, osd, positionMs, paused, true)
}

private fun previewArchiveFractionAction(channel: Channel, model: RenleNiaViewModel, selection: DecoderPolicy.Selection, programme: Programme, scrubDragging: MutableState<Boolean>, seekGen: MutableIntState, scrubFrac: MutableFloatState, fraction: Float) {
    previewArchiveFraction(channel, model, selection, programme, scrubDragging, seekGen, scrubFrac, fraction)
}

private fun commitArchiveFractionAction(programme: Programme, model: RenleNiaViewModel, scrubDragging: MutableState<Boolean>, scrubFrac: MutableFloatState, channel: Channel, selection: DecoderPolicy.Selection, player: ExoPlayer, positionMs: MutableLongState, seekGen: MutableIntState, playing: MutableState<LiveState>, durationMs: MutableLongState, arcPos: MutableLongState, userPaused: MutableState<Boolean>, archiveRecAtMs: MutableLongState, archiveIssue: MutableState<Boolean>, fraction: Float) {
    commitArchiveFraction(programme, model, scrubDragging, scrubFrac, channel, selection, player, positionMs, seekGen, playing, durationMs, arcPos, userPaused, archiveRecAtMs, archiveIssue, fraction)
}

// Back key: closes the innermost open layer first; stops playback when nothing is left to close.
private fun handleBackAction(channelBlocked: Boolean, stopRequested: MutableState<Boolean>, pendingUrl: MutableState<String?>, osd: MutableState<Osd>, seekMs: MutableLongState, closeArmed: MutableState<Boolean>, listPage: MutableIntState, aspectAdjust: MutableState<Boolean>, volume: MutableFloatState, volumeVisible: MutableState<Boolean>, confirmOpen: MutableState<Boolean>, player: ExoPlayer, model: RenleNiaViewModel, playing: MutableState<Boolean>) {
    // Layers close from the most transient outward: stop confirmation, pending URL, guide start
    // prompt, armed close, menu or guide, the channel column of the list, the whole list, aspect
    // or volume adjust, and a confirm dialog. Only when none of them is open does Back stop
    // playback.
    if (isStopRequested(stopRequested)) {
        setStopRequested(stopRequested, false)
    } else if (getPendingUrl(pendingUrl) != null) {
        setPendingUrl(pendingUrl, null)
    } else if (getOsd(osd) == Osd.Epg && getSeekMs(seekMs) > 0L) {
        setSeekMs(seekMs, 0L)
    } else if (!channelBlocked && isCloseArmed(closeArmed)) {
        setCloseArmed(closeArmed, false)
    } else if (getOsd(osd) == Osd.Menu || getOsd(osd) == Osd.Epg) {
        setOsd(osd, Osd.Off)
    } else if (getOsd(osd) == Osd.List && getListPage(listPage) == 1) {
        setListPage(listPage, 0)
    } else if (getOsd(osd) == Osd.List) {
        setOsd(osd, Osd.Off)
    } else if (isAspectAdjust(aspectAdjust)) {
        // A volume value of 0 or more means the volume bar is on screen; -1 hides it.
        if (getVolume(volume) >= 0f) {
            setVolumeVisible(volumeVisible, false)
            setVolume(volume, -1f)
        }
        setAspectAdjust(aspectAdjust, false)
    } else if (isConfirmOpen(confirmOpen)) {
        setConfirmOpen(confirmOpen, false)
        setOsd(osd, Osd.Off)
    } else {
        stopPlay(player, model, playing)
    }
}

internal fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Installs or clears the Activity's page-key callback. It is set only while the channel list is
 * open, so at any other time the bridge holds null. At the call site the three ints are the
 * focused column and the folder and channel focus indices.
 */
private fun setPageKeyAction(overlayOsd: MutableState<Osd>, list: List<Pair<FolderSel, String>>, fav: List<Channel>, selection: MutableIntState, listPage: MutableIntState, stagedFavs: MutableIntState) {
    // Picker paging via the Activity key bridge.
    PlayerListKeyBridge.onPageKey =
        if (getOsd(overlayOsd) == Osd.List) {
            { keyCode: Int ->
                handlePageKey(list, fav, selection, listPage, stagedFavs, keyCode)
            }
        } else {
            null
        }
}

// Maps paging keys to list paging; returns false for keys it does not handle.
private fun handlePageKey(list: List<Pair<FolderSel, String>>, focus: List<Channel>, selection: MutableIntState, listPage: MutableIntState, stagedFavs: MutableIntState, keyCode: Int): Boolean {
    // Up keys page toward the start and down keys toward the end, 8 rows at a time through
    // pageList. Home and End jump to the first or last row. Any other key is returned as
    // unhandled.
    when (keyCode) {
                            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_NAVIGATE_PREVIOUS -> {
                                pageList(list, focus, selection, listPage, stagedFavs, true)
                            }
                            KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_NAVIGATE_NEXT -> {
                                pageList(list, focus, selection, listPage, stagedFavs, false)
                            }
                            KeyEvent.KEYCODE_MOVE_HOME -> {
                                pageList(list, focus, selection, listPage, stagedFavs, true, true)
                            }
                            KeyEvent.KEYCODE_MOVE_END -> {
                                pageList(list, focus, selection, listPage, stagedFavs, false, true)
                            }
                            else -> return false
                    }
    return true
}

/**
 * Clears the global page-key callback when the effect leaves or its keys change. Otherwise the
 * bridge would keep calling a lambda that captured an old list.
 */
private fun DisposableEffectScope.disposeEffect(): DisposableEffectResult {
    return onDispose {
        PlayerListKeyBridge.onPageKey = null
    }
}

internal fun getCurrentChannel(state: MutableState<Channel?>): Channel? {
    return state.value
}

internal fun setCurrentChannel(state: MutableState<Channel?>, channel: Channel?) {
    state.value = channel
}

private fun getSelectedChannel(state: MutableState<Channel?>): Channel? {
    return state.value
}

private fun setSelectedChannel(state: MutableState<Channel?>, channel: Channel?) {
    state.value = channel
}

internal fun isMenuOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isPlaying(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getPositionMs(state: MutableLongState): Long {
    return state.longValue
}

internal fun setPositionMs(state: MutableLongState, value: Long) {
    state.longValue = value
}

// State helpers of the screen's remembered values, one per name the handlers above and below use.
private fun isOsdPending(s: MutableState<Boolean>) = s.value
private fun setStatusText(s: MutableState<String?>, v: String?) { s.value = v }
private fun currentPositionMs(s: MutableLongState) = s.longValue
private fun archiveStartMs(s: MutableLongState) = s.longValue
private fun archiveAccumulatedMs(s: MutableLongState) = s.longValue
private fun watchdogStartMs(s: MutableLongState) = s.longValue
private fun archiveWindowMs(s: MutableLongState) = s.longValue
private fun archiveOffsetSec(s: MutableLongState) = s.longValue
private fun isScrubbing(s: MutableState<Boolean>) = s.value
private fun setScrubbing(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun isRecovering(s: MutableState<Boolean>) = s.value
private fun isFrozen(s: MutableState<Boolean>) = s.value
private fun isSwitching(s: MutableState<Boolean>) = s.value
private fun archiveFracOverride(s: MutableFloatState) = s.floatValue
private fun setArchiveFracOverride(s: MutableFloatState, v: Float) { s.floatValue = v }
private fun sessionId(s: MutableIntState) = s.intValue
private fun setLiveState(s: MutableState<LiveState>, v: LiveState) { s.value = v }
private fun setSeekPending(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setAspectLabel(s: MutableState<String>, v: String) { s.value = v }
private fun bufferingLevel(s: MutableFloatState) = s.floatValue
private fun isStopRequested(s: MutableState<Boolean>) = s.value
private fun setStopRequested(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun getPendingUrl(s: MutableState<String?>) = s.value
private fun setPendingUrl(s: MutableState<String?>, v: String?) { s.value = v }
private fun getSeekMs(s: MutableLongState) = s.longValue
private fun setSeekMs(s: MutableLongState, v: Long) { s.longValue = v }
private fun isCloseArmed(s: MutableState<Boolean>) = s.value
private fun setCloseArmed(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun getListPage(s: MutableIntState) = s.intValue
private fun setListPage(s: MutableIntState, v: Int) { s.intValue = v }
private fun isAspectAdjust(s: MutableState<Boolean>) = s.value
private fun setAspectAdjust(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun getVolume(s: MutableFloatState) = s.floatValue
private fun setVolume(s: MutableFloatState, v: Float) { s.floatValue = v }
private fun setVolumeVisible(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun isConfirmOpen(s: MutableState<Boolean>) = s.value
private fun setConfirmOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setArchiveIssue(s: MutableState<String?>, v: String?) { s.value = v }
private fun setPageIndex(s: MutableIntState, v: Int) { s.intValue = v }
private fun resetPositionMs(s: MutableLongState, v: Long) { s.longValue = v }
private fun getArchiveMode(s: MutableIntState) = s.intValue
private fun getPlayheadState(s: MutableState<ArchiveRecovery.Playhead>) = s.value
private fun setPlayheadState(s: MutableState<ArchiveRecovery.Playhead>, v: ArchiveRecovery.Playhead) { s.value = v }
private fun getCommittedMs(s: MutableLongState) = s.longValue
private fun getChainMs(s: MutableLongState) = s.longValue
private fun isClosing(s: MutableState<Boolean>) = s.value
private fun getRecoverToken(s: MutableIntState) = s.intValue
private fun setReplayInProgress(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun getArchiveError(s: MutableState<String?>) = s.value
private fun setArchiveError(s: MutableState<String?>, v: String?) { s.value = v }
private fun isPaused(s: MutableState<Boolean>) = s.value
private fun liveStateOf(s: MutableState<LiveState>) = s.value
private fun trackIndexOf(s: MutableIntState) = s.intValue
private fun setStopped(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setResumedAt(s: MutableLongState, v: Long) { s.longValue = v }
private fun setFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readAudioTracks(s: MutableState<List<MediaTrackChoice>>) = s.value
private fun readSubtitleTracks(s: MutableState<List<MediaTrackChoice>>) = s.value
private fun audioTracks(s: MutableState<List<MediaTrackChoice>>) = s.value
private fun videoTracks(s: MutableState<List<MediaTrackChoice>>) = s.value
private fun subtitleTracks(s: MutableState<List<MediaTrackChoice>>) = s.value
private fun setTrackHint(s: MutableState<String>, v: String) { s.value = v }
private fun setPendingChannel(s: MutableState<Channel?>, v: Channel?) { s.value = v }
private fun setMoveTarget(s: MutableState<Channel?>, v: Channel?) { s.value = v }
private fun setPanelVisible(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setSheetOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setTrackKey(s: MutableState<String?>, v: String?) { s.value = v }

private fun unitActionNoOp() {
}

// Manual retry of an archive item: reset its recovery state, clear the issue and reschedule recovery.
private fun manualRetryArchive(cur: String, archiveIssue: MutableState<String?>, model: RenleNiaViewModel, player: ExoPlayer, scope: CoroutineScope, playing: MutableState<Boolean>, arcPos: MutableLongState, userPaused: MutableState<Boolean>, keepPaintedOverlay: MutableState<Boolean>, everPlayed: MutableState<Boolean>, liveHardStall: MutableState<ArchiveRecovery.Playhead>, archiveRecCount: MutableLongState, archiveRecAtMs: MutableLongState, archiveAttempt: MutableIntState, manualReenter: MutableState<Boolean>) {
    // manual = true lets scheduleArchiveRecovery pass the watchdog gate both before scheduling and
    // again after the delay. The manual reset in ArchiveRecovery clears that source's recovery
    // state first, so the attempt count starts over.
    ArchiveRecovery.manualReset(SourceIdentity.publicId(cur))
    setArchiveIssue(archiveIssue, null)
    scheduleArchiveRecovery(model, cur, player, scope, playing, arcPos, userPaused, keepPaintedOverlay, everPlayed, liveHardStall, archiveRecCount, archiveRecAtMs, archiveIssue, archiveAttempt, manualReenter, reason = "manual_retry", manual = true)
}

// Manual retry of a live channel: clear its recovery state and replay the same source.
private fun manualRetryReplay(cur: String, archiveIssue: MutableState<String?>, pageIndex: MutableIntState, arcPos: MutableLongState, model: RenleNiaViewModel, ch: Channel, player: ExoPlayer, scope: CoroutineScope, playing: MutableState<Boolean>, live: MutableLongState, userPaused: MutableState<Boolean>, keepPaintedOverlay: MutableState<Boolean>, everPlayed: MutableState<Boolean>, liveHardStall: MutableState<ArchiveRecovery.Playhead>, holdPageMs: MutableLongState, livePos: MutableLongState, liveStallCount: MutableIntState, manualReenter: MutableState<Boolean>, liveRecovering: MutableState<LiveState>, refreshing: MutableState<Boolean>, refreshBumpMs: MutableLongState, manualRefreshGen: MutableIntState, fastLiveCount: MutableFloatState, liveHttpCount: MutableIntState) {
    setArchiveIssue(archiveIssue, null)
    // Both recovery stores are cleared for this source so shouldStopAutoRecovery, retry-after and
    // give-up counters start fresh for the retry.
    ChannelRecoveryStore.clearChannel(SourceIdentity.publicId(cur))
    FastLiveRecovery.clearChannel(SourceIdentity.publicId(cur))
    // At the call site these two are the slow-retry counter and the time of the last replay.
    // Zeroing them lets tryReplaySame pass its cooldown and slow-wait checks at once.
    setPageIndex(pageIndex, 0)
    resetPositionMs(arcPos, 0L)
    // The "manual_retry" reason starts with "manual_", which skips the slow-reconnect wait when
    // the fast ladder reports that it gave up.
    tryReplaySame(model, cur, ch, player, scope, playing, live, userPaused, keepPaintedOverlay, everPlayed, liveHardStall, holdPageMs, livePos, archiveIssue, liveStallCount, manualReenter, arcPos, pageIndex, liveRecovering, refreshing, refreshBumpMs, manualRefreshGen, fastLiveCount, liveHttpCount, "manual_retry")
}

private fun stopPlayAction(player: ExoPlayer, model: RenleNiaViewModel, playing: MutableState<Boolean>) {
    stopPlay(player, model, playing)
}

private fun hideMenuAction(closeArmed: MutableState<Boolean>) {
    setCloseArmed(closeArmed, true)
}

private fun togglePlayAction(player: ExoPlayer, playing: MutableState<Boolean>) {
    togglePlay(player, playing)
}

private fun showMenuAction(closeMenu: MutableState<Boolean>) {
    setStopRequested(closeMenu, true)
}

private fun zapAction(model: RenleNiaViewModel, step: Int) {
    model.zap(step)
}

private fun programmeAction(model: RenleNiaViewModel, ch: Channel, p: Programme) {
    playProgrammeFromUi(model, ch, p)
}

private fun tapAudioMenuAction(scope: CoroutineScope, model: RenleNiaViewModel, player: ExoPlayer, playing: MutableState<List<MediaTrackChoice>>, paused: MutableState<List<MediaTrackChoice>>, trackToast: MutableState<List<MediaTrackChoice>>, osd: MutableState<String>, menuOpen: MutableState<String?>, keepPaintedOverlay: MutableState<Osd>) {
    tapAudio(scope, model, player, playing, paused, trackToast, osd, menuOpen, keepPaintedOverlay)
}

private fun tapVideoMenuAction(scope: CoroutineScope, model: RenleNiaViewModel, player: ExoPlayer, playing: MutableState<List<MediaTrackChoice>>, paused: MutableState<List<MediaTrackChoice>>, trackToast: MutableState<List<MediaTrackChoice>>, osd: MutableState<String>, menuOpen: MutableState<String?>, keepPaintedOverlay: MutableState<Osd>) {
    tapVideo(scope, model, player, playing, paused, trackToast, osd, menuOpen, keepPaintedOverlay)
}

private fun tapSubsMenuAction(scope: CoroutineScope, model: RenleNiaViewModel, player: ExoPlayer, playing: MutableState<List<MediaTrackChoice>>, paused: MutableState<List<MediaTrackChoice>>, trackToast: MutableState<List<MediaTrackChoice>>, osd: MutableState<String>, menuOpen: MutableState<String?>, keepPaintedOverlay: MutableState<Osd>) {
    tapSubs(scope, model, player, playing, paused, trackToast, osd, menuOpen, keepPaintedOverlay)
}

private fun manualRetryArchiveMenu(cur: String, archiveIssue: MutableState<String?>, model: RenleNiaViewModel, player: ExoPlayer, scope: CoroutineScope, playing: MutableState<Boolean>, arcPos: MutableLongState, userPaused: MutableState<Boolean>, keepPaintedOverlay: MutableState<Boolean>, everPlayed: MutableState<Boolean>, liveHardStall: MutableState<ArchiveRecovery.Playhead>, archiveRecCount: MutableLongState, archiveRecAtMs: MutableLongState, archiveAttempt: MutableIntState, manualReenter: MutableState<Boolean>) {
    ArchiveRecovery.manualReset(SourceIdentity.publicId(cur))
    setArchiveIssue(archiveIssue, null)
    scheduleArchiveRecovery(model, cur, player, scope, playing, arcPos, userPaused, keepPaintedOverlay, everPlayed, liveHardStall, archiveRecCount, archiveRecAtMs, archiveIssue, archiveAttempt, manualReenter, reason = "manual_retry", manual = true)
}

// This file holds a slice of the player screen's top-level helpers: the lambda
// handlers, list builders and state accessors that the screen wires together.

private fun LazyListScope.channelListContent(
    channels: List<Channel>, model: RenleNiaViewModel, palette: TapPalette, selectedIndex: MutableIntState,
    focusIndex: MutableIntState, expandedState: MutableState<*>, listState: MutableState<*>,
    header: @Composable LazyItemScope.() -> Unit,
    itemContent: @Composable LazyItemScope.(index: Int, channel: Channel) -> Unit,
) {
    item { header() }
    itemsIndexed(channels) { index, channel -> itemContent(index, channel) }
}

private fun LazyListScope.keyedChannelListContent(
    channels: List<Channel>,
    model: RenleNiaViewModel,
    channel: Channel?,
    enabled: Boolean,
    selectedIndex: MutableIntState,
    firstState: MutableState<*>,
    secondState: MutableState<*>,
    thirdState: MutableState<*>,
    fourthState: MutableState<*>,
    itemContent: @Composable LazyItemScope.(index: Int, channel: Channel) -> Unit,
) {
    itemsIndexed(channels, key = { index, item -> channelKey(index, item) }) { index, item -> itemContent(index, item) }
}

// Item key: list position plus stream URL.
private fun channelKey(index: Int, channel: Channel): Any = "$index|${channel.url}"

private fun closeChannelDialog(pendingChannel: MutableState<Channel?>) {
    setPendingChannel(pendingChannel, null)
}

private fun playChannelAndClose(model: RenleNiaViewModel, channel: Channel, pendingChannel: MutableState<Channel?>, osd: MutableState<Osd>) {
    // The model starts the channel, the action sheet is closed and the OSD is hidden, so the new
    // channel plays with no overlay.
    model.playChannel(channel)
    setPendingChannel(pendingChannel, null)
    setOsd(osd, Osd.Off)
}

private fun toggleMarkAndClose(model: RenleNiaViewModel, channel: Channel, pendingChannel: MutableState<Channel?>) {
    model.toggleMark(channel.url)
    setPendingChannel(pendingChannel, null)
}

private fun openGuideAndClose(model: RenleNiaViewModel, channel: Channel, pendingChannel: MutableState<Channel?>) {
    model.openGuide(channel)
    setPendingChannel(pendingChannel, null)
}

/**
 * Hands the stream URL to any app that can view video, through the system chooser. NEW_TASK is
 * added because the context is not guaranteed to be an Activity. A failure to start, for example
 * when no app can handle the URL, is ignored, and the sheet closes either way.
 */
private fun shareChannel(context: android.content.Context, model: RenleNiaViewModel, channel: Channel, pendingChannel: MutableState<Channel?>) {
    try {
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
            setDataAndType(android.net.Uri.parse(channel.url), "video/*")
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(android.content.Intent.createChooser(intent, model.tr("ext_player")))
    } catch (_: Exception) {}
    setPendingChannel(pendingChannel, null)
}

private fun toggleFavAndClose(model: RenleNiaViewModel, channel: Channel, pendingChannel: MutableState<Channel?>) {
    model.toggleFav(channel.url)
    setPendingChannel(pendingChannel, null)
}

private fun blockChannelAndClose(model: RenleNiaViewModel, channel: Channel, pendingChannel: MutableState<Channel?>) {
    model.requestBlockChannel(channel.url)
    setPendingChannel(pendingChannel, null)
}

private fun selectMoveChannel(channel: Channel, moveTarget: MutableState<Channel?>, pendingChannel: MutableState<Channel?>) {
    setMoveTarget(moveTarget, channel)
    setPendingChannel(pendingChannel, null)
}

private fun startReorderAndClose(model: RenleNiaViewModel, channel: Channel, pendingChannel: MutableState<Channel?>) {
    model.startReorderChannel(channel)
    setPendingChannel(pendingChannel, null)
}

private fun moveToFavFolderAndClose(model: RenleNiaViewModel, channel: Channel, pendingChannel: MutableState<Channel?>) {
    // The move-to picker receives the channel URL and the favourite folder currently open, which
    // is null outside a folder.
    model.setFavFolderUi(FavFolderUi.MoveTo(channel.url, model.currentFavFolderIdOrNull()))
    setPendingChannel(pendingChannel, null)
}

private fun removeFromFavFolderAndClose(model: RenleNiaViewModel, channel: Channel, pendingChannel: MutableState<Channel?>) {
    model.removeChannelFromCurrentFavFolder(channel.url)
    setPendingChannel(pendingChannel, null)
}

private fun clearMoveTarget(moveTarget: MutableState<Channel?>) {
    setMoveTarget(moveTarget, null)
}

private fun togglePlayback(player: ExoPlayer, isPlaying: MutableState<Boolean>) {
    togglePlay(player, isPlaying)
}

private fun hideRecentPanel(panelVisible: MutableState<Boolean>) {
    setPanelVisible(panelVisible, false)
}

private fun hideFavPanel(panelVisible: MutableState<Boolean>) {
    setPanelVisible(panelVisible, false)
}

private fun openEpgFor(channel: Channel, model: RenleNiaViewModel, selectedIndex: MutableIntState, pendingChannel: MutableState<Boolean>, elapsedMillis: MutableLongState, osd: MutableState<Osd>) {
    openEpg(channel, model, selectedIndex, pendingChannel, elapsedMillis, osd, true)
}

private fun togglePlaybackFromOsd(player: ExoPlayer, isPlaying: MutableState<Boolean>) {
    togglePlay(player, isPlaying)
}

private fun stopAndClose(player: ExoPlayer, model: RenleNiaViewModel, isPlaying: MutableState<Boolean>) {
    stopPlay(player, model, isPlaying)
}

private fun zapPrevious(model: RenleNiaViewModel, osd: MutableState<Osd>) {
    // Zapping brings up the banner so the new channel's name and programme are shown.
    model.zap(-1)
    setOsd(osd, Osd.Info)
}

private fun zapNext(model: RenleNiaViewModel, osd: MutableState<Osd>) {
    model.zap(1)
    setOsd(osd, Osd.Info)
}

private fun toggleFavFromList(model: RenleNiaViewModel, channel: Channel) {
    model.toggleFav(channel.url)
}

private fun openSheet(sheetOpen: MutableState<Boolean>) {
    setSheetOpen(sheetOpen, true)
}

private fun cycleAspect(model: RenleNiaViewModel, aspectName: MutableState<String>, osd: MutableState<Osd>) {
    doCycleAspect(model, aspectName, osd)
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun openUpdatePromptAction(model: RenleNiaViewModel) {
    model.openUpdatePrompt()
}

private fun LazyListScope.groupListContent(
    channels: List<Channel>,
    selectedIndex: MutableIntState,
    itemContent: @Composable LazyItemScope.(index: Int, channel: Channel) -> Unit,
) {
    itemsIndexed(channels) { index, channel -> itemContent(index, channel) }
}

private fun LazyListScope.groupedChannelContent(
    channels: List<Channel>,
    model: RenleNiaViewModel,
    channel: Channel?,
    palette: TapPalette,
    favorites: List<Channel>,
    elapsedMillis: Long,
    resumeMillis: Long,
    selectedIndex: MutableIntState,
    headerMillis: MutableLongState,
    rowMillis: MutableLongState,
    focusIndex: MutableIntState,
    pendingChannel: MutableState<Channel?>,
    moveTarget: MutableState<Channel?>,
    emptyContent: @Composable LazyItemScope.() -> Unit,
    itemContent: @Composable LazyItemScope.(index: Int, channel: Channel) -> Unit,
) {
    // The placeholder row is only shown when there is nothing to list.
    if (channels.isEmpty()) {
        item { emptyContent() }
    }
    itemsIndexed(channels) { index, item -> itemContent(index, item) }
}

private fun requestUnlockAction(model: RenleNiaViewModel) {
    model.requestUnlockPlay()
}

private fun readIndex(state: MutableIntState): Int = state.intValue

private fun writeIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun closeSheet(sheetOpen: MutableState<Boolean>) {
    setSheetOpen(sheetOpen, false)
}

private fun clearTrackKey(trackKey: MutableState<String?>) {
    setTrackKey(trackKey, null)
}

// Hosts the shared PlayerView; the view is parked on release instead of being torn down.
@Composable
fun VideoPane(
    player: ExoPlayer,
    resizeMode: Int,
    channelName: String,
    connected: Boolean,
    onSurfaceBeforeAttach: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Hosts the player view inside Compose. The factory takes the view from
    // SharedPlayerViewHolder, which may return a parked instance, and binds it to the player.
    // onRelease only logs the detach, so the parked view stays available to the next screen.
    // update reapplies player and resize mode on every recomposition, so aspect changes take
    // effect without creating a new view.
    AndroidView(
        factory = { ctx ->
            val holder = SharedPlayerViewHolder
            val reused = holder.peek() != null
            onSurfaceBeforeAttach()
            val view = holder.obtain(ctx)
            view.setKeepContentOnPlayerReset(true)
            view.player = player
            view.resizeMode = resizeMode
            val surfaceId = System.identityHashCode(view)
            view.tag = surfaceId
            if (!reused) {
                // The holder is checked with peek before obtain, because obtain always returns a
                // view and so cannot tell a fresh view from a reused one.
                SharedExoHolder.noteSurfaceCreated(surfaceId)
            } else {
                // onSurfaceBeforeAttach runs before obtain, so callers can prepare before the view
                // is attached or re-attached.
                SharedExoHolder.noteSurfaceReattached(surfaceId)
            }
            val reason = if (reused) "player_view_reused" else "player_view_created"
            PlaybackLog.event(
                "VIDEO_SURFACE_BIND",
                "surfaceId=$surfaceId valid=true action=attach reason=$reason channel=${channelName.take(40)}"
            )
            PlaybackLog.event(
                "VIDEO_SURFACE_DIAG",
                "${if (reused) "reused" else "created"}=true surfaceId=$surfaceId channel=${channelName.take(40)}"
            )
            view
        },
        modifier = modifier,
        onRelease = { view ->
            val surfaceId = (view.tag as? Int) ?: System.identityHashCode(view)
            PlaybackLog.event(
                "VIDEO_SURFACE_BIND",
                "surfaceId=$surfaceId valid=true action=detach reason=park_keep_surface channel=${channelName.take(40)}"
            )
            PlaybackLog.event(
                "VIDEO_SURFACE_DIAG",
                "parked=true surfaceId=$surfaceId channel=${channelName.take(40)}"
            )
        },
        update = { view ->
            view.player = player
            view.resizeMode = resizeMode
            view.setKeepContentOnPlayerReset(true)
        },
    )
}

/**
 * Runs one step of the first-frame ladder on the player. It applies the step's compat or decoder
 * setting, reloads or repositions, sets playWhenReady and logs the result. An exception is logged
 * as a failed step and not rethrown.
 */
private fun applyLadderAction(
    player: ExoPlayer,
    action: FirstFrameLadder.Action,
    url: String,
    channelName: String,
    generation: Int
) {
    val sourceKey = SourceIdentity.sourceKey(url)
    try {
        when (action.step) {
            FirstFrameLadder.Step.HLS_COMPAT -> {
                // The HLS compat profile is set before the item is re-set, so the reload uses it.
                // With no current item the step returns early and logs nothing.
                PlaybackCompat.setHlsCompat(action.hlsCompat)
                val currentMediaItem = player.currentMediaItem ?: return
                player.setMediaItem(currentMediaItem, true)
                player.prepare()
            }
            FirstFrameLadder.Step.DECODER_FALLBACK -> {
                // stop followed by prepare runs the load again with the decoder mode just stored
                // in PlaybackCompat, and keeps the same media item.
                PlaybackCompat.decoderMode = action.decoderMode
                player.stop()
                player.prepare()
            }
            FirstFrameLadder.Step.SEEK_DEFAULT_PREPARE -> {
                // Jumps to the default position (for live, the default live position) and prepares
                // again.
                player.seekToDefaultPosition()
                player.prepare()
            }
            // A full reload is not done here; the step only leads on to playWhenReady and the log
            // line.
            FirstFrameLadder.Step.FULL_RELOAD -> Unit
        }
        player.playWhenReady = true
        PlaybackLog.event(
            "FIRST_FRAME_LADDER_EXEC",
            "channel=${channelName.take(40)} sourceKey=$sourceKey generation=$generation " +
                "step=${action.step} decoderMode=${PlaybackCompat.decoderMode} " +
                "hlsCompat=${PlaybackCompat.hlsCompatProfile} result=done"
        )
    } catch (e: Exception) {
        PlaybackLog.event(
            "FIRST_FRAME_LADDER_EXEC",
            "channel=${channelName.take(40)} sourceKey=$sourceKey generation=$generation " +
                "step=${action.step} result=error err=${(e.message ?: e.javaClass.simpleName).take(60)}"
        )
    }
}

/**
 * Restarts a live stream at a keyframe chosen by the HLS/TS startup probe. It logs where the start
 * was aimed and why, re-sets the media item with the probe's offset, prepares and plays, then
 * arranges a one-shot seek back from the live edge once the live window is known. Any failure is
 * dropped.
 */
internal fun applyBootstrapRecovery(
    player: ExoPlayer,
    url: String,
    channelName: String,
    generation: Int,
    recovery: HlsTsStartupProbe.KeyframeRecovery,
    reason: String,
    streamIndex: Int,
    channelKey: String
) {
    val seekMs = recovery.offsetMs
    val sourceKey = SourceIdentity.sourceKey(url)
    val liveOffset = runCatching { player.currentLiveOffset }.getOrNull()
    // The current live offset, or -1 when the player can't report one; it is logged only as the
    // starting point.
    val positionMs = if (liveOffset != null && liveOffset != C.TIME_UNSET) liveOffset else -1L
    // The strategy label prefers a verified random-access point, then a playlist-boundary retry.
    val strategy = if (recovery.verified) "verified_rap" else if (recovery.playlistBoundary) "playlist_boundary_retry" else "unknown"
    PlaybackLog.event(
        "VIDEO_BOOTSTRAP_TARGET",
        "channelName=${channelName.take(40)} sourceKey=$sourceKey generation=$generation " +
            "playlistSequence=${recovery.selectedSequence} segmentsBack=${recovery.segmentsScanned} " +
            "mediaStartMs=$seekMs idrOffset=${recovery.firstIdrOffset} idrPts=${recovery.firstIdrPts} " +
            "verified=${recovery.verified} strategy=$strategy"
    )
    PlaybackLog.event(
        "KEYFRAME_START_RECOVERY",
        "generation=${generation} channel=${channelName.take(40)} sourceKey=${sourceKey} " +
            "fromPositionMs=${positionMs} targetPositionMs=${seekMs} segmentsBack=${recovery.segmentsScanned} " +
            "firstValidIdrPts=${recovery.firstIdrPts} firstValidIdrOffset=${recovery.firstIdrOffset} " +
            "attempt=1 verified=${recovery.verified} playlistBoundary=${recovery.playlistBoundary} " +
            "probeResult=${recovery.probeResult} reason=${reason}"
    )
    try {
        // Track overrides for the channel are cleared before the new item and again after prepare,
        // so the restart starts without a forced track selection.
        PlayerFactory.clearChannelTrackOverrides(player, channelKey)
        player.setMediaItem(
            PlayerFactory.mediaItem(url, streamIndex, true, seekMs, channelName),
            true
        )
        player.prepare()
        player.playWhenReady = true
        // The probe's offsetMs is reused as the distance back from the live edge;
        // scheduleLiveBootstrapSeek ignores offsets under 8 s.
        scheduleLiveBootstrapSeek(player, seekMs, generation, sourceKey, reason)
        PlayerFactory.clearChannelTrackOverrides(player, channelKey)
        player.volume = 1f
        // selectedTrack in the log is the number of audio tracks the API currently lists.
        val audio = ExoTrackApi.audioTracks(player)
        PlaybackLog.event(
            "AUDIO_STATE_AFTER_VIDEO_RECOVERY",
            "sourceKey=${sourceKey} generation=${generation} rendererEnabled=true " +
                "selectedTrack=${audio.size} mime=${audio.firstOrNull()?.codec ?: ""} muted=false volume=${player.volume}"
        )
    } catch (e: Exception) {
        // Recovery failures are ignored.
    }
}

private fun archiveHeadLabel(model: RenleNiaViewModel, headMs: Long, withDay: Boolean): String {
    // The head time is passed through model.epgShowMs before formatting, the same mapping the edge
    // labels use, so all three labels agree.
    val epgShowMs = model.epgShowMs(headMs)
    return if (withDay) "${epgDayHeader(epgShowMs)}, ${hhmm(epgShowMs)}" else hhmm(epgShowMs)
}

/**
 * Gives the epoch-ms instant the archive bar's head stands on. A scrub fraction of 0 or more is
 * mapped into the programme: 0.5 of 10:00–11:00 gives 10:30. A negative fraction uses the playback
 * playhead.
 */
private fun archiveHeadMs(
    programme: Programme,
    anchorMs: Long?,
    positionMs: Long,
    nowMs: Long,
    frac: Float
): Long {
    if (frac >= 0f) {
        val durationMs = (programme.stopMs - programme.startMs).coerceAtLeast(1L)
        val startMs = programme.startMs.toFloat()
        // The upper bound is raised to at least startMs, because coerceIn throws when its range is
        // empty, as it would be for an inverted programme.
        return (frac.coerceIn(0f, 1f) * durationMs + startMs).toLong()
            .coerceIn(programme.startMs, programme.stopMs.coerceAtLeast(programme.startMs))
    }
    return playheadMs(programme, anchorMs, positionMs, nowMs)
}

private fun archivePlayFrac(programme: Programme?, anchorMs: Long?, referenceMs: Long, positionMs: Long): Float {
    if (programme == null) {
        return 0f
    }
    // anchorMs is the archive start in seconds; playheadMs adds the elapsed ms, falls back to the
    // current time when no anchor is known, and clamps to the programme.
    val playhead = playheadMs(programme, anchorMs, positionMs, System.currentTimeMillis())
    val durationMs = (programme.stopMs - programme.startMs).coerceAtLeast(1L)
    // Example: playhead 10:45 in 10:00–11:00 gives 0.75. Inverted programmes use a 1 ms span and
    // clamp to 0..1.
    return ((playhead - programme.startMs).toFloat() / durationMs).coerceIn(0f, 1f)
}

/**
 * Builds the corner label shown after zapping, "W×H · fps · HW/SW". The fps part comes from
 * VideoFpsResolver and is left out when the rate is 1 or less, meaning unknown.
 */
internal fun buildZapQualityLabel(width: Int, height: Int, fps: Float, hardware: Boolean): String {
    val builder = StringBuilder()
    builder.append(width)
    builder.append('\u00d7')
    builder.append(height)
    if (fps > 1f) {
        builder.append(" \u00b7 ")
        builder.append(VideoFpsResolver.formatFpsLabel(fps))
        builder.append(" fps")
    }
    return builder.append(if (hardware) " \u00b7 HW" else " \u00b7 SW").toString()
}

private fun codecHintFromMime(mime: String?): String {
    // A null MIME becomes an empty string, which matches no branch and gives "". Matching is
    // case-insensitive, so "video/avc" gives H264.
    val lower = (mime ?: "").lowercase(Locale.ROOT)
    return when {
        lower.contains("hevc") || lower.contains("h265") -> "HEVC"
        lower.contains("avc") || lower.contains("h264") -> "H264"
        lower.contains("mpeg2") || lower.contains("mp2v") -> "MPEG2"
        else -> ""
    }
}

/**
 * fragmentEndMs keeps archive targets this far before the programme end.
 */
internal const val MIN_FRAGMENT_MS = 800L

/**
 * Day heading for guide rows, in the device locale and zone. Dates are compared as yyyyMMdd
 * strings for today, yesterday and tomorrow, and those three get a relative word with dd.MM. Other
 * days show a short weekday name and dd.MM.
 */
fun epgDayHeader(ms: Long): String {
    val day = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    val today = day.format(Date())
    // The neighbouring days are found by stepping 24 hours from the current instant, then
    // formatting that instant as a calendar day.
    val yesterday = day.format(Date(System.currentTimeMillis() - 86_400_000L))
    val tomorrow = day.format(Date(System.currentTimeMillis() + 86_400_000L))
    val target = day.format(Date(ms))
    val dm = SimpleDateFormat("dd.MM", Locale.getDefault()).format(Date(ms))
    return when (target) {
        today -> "Сегодня, $dm"
        yesterday -> "Вчера, $dm"
        tomorrow -> "Завтра, $dm"
        else -> SimpleDateFormat("EE, dd.MM", Locale.getDefault()).format(Date(ms))
    }
}

private fun epgDayLabel(ms: Long): String {
    return epgDayHeader(ms)
}

/**
 * Returns the last instant an archive target may use: 800 ms before the programme end, and 1.5 s
 * behind now for a programme still running, but never before the start. Example: 10:00–11:00 at
 * 12:00 gives 10:59:59.200; at 10:30 it gives 10:29:58.500.
 */
private fun fragmentEndMs(programme: Programme): Long {
    val now = System.currentTimeMillis()
    val end = min(programme.stopMs - MIN_FRAGMENT_MS, now - 1_500L)
    return end.coerceAtLeast(programme.startMs)
}

private fun hms(ms: Long): String {
    // Negative input prints 00:00:00, and hours are not wrapped at 24. Example: 3 725 000 ms gives
    // 01:02:05.
    val total = (ms / 1000L).coerceAtLeast(0L)
    return "%02d:%02d:%02d".format(total / 3600, (total % 3600) / 60, total % 60)
}

/** Clock time of [ms] as HH:mm in the device's zone. */
internal fun hhmm(ms: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

internal fun exoFpsNow(player: ExoPlayer): Float {
    // No video format yet gives 0, which buildZapQualityLabel and others treat as an unknown rate.
    val format = player.videoFormat ?: return 0f
    return VideoFpsResolver.resolve(format, emptyList(), codecHintFromMime(format.sampleMimeType), false).fps
}

// Label/value rows describing the current ExoPlayer stream; the counts passed in are lower bounds.
private fun exoQualityLines(player: ExoPlayer, source: String, playbackProfile: String, fallbackChannelCount: Int, audioTrackCount: Int, videoRenditionCount: Int): List<Pair<String, String>> {
    // Builds the label and value rows for the info overlay. Each value takes the first source that
    // knows it: the player's current format, then its video size, then cached probe results. Rows
    // whose value is unknown are left out, except for frame rate and the track counts.
    val lines = ArrayList<Pair<String, String>>()
    val format = player.videoFormat
    val size = player.videoSize
    val audio = player.audioFormat
    val probe = MediaStreamProbe.cached(source)
    // Width and height each fall through format, rendered video size and cached probe, so a stream
    // whose format lacks dimensions still reports them once frames are rendered.
    val w = format?.width?.takeIf { it > 0 } ?: size.width.takeIf { it > 0 } ?: probe?.width ?: 0
    val h = format?.height?.takeIf { it > 0 } ?: size.height.takeIf { it > 0 } ?: probe?.height ?: 0
    // Frame rate prefers the cached probe value over the format's frameRate; 0 means unknown and
    // prints the fallback text.
    val fps = probe?.fps?.takeIf { it > 0f } ?: format?.frameRate?.takeIf { it > 0f } ?: 0f
    if (w > 0 && h > 0) {
        lines += "Разрешение" to "$w × $h"
        videoQualityLabel(w, h)?.takeIf { it.isNotBlank() }?.let { lines += "Качество" to it }
    }
    lines += "Кадры" to if (fps > 0f) "${VideoFpsResolver.formatFpsLabel(fps)} fps" else "не определено"
    // The codec is the MIME subtype in upper case, for example "video/avc" gives "AVC". A probe
    // codec that is blank or "unknown" is skipped.
    val videoCodec = format?.sampleMimeType?.substringAfter('/')?.uppercase()
        ?: probe?.codec?.takeIf { it.isNotBlank() && it != "unknown" }
    if (!videoCodec.isNullOrBlank()) lines += "Видео" to videoCodec
    val audioBits = buildList {
        // The language is omitted when it is blank or "und", so streams without language tags show
        // only codec and layout.
        audio?.language?.takeIf { it.isNotBlank() && it != "und" }?.let { add(it) }
        audio?.sampleMimeType?.substringAfter('/')?.uppercase()?.let { add(it) }
        val channels = audio?.channelCount?.takeIf { it > 0 }
            ?: fallbackChannelCount
        // The channel count falls back to the value passed in. When audioLayoutName has no name
        // for the count, "<n>ch" is shown.
        if (channels > 0) add(audioLayoutName(playbackProfile, channels).ifBlank { "${channels}ch" })
    }
    if (audioBits.isNotEmpty()) lines += "Аудио" to audioBits.joinToString(", ")
    // Bitrate comes from the format, else from the cached HLS bandwidth for this source. An
    // unknown bitrate leaves the row out.
    val bitrate = format?.bitrate?.takeIf { it > 0 }?.let { formatBitsPerSecond(it) }
        ?: HlsResolutionProbe.cachedBandwidth(source)?.takeIf { it > 0 }?.let { formatBitsPerSecond(it) }
        ?: ""
    if (bitrate.isNotBlank()) lines += "Битрейт" to bitrate
    // Only tracks with id 0 or above are counted, and the count is raised to the caller's minimum.
    val videoTracks = ExoTrackApi.videoTracks(player).count { it.id >= 0 }.coerceAtLeast(videoRenditionCount)
    val audioTracks = ExoTrackApi.audioTracks(player).count { it.id >= 0 }.coerceAtLeast(audioTrackCount)
    val textTracks = player.currentTracks.groups.count { it.type == androidx.media3.common.C.TRACK_TYPE_TEXT && it.length > 0 }
    lines += "Видеодорожек" to videoTracks.toString()
    lines += "Звуковых дорожек" to audioTracks.toString()
    lines += "Субтитров" to textTracks.toString()
    lines += "Движок" to "Exo"
    return lines
}

// MIME type and height of the current video format; when the player reports
// none, the first non-empty video track group is used instead.
private fun ExoPlayer.ladderVideoFormat(): Pair<String, Int> {
    val f = runCatching { videoFormat }.getOrNull()
        ?: runCatching {
            currentTracks.groups.firstOrNull {
                it.type == C.TRACK_TYPE_VIDEO && it.length > 0
            }?.getTrackFormat(0)
        }.getOrNull()
    return (f?.sampleMimeType.orEmpty()) to (f?.height ?: 0)
}

/**
 * Replaces each choice's label with I18n.trackLabel, which receives the language, the track name,
 * the id and the position. The other fields are copied unchanged.
 */
internal fun namedTracks(defaultLabel: String, tracks: List<MediaTrackChoice>): List<MediaTrackChoice> =
    tracks.mapIndexed { index, choice ->
        choice.copy(label = I18n.trackLabel(defaultLabel, choice.name, choice.id, index))
    }

// Playhead inside the programme: the given position (seconds) plus a non-negative
// offset, or the fallback time when no position is known, clamped to the programme.
private fun playheadMs(programme: Programme, playheadSec: Long?, offsetMs: Long, fallbackMs: Long): Long =
    (if (playheadSec != null) playheadSec * 1000L + offsetMs.coerceAtLeast(0L) else fallbackMs)
        .coerceIn(programme.startMs, programme.stopMs.coerceAtLeast(programme.startMs))

// Russian text for a duration in minutes. Whole-hour durations drop the
// minutes part; anything under a minute reads as one minute.
internal fun ruDuration(totalMinutes: Int): String {
    // Example: 125 gives "2 hours 5 minutes" in Russian, 60 gives the hours part alone, and 0 or
    // any value under one minute reads as one minute.
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    if (hours <= 0) return ruMinutes(if (minutes < 1) 1 else minutes)
    if (minutes == 0) return ruHours(hours)
    return "${ruHours(hours)} ${ruMinutes(minutes)}"
}

private fun ruHours(count: Int): String {
    // Russian plural form by the last digits: 1, 21 or 31 take the singular (11 excepted), 2–4 the
    // paucal form (12–14 excepted), everything else the genitive plural. Example: 21 is singular,
    // 22 paucal, 12 plural.
    val tail = count % 10
    val tail100 = count % 100
    val word = when {
        tail == 1 && tail100 != 11 -> "час"
        tail in 2..4 && (tail100 !in 12..14) -> "часа"
        else -> "часов"
    }
    return "$count $word"
}

/**
 * Same plural rule as ruHours with the word for minutes: 1 and 41 are singular, 3 paucal, 11–14
 * plural.
 */
private fun ruMinutes(count: Int): String {
    val tail = count % 10
    val tail100 = count % 100
    val word = when {
        tail == 1 && tail100 != 11 -> "минута"
        tail in 2..4 && (tail100 !in 12..14) -> "минуты"
        else -> "минут"
    }
    return "$count $word"
}

// Once the live window is known, seeks offsetMs back from its live edge (one shot).
private fun scheduleLiveBootstrapSeek(
    exo: ExoPlayer,
    offsetMs: Long,
    generation: Int,
    sourceKey: String,
    reason: String,
) {
    // Offsets under 8 s are left to the player's own live start, and no listener is added.
    if (offsetMs < 8000L) return
    // done makes the seek one-shot: the first successful attempt, a resolved non-live window or an
    // item change all set it, and each of them removes the listener.
    var done = false
    lateinit var listener: Player.Listener
    fun finish() {
        try { exo.removeListener(listener) } catch (_: Exception) {}
    }
    fun trySeek() {
        if (done) return
        val timeline = exo.currentTimeline
        // An empty timeline means nothing is loaded yet, so the listener waits for a later
        // callback.
        if (timeline.isEmpty) return
        val index = exo.currentMediaItemIndex.takeIf { it >= 0 } ?: 0
        val window = timeline.getWindow(index, Timeline.Window())
        if (!window.isLive) {
            // A resolved window that is not live will never take the seek, so stop listening.
            if (!window.isPlaceholder) {
                done = true
                finish()
            }
            return
        }
        val durationUs = window.durationUs
        // A live window whose duration is still unknown cannot place a target, so it waits.
        if (durationUs == C.TIME_UNSET || durationUs <= 0L) return
        // The target is the window duration minus the offset, both in the window's microsecond
        // units, held between 0 and 1 ms before the window end. Example: a 60 s window and a 20 s
        // offset give 40 000 000.
        val target = (durationUs - offsetMs * 1_000L)
            .coerceAtLeast(0L)
            .coerceAtMost((durationUs - 1_000L).coerceAtLeast(0L))
        // Marked done and detached before seeking, so the seek's own timeline and state callbacks
        // can't trigger a second seek.
        done = true
        finish()
        try {
            exo.seekTo(index, target)
            PlaybackLog.event(
                "SOURCE_COMPAT_BOOTSTRAP_SEEK",
                "sourceKey=$sourceKey generation=$generation reason=$reason " +
                    "offsetMs=$offsetMs windowDurationMs=${durationUs / 1_000L} " +
                    "targetPositionMs=${target / 1_000L} applied=true",
            )
        } catch (e: Exception) {
            PlaybackLog.event(
                "SOURCE_COMPAT_BOOTSTRAP_SEEK",
                "sourceKey=$sourceKey generation=$generation reason=$reason " +
                    "offsetMs=$offsetMs applied=false err=${e.javaClass.simpleName}",
            )
        }
    }
    listener = object : Player.Listener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) = trySeek()
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Another item replaced this one, so the offset no longer applies.
            done = true
            finish()
        }
        override fun onPlaybackStateChanged(playbackState: Int) {
            // READY or BUFFERING means a timeline may now be available; IDLE and ENDED are
            // ignored.
            if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) {
                trySeek()
            }
        }
    }
    exo.addListener(listener)
    // Called once by hand so a player that is already prepared, and will send no further state
    // change, still gets its seek.
    listener.onPlaybackStateChanged(exo.playbackState)
}

private fun infoBannerFloat(value: Float): Float = value

// Rounded glass-style icon button; shows a spinner instead of the glyph while loading.
@Composable
private fun GlassIcon(
    glyph: ImageVector,
    onClick: () -> Unit,
    palette: TapPalette,
    tint: Color = palette.text,
    struck: Boolean = false,
    loading: Boolean = false,
) {
    val glassShape: Shape = RoundedCornerShape(12.dp)
    Box(
        Modifier.size(40.dp).clip(glassShape)
            .background(
                if (palette.isDark) Color.White.copy(alpha = 0.06f) else palette.bg,
            )
            .border(1.dp, palette.line, glassShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, a spinner stands in for the glyph. The box keeps its size and click
        // handler.
        if (loading) {
            CircularProgressIndicator(Modifier.size(22.dp), color = palette.accent, strokeWidth = 2.dp)
        } else {
            StrikeGlyph(glyph, null, tint, 22.dp, struck)
        }
    }
}

@Composable
private fun InfoBanner(
    model: RenleNiaViewModel,
    channel: Channel,
    nowProgramme: Programme?,
    nextProgramme: Programme?,
    isPlaying: Boolean,
    highlightPlay: Boolean = false,
    suppressHighlight: Boolean = false,
    onPlayPause: () -> Unit,
    onStop: () -> Unit,
    onPrevChannel: () -> Unit,
    onNextChannel: () -> Unit,
    onFavourite: () -> Unit,
    onInfo: () -> Unit,
    onAspect: () -> Unit,
    onAudioTrack: (() -> Unit)? = null,
    onVideoTrack: (() -> Unit)? = null,
    hasAudioTracks: Boolean = true,
    hasVideoTracks: Boolean = true,
    hasSubtitles: Boolean = true,
    onSubtitles: () -> Unit,
    onChannelList: () -> Unit,
    onArchive: (() -> Unit)? = null,
    rowFocused: Boolean = false,
    scrubberFocused: Boolean = false,
    focusedIndex: Int = 0,
    archiveMode: Boolean = false,
    durationMs: Long = 0L,
    positionMs: Long = 0L,
    /** Scrub position as a fraction of the archive (0f..1f); negative means none. */
    seekFraction: Float = -1f,
    onScrub: ((Float) -> Unit)? = null,
    onScrubCommit: ((Float) -> Unit)? = null,
    nowMs: Long = System.currentTimeMillis(),
    statusLine: String? = null,
    modifier: Modifier = Modifier,
) {
    // Bottom banner of the player. It shows logo, channel, the current and next programme and an
    // optional status line, then a progress bar or archive scrubber with time labels, then a row
    // of control buttons whose focus is drawn from rowFocused and focusedIndex, because the key
    // handler moves focus, not Compose.
    val palette = tap()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xF2000000))))
            .padding(14.dp, 8.dp, 14.dp, 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Logo(channel, model.epg, Modifier.size(52.dp))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    channel.name,
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // With a programme its display title is shown, with a fallback that depends on
                // mode. In archive mode the fallback is "epg_loading" while the guide day loads,
                // else "archive"; in live mode it is "no_programme". With no programme at all the
                // model's EPG placeholder is shown.
                val title = nowProgramme?.let { displayTitle(it,
                    if (model.archiveTs != null) model.tr(if (model.guideDayLoading) "epg_loading" else "archive")
                    else model.tr("no_programme")
                ) } ?: model.epgPlaceholder(channel)
                Text(
                    title,
                    color = palette.accent,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // A blank status line is skipped, so the error or hint slot takes no space when
                // empty.
                if (statusLine != null && !statusLine.isBlank()) {
                    Text(
                        statusLine,
                        Modifier.padding(top = 2.dp),
                        color = Color.White.copy(alpha = 0.92f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                if (nextProgramme != null) {
                    Text(
                        displayTitle(nextProgramme, model.tr("no_programme")),
                        color = Color(0xFFB0B8C4),
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }

        // Scrubbing needs archive mode and both callbacks. Without them the bar is a plain
        // progress indicator, even in archive mode.
        val canScrub = archiveMode && onScrub != null && onScrubCommit != null
        // The instant the bar's head points at, in epoch milliseconds.
        val headMs = if (nowProgramme != null) {
            archiveHeadMs(nowProgramme, model.archiveTs, positionMs, nowMs, seekFraction)
        } else if (archiveMode) {
            val archiveStartMs = (model.archiveTs ?: 0L) * 1000L
            // Without a programme the head is the archive start plus the preview share of the
            // duration, or plus the playback position. Example: start 1 700 000 000 s, duration 7
            // 200 000 ms and fraction 0.25 give 1 700 000 000 000 + 1 800 000 ms.
            if (seekFraction >= 0f && durationMs > 0L) archiveStartMs + (durationMs * seekFraction).toLong()
            else archiveStartMs + positionMs
        } else {
            nowMs
        }
        // Progress follows the head inside the programme. In archive mode without a programme it
        // follows the preview or the position over the duration. Live playback with no programme
        // shows a full bar.
        val progress = if (nowProgramme != null) {
            ((headMs - nowProgramme.startMs).toFloat() /
                (nowProgramme.stopMs - nowProgramme.startMs).coerceAtLeast(1L)).coerceIn(0f, 1f)
        } else if (archiveMode && durationMs > 0L) {
            if (seekFraction >= 0f) seekFraction.coerceIn(0f, 1f)
            else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
        } else {
            1f
        }
        // The label is time into the programme or into the archive, and "LIVE" only when neither
        // applies.
        val positionLabel = if (nowProgramme != null) hms(headMs - nowProgramme.startMs)
        else if (archiveMode) hms(positionMs)
        else "LIVE"

        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (canScrub) {
                Box(
                    Modifier.weight(1f).then(
                        if (scrubberFocused) {
                            Modifier.clip(RoundedCornerShape(8.dp))
                                .border(2.dp, Color.White, RoundedCornerShape(8.dp))
                                .padding(4.dp, 2.dp)
                        } else {
                            Modifier
                        }
                    )
                ) {
                    // canScrub has already checked both callbacks for null. edgeToEdge gives the
                    // slider a fixed height while it has focus.
                    ArchiveScrubber(progress, palette.accent, onScrub!!, onScrubCommit!!, true, scrubberFocused)
                }
            } else {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.weight(1f).height(6.dp).clip(CircleShape),
                    color = palette.accent,
                    trackColor = Color.White.copy(alpha = 0.18f),
                    strokeCap = StrokeCap.Butt,
                    gapSize = 0.dp,
                    drawStopIndicator = {},
                )
            }
            Text(
                positionLabel,
                Modifier.padding(start = 8.dp),
                color = palette.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        if (nowProgramme != null) {
            Row(Modifier.fillMaxWidth().padding(top = 2.dp)) {
                Text(
                    hhmm(model.epgShowMs(nowProgramme.startMs)),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.weight(1f))
                // The centre label adds a day heading only in archive mode, where the head may be
                // on another day.
                Text(
                    archiveHeadLabel(model, headMs, archiveMode),
                    color = palette.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    hhmm(model.epgShowMs(nowProgramme.stopMs)),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                )
            }
        } else if (archiveMode) {
            Row(Modifier.fillMaxWidth().padding(top = 2.dp)) {
                Text(
                    hhmm(model.epgShowMs((model.archiveTs ?: 0L) * 1000L)),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    archiveHeadLabel(model, headMs, true),
                    color = palette.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                // With a known duration the right edge shows the archive's end, else the head itself.
                val endMs = if (durationMs > 0L) (model.archiveTs ?: 0L) * 1000L + durationMs else headMs
                Text(
                    hhmm(model.epgShowMs(endMs)),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                )
            }
        }

        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each button takes the next slot; the one at focusedIndex is drawn focused while the row has focus.
            var slot = 0
            fun hit() = rowFocused && slot == focusedIndex
            fun next() {
                slot++
            }

            // Slot order must match barActs in PlayerScreen: play 0, stop 1, previous 2, next 3,
            // info 4, favourite 5, aspect 6, audio 7, video 8, subtitles 9, list 10, archive 11.
            OsdIcon(
                if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                model.tr(if (isPlaying) "pause" else "play"),
                onPlayPause,
                focused = hit(),
                highlighted = highlightPlay && !suppressHighlight,
            )
            next()
            OsdIcon(Icons.Filled.Stop, model.tr("stop"), onStop, focused = hit())
            next()
            OsdIcon(Icons.Filled.SkipPrevious, model.tr("prev_ch"), onPrevChannel, focused = hit())
            next()
            OsdIcon(Icons.Filled.SkipNext, model.tr("next_ch"), onNextChannel, focused = hit())
            next()
            OsdIcon(Icons.Filled.Info, model.tr("info"), onInfo, focused = hit())
            next()
            OsdIcon(
                if (model.isFav(channel.url)) Icons.Filled.Star else Icons.Filled.StarBorder,
                model.tr("fav"),
                onFavourite,
                tint = if (model.isFav(channel.url)) palette.star else Color.White,
                focused = hit(),
            )
            next()
            OsdIcon(Icons.Filled.AspectRatio, model.tr("aspect"), onAspect, focused = hit())
            next()
            // A missing audio callback becomes a no-op; disabled only strikes the glyph through,
            // and the click still fires.
            OsdIcon(
                Icons.Filled.Audiotrack,
                model.tr("audio_track"),
                onAudioTrack ?: {},
                focused = hit(),
                disabled = !hasAudioTracks,
            )
            next()
            OsdIcon(
                Icons.Filled.VideoSettings,
                model.tr("video_track"),
                onVideoTrack ?: {},
                focused = hit(),
                disabled = !hasVideoTracks,
            )
            next()
            OsdIcon(
                Icons.Filled.ClosedCaption,
                model.tr("subs"),
                onSubtitles,
                focused = hit(),
                disabled = !hasSubtitles,
            )
            next()
            OsdIcon(Icons.AutoMirrored.Filled.List, model.tr("list"), onChannelList, focused = hit())
            next()
            // The archive button takes slot 11 only when a callback exists. Without it, slot 11
            // doesn't exist and the focus index should stay at or below 10.
            if (onArchive != null) {
                OsdIcon(Icons.Filled.History, model.tr("archive"), onArchive, focused = hit())
            }
        }
    }
}

@Composable
private fun MenuBtn(
    label: String,
    isSelected: Boolean = false,
    onClick: () -> Unit,
) {
    // The selected entry gets an accent fill and a 2 dp focus border; selection comes from the
    // menu index moved by keys, not from Compose focus.
    val palette = tap()
    Text(
        label,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(if (isSelected) palette.accent else Color.White.copy(alpha = 0.1f), RectangleShape)
            .border(if (isSelected) 2.dp else 0.dp, palette.focus, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            // The button reacts to clicks but never takes focus itself.
            .focusProperties { canFocus = false }
            .padding(14.dp),
        color = Color.White,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun OsdIcon(
    glyph: ImageVector,
    description: String,
    onClick: () -> Unit,
    tint: Color = Color.White,
    focused: Boolean = false,
    disabled: Boolean = false,
    highlighted: Boolean = false,
) {
    // Rounded OSD button: the large variant gets a solid fill and a border,
    // and a spinner replaces the glyph while highlighted is set.
    Box(
        modifier = Modifier.padding(end = 6.dp).size(if (focused) 52.dp else 44.dp).clip(RoundedCornerShape(12.dp))
            .background(if (focused) Color(0xFF1565C0) else Color.White.copy(alpha = 0.12f), RectangleShape)
            .then(if (focused) Modifier.border(2.dp, Color.White, RoundedCornerShape(12.dp)) else Modifier)
            .focusProperties { canFocus = false }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // In this branch tint, disabled and description are not applied.
        if (highlighted) {
            CircularProgressIndicator(
                modifier = Modifier.size(if (focused) 26.dp else 22.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            // disabled reaches StrikeGlyph as struck, so a disabled button is dimmed and crossed
            // out.
            StrikeGlyph(glyph, description, tint, if (focused) 26.dp else 22.dp, disabled)
        }
    }
}

/** Channel row of the in-player list: number, name and favourite star; the focused row is tinted, the playing one is in the accent colour. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OverlayChannel(
    ch: Channel,
    model: RenleNiaViewModel,
    selected: Boolean,
    playing: Boolean,
    tv: Boolean,
    onOpen: () -> Unit,
    onMenu: () -> Unit,
) {
    val pal = tap()
    // A tap plays the channel; a long press opens the channel's action sheet.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(if (selected) pal.accent.copy(alpha = 0.35f) else Color.Transparent)
            .combinedClickable(onClick = onOpen, onLongClick = onMenu)
            .padding(horizontal = 12.dp, vertical = if (tv) 10.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(ch.chno, Modifier.width(32.dp), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
        Text(
            model.channelTitle(ch),
            Modifier.weight(1f),
            color = if (playing) pal.accent else Color.White,
            fontWeight = if (playing) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The star follows the model's favourite set, so toggling a favourite updates every row
        // that shows that channel.
        if (model.isFav(ch.url)) Icon(Icons.Filled.Star, null, Modifier.size(16.dp), tint = pal.star)
    }
}

@Composable
private fun PauseMark(modifier: Modifier = Modifier) {
    val p = tap()
    Box(
        modifier
            .size(76.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Color(0xCC0B1220))
            .border(1.5.dp, p.accent.copy(alpha = 0.85f), RoundedCornerShape(22.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // two vertical pause bars
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(
                Modifier
                    .width(9.dp)
                    .height(28.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color.White),
            )
            Box(
                Modifier
                    .width(9.dp)
                    .height(28.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color.White),
            )
        }
    }
}

// Status hint of the player: a spinner while there is no status or while reconnecting,
// the status text, and either a retry button or a button that opens the device list.

@Composable
private fun PlayStatusHint(
    model: RenleNiaViewModel,
    text: String?,
    progress: Float = -1f,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val palette = tap()
    // Reconnecting is detected by comparing the shown text with the translated "reconnecting"
    // string, which markReconnecting also writes. Both must use the same key for the spinner to
    // appear.
    val reconnecting = text == model.tr("reconnecting")
    // A null text means "no message yet", shown as a bare spinner.
    val busy = text == null || reconnecting
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                color = palette.accent,
                strokeWidth = 3.dp,
                trackColor = palette.accent.copy(alpha = 0.22f),
            )
        }
        if (text != null) {
            Text(
                text = if (model.deviceOverLimit) model.tr("devices_over") else text,
                modifier = Modifier.padding(top = if (busy) 12.dp else 0.dp),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
        // Retry shows only with a callback, a message, and no device-limit block.
        if (onRetry != null && text != null && !model.deviceOverLimit) {
            Text(
                text = model.tr("retry"),
                modifier = Modifier
                    .padding(top = 14.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.accent)
                    .focusable()
                    .clickable { onRetry() }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (text != null && model.deviceOverLimit) {
            Text(
                text = model.tr("devices_open"),
                modifier = Modifier
                    .padding(top = 14.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.accent)
                    .focusable()
                    .clickable { model.openDevices() }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Playback diagnostics HUD: throughput, buffer, bitrate, segment timings and a throughput sparkline. */
@Composable
private fun PlaybackDiagOverlay(
    player: ExoPlayer,
    hud: PlaybackDiagHud,
    node: String,
    subtitle: String,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    // Takes a first snapshot at once so the overlay never draws empty; the effect then refreshes
    // it.
    var snap by remember { mutableStateOf(hud.snapshot(player)) }
    // Refresh the snapshot every 450 ms while the overlay is shown.
    LaunchedEffect(player, hud) {
        // The loop runs until the effect is cancelled, which happens when the overlay leaves
        // composition or the player or HUD changes.
        while (true) {
            snap = hud.snapshot(player)
            delay(450L)
        }
    }
    val locale = Locale.getDefault()
    // Throughput of 1000 kbps or more is shown in Mbit/s with one decimal: 2 500 kbps becomes 2.5.
    // Formatting uses the default locale, so the decimal separator may be a comma.
    val throughput = if (snap.throughputKbps >= 1000L) {
        String.format(locale, "%.1f Мбит/с", snap.throughputKbps / 1000.0)
    } else {
        "${snap.throughputKbps} кбит/с"
    }
    val bitrate = if (snap.bitrateMbps > 0f) {
        String.format(locale, "%.1f Мбит/с", snap.bitrateMbps)
    } else {
        "—"
    }
    val buffer = String.format(locale, "%.0fс", snap.bufferSec)
    // Segment timing shows load and media durations when both are known, load alone when only it
    // is known, and a dash otherwise.
    val segment = when {
        snap.segLoadMs >= 0L && snap.segMediaMs >= 0L -> "${snap.segLoadMs}/${snap.segMediaMs} мс"
        snap.segLoadMs >= 0L -> "${snap.segLoadMs} мс"
        else -> "—"
    }
    val peak = String.format(locale, "%.1f Мбит/с", snap.peakMbps60)
    val startup = if (snap.startupSec >= 0f) {
        String.format(locale, "старт за %.1fс", snap.startupSec)
    } else {
        "старт…"
    }
    // compact is set off TV, where the overlay uses slightly larger type and padding.
    val mainSize = if (compact) 13.sp else 12.sp
    val secondarySize = if (compact) 12.sp else 11.sp
    val accent = Color(0xFF5B9DFF)
    val shape = RoundedCornerShape(12.dp)

    Column(
        modifier = modifier
            .clip(shape)
            .background(Color(0xE60B0F17))
            .border(1.dp, Color.White.copy(alpha = 0.14f), shape)
            .padding(
                horizontal = if (compact) 14.dp else 12.dp,
                vertical = if (compact) 12.dp else 10.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 6.dp),
    ) {
        Text(
            text = "$throughput  ·  буфер $buffer  ·  битрейт $bitrate  ·  сегм $segment  ·  $node  ·  $subtitle",
            color = Color.White,
            fontSize = mainSize,
            fontWeight = FontWeight.SemiBold,
            lineHeight = (if (compact) 18 else 16).sp,
            maxLines = 2,
        )
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (compact) 22.dp else 18.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color.White.copy(alpha = 0.06f))
                .padding(horizontal = 2.dp, vertical = 2.dp),
        ) {
            drawSparkline(snap, accent, this)
        }
        Text(
            text = "просадок ${snap.stalls}" +
                "  ·  стояли " + String.format(locale, "%.1fс", snap.stallSec) +
                "  ·  ошибок сегм. ${snap.segErrors}" +
                "  ·  дропов ${snap.drops}" +
                "  ·  сегм. ${snap.segments}" +
                "  ·  пик $peak за 60с",
            color = Color.White.copy(alpha = 0.88f),
            fontSize = secondarySize,
            lineHeight = (if (compact) 17 else 15).sp,
            maxLines = 2,
        )
        Text(
            text = "${snap.startClock}  ·  инфо: $startup  ·  нода $node  ·  $subtitle",
            color = Color.White.copy(alpha = 0.72f),
            fontSize = secondarySize,
            maxLines = 1,
        )
    }
}

/** Draws one bar per sparkline sample (0..10), bottom-aligned, with a 1.5px gap between bars. */
private fun drawSparkline(
    snapshot: PlaybackDiagHud.Snapshot,
    accent: Color,
    canvas: DrawScope,
) {
    val values = snapshot.sparkline
    if (values.isEmpty()) return
    val gap = 1.5f
    // Bars share the width after the gaps: with a 100 px canvas and 10 samples each bar is (100 −
    // 13.5) / 10 = 8.65 px. The width never drops below the gap.
    val barWidth = ((canvas.size.width - (values.size - 1) * gap) / values.size.coerceAtLeast(1))
        .coerceAtLeast(gap)
    val maxHeight = canvas.size.height
    // Samples are clamped to 0..10 for height, and every bar is at least the gap high, so a zero
    // sample still shows a sliver.
    values.forEachIndexed { index, value ->
        val barHeight = (value.coerceIn(0, 10) / 10f * maxHeight).coerceAtLeast(gap)
        // Opacity follows the sample, capped at 1; a value of 4 gives 0.75.
        canvas.drawRect(
            color = accent.copy(alpha = (value / 20f + 0.55f).coerceIn(0f, 1f)),
            topLeft = Offset((barWidth + gap) * index, maxHeight - barHeight),
            size = Size(barWidth, barHeight),
        )
    }
}

internal fun handleExoFatal(
    userPaused: MutableState<Boolean>,
    model: RenleNiaViewModel,
    url: String,
    ch: Channel,
    player: ExoPlayer?,
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    lastSeekMs: MutableLongState,
    appHeld: MutableState<Boolean>,
    archiveDragging: MutableState<Boolean>,
    archivePlayhead: MutableState<ArchiveRecovery.Playhead>,
    archCurTs: MutableLongState,
    archQueuedTs: MutableLongState,
    playError: MutableState<String?>,
    archiveRecoverToken: MutableIntState,
    replayInProgress: MutableState<Boolean>,
    lastRecoverMs: MutableLongState,
    slowRetryCount: MutableIntState,
    liveState: MutableState<LiveState>,
    sawFrame: MutableState<Boolean>,
    stallWindowStartMs: MutableLongState,
    stallReloadCount: MutableIntState,
    bufferPct: MutableFloatState,
    liveStartProfile: MutableIntState,
    reason: String,
) {
    // A fatal error while the user has paused is ignored, so it cannot restart playback that the
    // user stopped.
    if (userPaused.value) return
    // The screen's state objects are passed in order into tryReplaySame's parameters, so the
    // reason given here decides what recovery does.
    tryReplaySame(
        model, url, ch, player, scope,
        closing, lastSeekMs, userPaused, appHeld, archiveDragging,
        archivePlayhead, archCurTs, archQueuedTs, playError, archiveRecoverToken,
        replayInProgress, lastRecoverMs, slowRetryCount, liveState, sawFrame,
        stallWindowStartMs, stallReloadCount, bufferPct, liveStartProfile,
        reason,
    )
}

@Composable
fun PlayerScreen(vm: RenleNiaViewModel) {
    val context = LocalContext.current
    val activity = context as? MainActivity
    val config = LocalConfiguration.current
    val backgrounded = vm.backgrounded
    var landscapeLocked by remember { mutableStateOf(false) }

    DisposableEffect(activity) {
        // The screen stays on while the player is composed. On dispose it is released only if the
        // model doesn't report the app as backgrounded, so the flag stays as it is when leaving
        // happens in the background.
        activity?.keepScreen(true)
        onDispose { if (!vm.backgrounded) activity?.keepScreen(false) }
    }

    DisposableEffect(activity, vm.autoPip, vm.playingIndex) {
        // Auto picture-in-picture is armed only when the preference is on and a channel index is
        // playing (playingIndex 0 or above).
        activity?.setPipAutoEnter(vm.autoPip && vm.playingIndex >= 0)
        onDispose { }
    }

    val fullscreen = vm.fullscreen
    // 840 dp or more counts as a wide screen; wide screens keep the user's orientation.
    val wide = config.screenWidthDp >= 840
    val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

    DisposableEffect(activity, fullscreen, backgrounded, wide, isLandscape, landscapeLocked) {
        // Orientation is left alone while fullscreen or backgrounded.
        if (!fullscreen && !backgrounded) {
            // Narrow screens are held in portrait unless landscape is locked, which allows either
            // landscape side from the sensor.
            activity?.requestedOrientation = when {
                wide -> ActivityInfo.SCREEN_ORIENTATION_USER
                landscapeLocked -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
        // Immersive mode needs the app in the foreground and one of fullscreen, locked landscape,
        // or a wide screen held in landscape.
        val immersive = !backgrounded &&
            (fullscreen || landscapeLocked || (wide && isLandscape))
        activity?.setPlayerImmersive(immersive)
        onDispose { }
    }

    // ───────── playback ─────────
    val ch = vm.playing ?: return
    // Remembered once, so the TV check isn't repeated on each recomposition.
    val tv = remember { DevicePerf.isTelevision(context) }
    val scope = rememberCoroutineScope()
    // The decoder choice is recomputed only when the channel URL changes, from the preference, the
    // TV flag and the channel.
    val decoderSel = remember(ch.url) { DecoderPolicy.resolve(vm.prefs.decoderMode, tv, channelName = ch.name, url = ch.url) }
    // Keyed only on the hardware flag, so zapping between channels with the same decoder reuses
    // the same shared player. A change of decoder requests another instance from SharedExoHolder.
    val player = remember(decoderSel.useHardware) {
        SharedExoHolder.obtain(context, decoderSel.useHardware, 0, ch.name).first
    }
    // The stream of this tune: the channel's live URL, or its catch-up URL from archiveTs on.
    val url = remember(vm.playGen) { vm.archiveTs?.let { PlaylistApi.catchupUrl(ch, it) } ?: ch.url }
    // Read on every composition; it flips as soon as the model enters or leaves archive, while url
    // changes only with playGen.
    val isArchive = vm.archiveTs != null
    // The diagnostics object reads playGen through a lambda, so it always sees the current
    // generation, not the one when it was created.
    val exoDiag = remember { ExoPlaybackDiagnostics({ vm.playGen }) }
    val hud = remember { PlaybackDiagHud() }

    // State the listener, the recovery and the handlers share (see PlayerScreenListener).
    val playError = remember { mutableStateOf<String?>(null) }
    val userPaused = remember { mutableStateOf(false) }
    val archiveBuffering = remember { mutableStateOf(false) }
    val liveBuffering = remember { mutableStateOf(false) }
    val exoInstanceId = remember { mutableIntStateOf(0) }
    val pendingArchiveSeekStart = remember { mutableStateOf(false) }
    val archBase = remember { mutableLongStateOf(0L) }
    val archPlayAt = remember { mutableLongStateOf(0L) }
    val lastAliveAt = remember { mutableLongStateOf(0L) }
    val replayInProgress = remember { mutableStateOf(false) }
    val liveState = remember { mutableStateOf(LiveState.TUNING) }
    val audioTracks = remember { mutableStateOf<List<MediaTrackChoice>>(emptyList()) }
    val videoTracks = remember { mutableStateOf<List<MediaTrackChoice>>(emptyList()) }
    val subtitleTracks = remember { mutableStateOf<List<MediaTrackChoice>>(emptyList()) }
    val closing = remember { mutableStateOf(false) }
    // -1 means no buffering percentage seen yet; tryReplaySame logs it as -1.
    val bufferPct = remember { mutableFloatStateOf(-1f) }
    val lastSeekMs = remember { mutableLongStateOf(0L) }
    val appHeld = remember { mutableStateOf(false) }
    val archiveDragging = remember { mutableStateOf(false) }
    // Starts with no base; syncArchivePlayhead fills the base from the committed time or archiveTs
    // on the first recovery.
    val archivePlayhead = remember { mutableStateOf(ArchiveRecovery.Playhead(0L, 0L)) }
    val archCurTs = remember { mutableLongStateOf(0L) }
    val archQueuedTs = remember { mutableLongStateOf(0L) }
    val archiveRecoverToken = remember { mutableIntStateOf(0) }
    val lastRecoverMs = remember { mutableLongStateOf(0L) }
    val slowRetryCount = remember { mutableIntStateOf(0) }
    val sawFrame = remember { mutableStateOf(false) }
    val stallWindowStartMs = remember { mutableLongStateOf(0L) }
    val stallReloadCount = remember { mutableIntStateOf(0) }
    // Seeded from the saved live-offset preference and passed as the stream index when building
    // media items for this tune and its replays.
    val liveStartProfile = remember { mutableIntStateOf(vm.prefs.getLiveOffsetProfile()) }
    // Wall-clock time refreshed each second by the ticker effect below; banner times and archive
    // elapsed are computed from it.
    val clockMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val archiveShortEnds = remember { mutableIntStateOf(0) }
    val keepVideoContent = remember { mutableStateOf(false) }
    val liveStartRecoveryUsed = remember { mutableStateOf(false) }
    val liveStartRecoveryOffsetMs = remember { mutableLongStateOf(0L) }
    val keyframeRecoveryUsed = remember { mutableStateOf(false) }
    val startupRetryUsed = remember { mutableStateOf(false) }
    val zapQualityText = remember { mutableStateOf("") }
    val lastBehindLiveMs = remember { mutableLongStateOf(0L) }
    val stopped = remember { mutableStateOf(false) }
    val resumedAt = remember { mutableLongStateOf(0L) }
    val tunedAt = remember { mutableLongStateOf(0L) }

    // On-screen display state (see PlayerKeyHandler).
    val osd = remember { mutableStateOf(Osd.Info) }
    val overlayMenuFor = remember { mutableStateOf<Channel?>(null) }
    // 1 puts focus on the channel column of the list, 0 on the folder column; openList resets it
    // on every opening.
    val col = remember { mutableIntStateOf(1) }
    val catIndex = remember { mutableIntStateOf(0) }
    val chIndex = remember { mutableIntStateOf(0) }
    val listOkDownAt = remember { mutableLongStateOf(0L) }
    val listOkArmed = remember { mutableStateOf(false) }
    val listOkLongPressed = remember { mutableStateOf(false) }
    val hudGen = remember { mutableIntStateOf(0) }
    val showInfo = remember { mutableStateOf(false) }
    val trackPick = remember { mutableStateOf<String?>(null) }
    val tracksMessage = remember { mutableStateOf("") }
    val numBuf = remember { mutableStateOf("") }
    val barFocus = remember { mutableStateOf(false) }
    val scrubFocus = remember { mutableStateOf(false) }
    val barIndex = remember { mutableIntStateOf(0) }
    val epgIndex = remember { mutableIntStateOf(0) }
    val epgFocusMs = remember { mutableLongStateOf(0L) }
    val epgChoiceIdx = remember { mutableIntStateOf(0) }
    // A value above 0 means the guide's "from start or live" prompt is open for the programme
    // starting then; Back and moveEpg clear it.
    val epgChoiceMs = remember { mutableLongStateOf(0L) }
    val epgSnap = remember { mutableStateOf(false) }
    val epgTab = remember { mutableIntStateOf(0) }
    val menuIndex = remember { mutableIntStateOf(0) }
    val archiveHint = remember { mutableStateOf("") }
    // -1 means no scrub preview; values 0..1 override the bar while dragging.
    val archivePreviewFrac = remember { mutableFloatStateOf(-1f) }
    val durMs = remember { mutableLongStateOf(0L) }
    val scrubSession = remember { mutableIntStateOf(0) }
    val aspectText = remember { mutableStateOf(aspectLabel(vm)) }
    val statusText = remember { mutableStateOf<String?>(null) }
    val osdPending = remember { mutableStateOf(false) }
    // Brightness and volume flash levels are 0..1 while shown, -1 when hidden; the toast timer
    // resets them.
    val briFlash = remember { mutableFloatStateOf(-1f) }
    val volFlash = remember { mutableFloatStateOf(-1f) }
    // Layers Back closes before it stops playback (see handleBackAction).
    val stopRequested = remember { mutableStateOf(false) }
    val pendingUrl = remember { mutableStateOf<String?>(null) }
    val closeArmed = remember { mutableStateOf(false) }
    val aspectAdjust = remember { mutableStateOf(false) }
    val volumeVisible = remember { mutableStateOf(false) }
    val confirmOpen = remember { mutableStateOf(false) }

    // Each play generation tunes the shared player to the stream of vm.playing.
    LaunchedEffect(player, vm.playGen) {
        // Per-tune flags are reset before loading so the listener and recovery code of the new
        // generation don't inherit the old tune's state.
        playError.value = null
        liveState.value = LiveState.TUNING
        sawFrame.value = false
        keepVideoContent.value = false
        userPaused.value = false
        closing.value = false
        liveStartRecoveryUsed.value = false
        keyframeRecoveryUsed.value = false
        startupRetryUsed.value = false
        zapQualityText.value = ""
        // An archive tune starts with a pending seek flag set, which tells listener code the first
        // position is being established.
        pendingArchiveSeekStart.value = isArchive
        // userPaused was cleared just above, so this stamps archPlayAt with the current time and
        // the elapsed clock runs from 0. Done in the other order it would stay stopped.
        setArchiveElapsed(archBase, userPaused, archPlayAt, 0L)
        tunedAt.longValue = SystemClock.elapsedRealtime()
        // The global decoder value lets TrackPicker decide which subtitle row to mark as
        // automatic.
        ExoPlayerBridge.selectedDecoder = decoderSel.selected
        exoInstanceId.intValue = System.identityHashCode(player)
        exoDiag.onTune(TuneContext.from(vm.playGen, ch.name, url))
        hud.onTune()
        PlayerStartupHandler(player, ch, vm, startupRetryUsed, closing, userPaused).attach(exoDiag)
        // The custom audio switch callback is replaced on each tune, so it captures this tune's
        // channel, player and state.
        registerCustomSwitchHandler(ch, vm, player, closing, userPaused, liveState, liveStartProfile)
        // Dual-audio path of this tune: known two-track channels start on the multi-audio HLS path.
        MultiAudioPathController.prefsProvider = { vm.prefs }
        // The controller gets this generation's channel and URL together with the muxed-HLS
        // preference before the item is loaded.
        MultiAudioPathController.onTune(vm.playGen, ch.name, url, vm.prefs.getMultiAudioMuxedHls())
        HlsTsStartupProbe.onTune(vm.playGen, ch.name, url)
        PlayerFactory.clearChannelTrackOverrides(player, vm.prefs.effectivePreferredAudioLanguage())
        player.volume = 1f
        // true resets the position, so each tune starts fresh. The live flag is off for archive
        // URLs, and liveStartProfile is the stream index.
        player.setMediaItem(PlayerFactory.mediaItem(url, liveStartProfile.intValue, !isArchive, null, ch.name), true)
        player.prepare()
        player.playWhenReady = true
        PlaybackLog.event("TUNE", "channel=${ch.name.take(40)} generation=${vm.playGen} archive=$isArchive decoder=${decoderSel.selected}")
    }
    // A separate effect with the same keys, so the live-start recovery for the old generation is
    // cancelled when a new tune starts.
    LaunchedEffect(player, vm.playGen) {
        PlayerScreenLiveStartRecovery(
            player, isArchive, url, vm, exoDiag, ch, keyframeRecoveryUsed, closing, userPaused,
            liveStartProfile, liveStartRecoveryUsed, liveStartRecoveryOffsetMs, liveStartRecoveryUsed,
        ).run(this)
    }
    // Keyed like the tune effect, so the old generation's listener is removed before the new one
    // is attached.
    DisposableEffect(player, vm.playGen) {
        playbackListenerEffect(
            player, exoDiag, hud, vm, playError, userPaused, archiveBuffering, liveBuffering, ch, tv,
            decoderSel.useHardware, url, exoInstanceId, pendingArchiveSeekStart, archBase, archPlayAt,
            lastAliveAt, replayInProgress, liveState, audioTracks, videoTracks, subtitleTracks, closing,
            bufferPct, scope, lastSeekMs, appHeld, archiveDragging, archivePlayhead, archCurTs,
            archQueuedTs, archiveRecoverToken, lastRecoverMs, slowRetryCount, sawFrame,
            stallWindowStartMs, stallReloadCount, liveStartProfile, clockMs, archiveShortEnds, isArchive,
            keepVideoContent, liveStartRecoveryUsed, liveStartRecoveryOffsetMs, zapQualityText, context,
            lastBehindLiveMs, this,
        )
    }
    DisposableEffect(player) { PlayerDisposeLogger(player) }
    DisposableEffect(player) { frameMetadataEffect(player, resumedAt, this) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Derived from userPaused so the lifecycle observer, created once, reads the current paused
    // flag on resume.
    val isPlayingState = remember { derivedStateOf { !userPaused.value } }
    DisposableEffect(lifecycleOwner, player) {
        lifecycleEffect(lifecycleOwner, isPlayingState, player, activity, stopped, resumedAt, this)
    }
    // Keyed by url, so switching streams detaches the cast session state and attaches it for the
    // new URL.
    DisposableEffect(url) { castEffect(context, url, ch, vm, this) }
    DisposableEffect(activity) { PlayerActivityCleanup(activity, tv) }
    // The one-second tick is the only clock for banner progress and the diagnostics time window;
    // nothing else advances them while idle.
    LaunchedEffect(Unit) {
        while (true) {
            clockMs.longValue = System.currentTimeMillis()
            delay(1000L)
        }
    }

    // ───────── on-screen display ─────────
    val cats = buildList {
        add(FolderSel(FolderKind.All) to vm.tr("all_channels"))
        add(FolderSel(FolderKind.Favs) to vm.tr("fav"))
        vm.prefs.favFolders().forEach { add(FolderSel(FolderKind.FavFolder, it.id) to it.name) }
        add(FolderSel(FolderKind.Recent) to vm.tr("recents"))
        vm.groups.forEach { add(FolderSel(FolderKind.Group, it.name) to vm.groupTitle(it.name)) }
    }
    val overlayList = vm.visible(null, false)
    // Epoch ms of the archive playhead: archive start plus elapsed. In live mode the start term is
    // 0 and the value is not used.
    val playheadMs = (vm.archiveTs ?: 0L) * 1000L + archiveElapsed(vm, clockMs, archPlayAt, userPaused, archBase)
    // While the archive plays, the programme is the one at the playhead.
    val (nowP, nextP) = vm.epg?.nowNext(ch, if (isArchive) playheadMs else vm.epgLookMs()) ?: (null to null)
    val hasArchiveScrub = isArchive
    // The seek step preference is in seconds and is converted for the key handler's skips.
    val seekStepMs = vm.prefs.getSeekStepSec() * 1000L
    // The index of each entry is its banner slot: InfoBanner receives barActs[0..10] and the key
    // handler activates barActs[barIndex], so the order must not change.
    val barActs: List<Pair<String, () -> Unit>> = listOf(
        vm.tr("play") to { togglePlayAction(player, userPaused) },
        vm.tr("stop") to { stopPlayAction(player, vm, closing) },
        vm.tr("prev_ch") to { zapPrevious(vm, osd) },
        vm.tr("next_ch") to { zapNext(vm, osd) },
        vm.tr("info") to { showInfo.value = true },
        vm.tr("fav") to { toggleFavorite(vm, ch) },
        vm.tr("aspect") to { cycleAspectAction(vm, aspectText, osd) },
        vm.tr("audio_track") to { tapAudio(scope, vm, player, audioTracks, videoTracks, subtitleTracks, tracksMessage, trackPick, osd) },
        vm.tr("video_track") to { tapVideo(scope, vm, player, audioTracks, videoTracks, subtitleTracks, tracksMessage, trackPick, osd) },
        vm.tr("subs") to { tapSubs(scope, vm, player, audioTracks, videoTracks, subtitleTracks, tracksMessage, trackPick, osd) },
        vm.tr("list") to { openList(cats, overlayList, vm, catIndex, ch, chIndex, col, listOkArmed, barFocus, scrubFocus, osd) },
    )
    // Built fresh on each composition. The archive entries exist only with catch-up and the PiP
    // entry only off TV, so the positions after them shift, and menuIndex is clamped by moveMenu.
    val menuActs: List<Pair<String, () -> Unit>> = buildList {
        add(vm.tr(if (vm.isFav(ch.url)) "remove_fav" else "add_fav") to { menuToggleFav(vm, ch) })
        add(vm.tr("add_to_folder") to { menuPickFavFolder(vm, ch, osd) })
        add(aspectText.value to { menuCycleAspect(vm, aspectText, osd) })
        add(vm.tr("audio_track") to { menuAudioTracks(vm, player, audioTracks, videoTracks, subtitleTracks, tracksMessage, trackPick, osd) })
        add(vm.tr("video_track") to { menuVideoTracks(vm, player, audioTracks, videoTracks, subtitleTracks, tracksMessage, trackPick, osd) })
        add(vm.tr("subs") to { menuTextTracks(vm, player, audioTracks, videoTracks, subtitleTracks, tracksMessage, trackPick, osd) })
        if (ch.catchupDays > 0) {
            // Replays the playing channel from one hour before now, passed to the model as epoch
            // seconds. The next entry uses three hours.
            add("${vm.tr("archive")} −${vm.tr("sleep_hour").format(1)}" to { menuReplayOneHour(vm, osd) })
            add("${vm.tr("archive")} −${vm.tr("sleep_hour").format(3)}" to { menuReplayThreeHours(vm, osd) })
        }
        add("${vm.tr("sleep")}: ${vm.tr("sleep_min").format(15)}" to { menuSleep15(vm, osd) })
        add("${vm.tr("sleep")}: ${vm.tr("sleep_min").format(30)}" to { menuSleep30(vm, osd) })
        if (!tv) add(vm.tr("pip") to { menuEnterPip(activity, osd) })
        add(vm.tr("diagnostics_menu") to { menuCycleDiagnostics(vm, osd) })
        add(vm.tr("stop") to { menuStop(player, vm, closing) })
    }
    // Rebuilt on every composition, so it sees the current lists and programme. The root box hands
    // it every key before its children.
    val keyHandler = PlayerKeyHandler(
        osd, overlayMenuFor, col, catIndex, chIndex, listOkDownAt, listOkArmed, listOkLongPressed, hudGen,
        showInfo, trackPick, numBuf, barFocus, scrubFocus, barIndex, epgIndex, epgFocusMs, epgChoiceIdx,
        epgChoiceMs, epgSnap, epgTab, menuIndex, userPaused, liveState, archiveHint, archivePreviewFrac,
        archiveDragging, overlayList, cats, vm, ch, player, seekStepMs, hasArchiveScrub, vm.guideDay,
        vm.guideDay, barActs, menuActs, nowP, vm.epgLookMs(), decoderSel, durMs, scrubSession, archCurTs,
        archBase, clockMs, archPlayAt, pendingArchiveSeekStart,
    )
    // Paging keys reach the channel list through MainActivity while the list is open.
    DisposableEffect(osd.value, cats, overlayList) {
        // At the call site the three ints are the focused column, the folder focus and the channel
        // focus, in the order pageList expects.
        setPageKeyAction(osd, cats, overlayList, col, catIndex, chIndex)
        disposeEffect()
    }
    // The info banner hides after the OSD time of the settings; every key restarts the count. Its
    // focus goes with it, so that the next OK opens the banner again.
    LaunchedEffect(osd.value, hudGen.intValue) {
        if (osd.value == Osd.Info) {
            delay(vm.prefs.getOsdHideSec() * 1000L)
            setOsd(osd, Osd.Off)
            barFocus.value = false
            scrubFocus.value = false
        }
    }
    // Digits typed on the remote pick the channel of that number after a short pause.
    LaunchedEffect(numBuf.value) {
        // Each typed digit changes numBuf and restarts this effect, so the 1.5 s wait counts from
        // the last digit.
        val typed = numBuf.value
        if (typed.isEmpty()) return@LaunchedEffect
        delay(1500L)
        numBuf.value = ""
        // An exact channel number wins; otherwise the digits are a 1-based position in the list.
        // Example: "12" picks the channel numbered 12, or else the twelfth row. Input that isn't a
        // number picks nothing.
        val pick = overlayList.firstOrNull { it.chno == typed } ?: overlayList.getOrNull((typed.toIntOrNull() ?: 0) - 1)
        if (pick != null) {
            vm.playChannel(pick)
            setOsd(osd, Osd.Info)
        }
    }
    // Any change to one of the four restarts the timer, and all four are cleared together 2.5 s
    // after the last change.
    LaunchedEffect(tracksMessage.value, archiveHint.value, briFlash.floatValue, volFlash.floatValue) {
        delay(2500L)
        tracksMessage.value = ""
        archiveHint.value = ""
        briFlash.floatValue = -1f
        volFlash.floatValue = -1f
    }
    // Back closes the info overlay first, then the channel sheet. Only then does it go through
    // handleBackAction's layers, which receive the prompt time, the list column and the volume
    // flash in the parameter slots they expect.
    BackHandler {
        if (showInfo.value) showInfo.value = false
        else if (overlayMenuFor.value != null) closeChannelDialog(overlayMenuFor)
        else handleBackAction(
            vm.playbackLocked, stopRequested, pendingUrl, osd, epgChoiceMs, closeArmed, col, aspectAdjust,
            volFlash, volumeVisible, confirmOpen, player, vm, closing,
        )
    }

    val focusRequester = remember { FocusRequester() }
    // When the track picker closes, focus returns to the root box so its key handler gets keys
    // again. A failed request is ignored.
    LaunchedEffect(trackPick.value) { if (trackPick.value == null) runCatching { focusRequester.requestFocus() } }
    val pal = tap()
    // The root is focusable with a preview key handler, so keys reach the handler before any
    // child; taps and drags are handled by the gesture helpers.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(focusRequester).focusable()
            .onPreviewKeyEvent(keyHandler)
            .pointerInput(player) { playerTapGestures(player, userPaused, osd, hudGen) }
            .pointerInput(player) { playerDragGestures(vm, player, closing, osd, activity, briFlash, volFlash) },
    ) {
        VideoPane(
            player,
            when (vm.aspect) {
                1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            },
            ch.name,
            liveState.value == LiveState.PLAYING,
            modifier = Modifier.fillMaxSize(),
        )
        // The hint stays up until the state is PLAYING and no error is set. An error wins over the
        // status text, and with both null only the spinner shows.
        if (liveState.value != LiveState.PLAYING || playError.value != null) {
            PlayStatusHint(
                vm,
                playError.value ?: statusText.value,
                onRetry = {
                    if (isArchive) manualRetryArchive(
                        url, playError, vm, player, scope, closing, lastSeekMs, userPaused, appHeld, archiveDragging,
                        archivePlayhead, archCurTs, archQueuedTs, archiveRecoverToken, replayInProgress,
                    ) else manualRetryReplay(
                        url, playError, slowRetryCount, lastRecoverMs, vm, ch, player, scope, closing, lastSeekMs,
                        userPaused, appHeld, archiveDragging, archivePlayhead, archCurTs, archQueuedTs,
                        archiveRecoverToken, replayInProgress, liveState, sawFrame, stallWindowStartMs,
                        stallReloadCount, bufferPct, liveStartProfile,
                    )
                },
                modifier = Modifier.align(Alignment.Center),
            )
        }
        if (userPaused.value) PauseMark(Modifier.align(Alignment.Center))
        // diagnosticsMode is "always" or a number of minutes after the tune, for example "5" shows
        // the HUD for five minutes. Reading clockMs subscribes to the one-second tick so the
        // window is checked again each second.
        val diagMin = vm.diagnosticsMode.toIntOrNull()
        if (vm.diagnosticsMode == "always" ||
            (diagMin != null && clockMs.longValue >= 0L && SystemClock.elapsedRealtime() - tunedAt.longValue < diagMin * 60_000L)
        ) {
            // The HUD subtitle is the channel name and the node is the model's stream edge, empty
            // when none is known.
            PlaybackDiagOverlay(player, hud, vm.streamEdge.orEmpty(), ch.name, !tv, Modifier.align(Alignment.TopStart).padding(12.dp))
        }
        if (zapQualityText.value.isNotBlank()) {
            Text(zapQualityText.value, Modifier.align(Alignment.TopEnd).padding(16.dp), color = Color.White, fontSize = 13.sp)
        }
        if (!tv && osd.value == Osd.Info) CastRouteButton(Modifier.align(Alignment.TopEnd).padding(8.dp))
        if (numBuf.value.isNotEmpty()) {
            Text(numBuf.value, Modifier.align(Alignment.TopEnd).padding(24.dp), color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        }
        if (briFlash.floatValue >= 0f) SideBar("☀", briFlash.floatValue, Modifier.align(Alignment.CenterStart).padding(start = 24.dp))
        if (volFlash.floatValue >= 0f) SideBar("♪", volFlash.floatValue, Modifier.align(Alignment.CenterEnd).padding(end = 24.dp))
        // Only one OSD layer is drawn at a time; Off and any other state draw nothing here.
        when (osd.value) {
            Osd.Info -> InfoBanner(
                vm, ch, nowP, nextP,
                isPlaying = !userPaused.value,
                highlightPlay = liveState.value == LiveState.TUNING,
                onPlayPause = barActs[0].second,
                onStop = barActs[1].second,
                onPrevChannel = barActs[2].second,
                onNextChannel = barActs[3].second,
                onInfo = barActs[4].second,
                onFavourite = barActs[5].second,
                onAspect = barActs[6].second,
                onAudioTrack = barActs[7].second,
                onVideoTrack = barActs[8].second,
                hasAudioTracks = audioTracks.value.count { it.id >= 0 } > 1,
                hasVideoTracks = videoTracks.value.count { it.id >= 0 } > 1,
                hasSubtitles = subtitleTracks.value.any { it.id >= 0 },
                onSubtitles = barActs[9].second,
                onChannelList = barActs[10].second,
                onArchive = if (ch.catchupDays > 0) { { openEpg(ch, vm, epgTab, epgSnap, epgChoiceMs, osd, true) } } else null,
                rowFocused = barFocus.value,
                focusedIndex = barIndex.intValue,
                scrubberFocused = scrubFocus.value,
                archiveMode = isArchive,
                positionMs = archiveElapsed(vm, clockMs, archPlayAt, userPaused, archBase),
                seekFraction = archivePreviewFrac.floatValue,
                onScrub = { previewArchiveFraction(ch, vm, decoderSel, nowP, archiveDragging, scrubSession, archivePreviewFrac, it) },
                onScrubCommit = {
                    commitArchiveFraction(nowP, vm, archiveDragging, archivePreviewFrac, ch, decoderSel, player, durMs, scrubSession,
                        liveState, archCurTs, archBase, userPaused, archPlayAt, pendingArchiveSeekStart, it)
                },
                nowMs = clockMs.longValue,
                statusLine = playError.value ?: archiveHint.value.ifBlank { null },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
            Osd.List -> Row(
                Modifier.fillMaxHeight().fillMaxWidth(if (tv) 0.6f else 0.9f).background(Color(0xE60B0F17)).padding(8.dp),
            ) {
                LazyColumn(Modifier.weight(0.4f)) {
                    // Folder rows are highlighted only while the folder column has focus; the
                    // folder currently open is drawn in the accent colour.
                    itemsIndexed(cats) { i, (sel, title) ->
                        Text(
                            title,
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                .background(if (col.intValue == 0 && i == catIndex.intValue) pal.accent.copy(alpha = 0.35f) else Color.Transparent)
                                .clickable { catIndex.intValue = i; if (vm.openFolder(sel, false)) chIndex.intValue = 0 }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            color = if (sel.key == vm.folder.key) pal.accent else Color.White,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                LazyColumn(Modifier.weight(0.6f)) {
                    // Keys join the position and the URL, so the same URL listed twice still gets
                    // distinct keys.
                    itemsIndexed(overlayList, key = { i, c -> "$i|${c.url}" }) { i, c ->
                        OverlayChannel(
                            c, vm, col.intValue == 1 && i == chIndex.intValue, c.url == ch.url, tv,
                            onOpen = { playChannelAndClose(vm, c, overlayMenuFor, osd) },
                            onMenu = { overlayMenuFor.value = c },
                        )
                    }
                }
            }
            Osd.Menu -> LazyColumn(
                Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(300.dp).background(Color(0xE60B0F17)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(menuActs.size, key = { i -> "$i|${menuActs[i].first}" }, contentType = MenuContentType(menuActs)) { i ->
                    MenuBtn(menuActs[i].first, i == menuIndex.intValue, MenuItemAction(i, menuActs[i], menuIndex))
                }
            }
            Osd.Epg -> {
                val epgList = rememberLazyListState()
                val lookMs = vm.epgLookMs()
                // The list follows the programme on air until it is scrolled (moveEpg clears epgSnap).
                LaunchedEffect(vm.guideDay, epgSnap.value, epgIndex.intValue) {
                    // The programme on air is the first whose stop is after the look time; -1 when
                    // the day has no such programme.
                    val now = vm.guideDay.indexOfFirst { lookMs < it.stopMs }
                    // While following, focus moves to the programme on air; moveEpg turns
                    // following off, so later key moves aren't overridden.
                    if (epgSnap.value && now >= 0) { epgIndex.intValue = now; epgFocusMs.longValue = vm.guideDay[now].startMs }
                    // Scrolled once laid out: a scroll asked earlier waits for the layout and can't be cancelled.
                    snapshotFlow { epgList.layoutInfo.totalItemsCount }.first { it > 0 }
                    ensureIndexVisible(epgList, epgIndex.intValue)
                }
                LazyColumn(Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(if (tv) 480.dp else 360.dp).background(Color(0xE60B0F17)).padding(12.dp), epgList) {
                    items(vm.guideDay.size) {
                        EpgRowContent(vm.guideDay, vm.guideDay, lookMs, vm, playheadMs, ch, vm.guideDay, epgIndex, epgFocusMs, pal, epgChoiceMs, epgChoiceIdx, osd, archiveHint)(this, it)
                    }
                }
            }
            else -> {}
        }
        // The overlay offers "watch from start" only for a live programme the model says can
        // restart, and "watch live" only in archive mode.
        if (showInfo.value) {
            val close = { showInfo.value = false }
            InfoOverlayContent(
                tv, vm.tr("watch_from_start"),
                nowP?.takeIf { !isArchive && vm.canWatchFromStart(ch, it) }?.let { p -> { close(); vm.playProgramme(ch, p) } },
                remember { FocusRequester() }, remember { FocusRequester() }, remember { mutableStateOf(false) }, close,
                pal, rememberScrollState(), scope,
                vm.channelTitle(ch) + (nowP?.let { " · " + displayTitle(it, vm.tr("no_programme")) } ?: ""),
                exoQualityLines(player, url, vm.lang, 0, 0, 0), nowP?.desc.orEmpty(),
                vm.tr("quality"), vm.tr("description"), vm.tr("wait_stream"), vm.tr("close"),
                if (isArchive) vm.tr("watch_live") else "", { close(); vm.commitArchiveLive() },
            )()
        }
        overlayMenuFor.value?.let { c ->
            ChannelActionSheet(
                vm, c, tv, { closeChannelDialog(overlayMenuFor) },
                onWatch = { playChannelAndClose(vm, c, overlayMenuFor, osd) },
                onMark = { toggleMarkAndClose(vm, c, overlayMenuFor) },
                onGuide = { openGuideAndClose(vm, c, overlayMenuFor) },
                onExternal = { shareChannel(context, vm, c, overlayMenuFor) },
                onFav = { toggleFavAndClose(vm, c, overlayMenuFor) },
                onBlock = { blockChannelAndClose(vm, c, overlayMenuFor) },
                onRename = { vm.channelRename = c; closeChannelDialog(overlayMenuFor) },
                moveIn = { startReorderAndClose(vm, c, overlayMenuFor) },
                moveFolder = { moveToFavFolderAndClose(vm, c, overlayMenuFor) },
                onRemoveFromFolder = if (vm.currentFavFolderIdOrNull() != null) { { removeFromFavFolderAndClose(vm, c, overlayMenuFor) } } else null,
            )
        }
        // The picker's title follows the kind, and trackRows adds the auto or off row for video
        // and subtitles.
        trackPick.value?.let { kind ->
            TrackPickOverlay(
                vm.tr(when (kind) { "video" -> "video_track"; "text" -> "subs"; else -> "audio_track" }),
                trackRows(player, vm, videoTracks, subtitleTracks, audioTracks, kind),
                vm.tr("close"),
                onSelect = { id ->
                    applyTrack(player, true, scope, vm, audioTracks, videoTracks, subtitleTracks, statusText, osdPending, osd, kind, id)
                    trackPick.value = null
                },
                onClose = { trackPick.value = null },
            )
        }
        if (tracksMessage.value.isNotBlank()) TrackOffToast(tracksMessage.value, Modifier.align(Alignment.TopCenter).padding(top = 24.dp))
        // The banner draws the archive hint itself; without it the hint shows on its own.
        if (archiveHint.value.isNotBlank() && osd.value != Osd.Info) TrackOffToast(archiveHint.value, Modifier.align(Alignment.TopCenter).padding(top = 24.dp))
    }
}

private fun playerDisposeEffect(player: ExoPlayer?, scope: DisposableEffectScope): DisposableEffectResult {
    return scope.onDispose {
        player?.pause()
    }
}

/**
 * The flag object belongs to this one observer and is shared between its ON_STOP and ON_RESUME
 * calls. The observer is removed on dispose, and a new one starts with a clean flag.
 */
private fun lifecycleEffect(owner: LifecycleOwner, isPlayingState: State<Boolean>, player: ExoPlayer?, activity: MainActivity?, stoppedState: MutableState<Boolean>, resumedAt: MutableLongState, scope: DisposableEffectScope): DisposableEffectResult {
    val resumePending = Ref.BooleanRef()
    val observer = LifecycleEventObserver { _, event ->
        onLifecycleEvent(resumePending, isPlayingState, player, activity, stoppedState, resumedAt, event)
    }
    owner.lifecycle.addObserver(observer)
    return scope.onDispose {
        owner.lifecycle.removeObserver(observer)
    }
}

private fun onLifecycleEvent(resumePending: Ref.BooleanRef, isPlayingState: State<Boolean>, player: ExoPlayer?, activity: MainActivity?, stoppedState: MutableState<Boolean>, resumedAt: MutableLongState, event: Lifecycle.Event) {
    when (event) {
        Lifecycle.Event.ON_RESUME -> {
            // Every resume clears the stopped flag and restamps resumedAt, whether or not playback
            // was paused.
            setStopped(stoppedState, false)
            setResumedAt(resumedAt, SystemClock.elapsedRealtime())
            // Resume only what ON_STOP paused
            if (resumePending.element && isPlayingState.value) {
                if (player != null) {
                    try {
                        player.play()
                    } catch (e: Exception) {
                    }
                }
                resumePending.element = false
            }
        }

        Lifecycle.Event.ON_STOP -> {
            // Keep playing while in picture-in-picture
            try {
                // Picture-in-picture exists from API 26 on; in that mode ON_STOP returns before
                // pausing, so neither flag is set.
                if (Build.VERSION.SDK_INT >= 26 && activity != null && activity.isInPictureInPictureMode) {
                    return
                }
            } catch (e: Exception) {
            }
            try {
                // Both the flag and pause are set so the player doesn't restart by itself while
                // stopped.
                player?.playWhenReady = false
                player?.pause()
            } catch (e: Exception) {
            }
            resumePending.element = true
            setStopped(stoppedState, true)
        }

        else -> {}
    }
}

internal fun getOsd(osdState: MutableState<Osd>): Osd {
    return osdState.value
}

private fun firstFloat(floatState: MutableFloatState): Float {
    return floatState.floatValue
}

internal fun setFirstFloat(floatState: MutableFloatState, f: Float) {
    floatState.floatValue = f
}

private fun registerCustomSwitchHandler(channel: Channel, model: RenleNiaViewModel, player: ExoPlayer?, closingState: MutableState<Boolean>, pausedState: MutableState<Boolean>, liveState: MutableState<LiveState>, trackIndexState: MutableIntState) {
    // The controller holds a single global callback, so each registration replaces the previous
    // tune's callback.
    val name = channel.name
    MultiAudioPathController.onRequestCustomSwitch = { generation, switchCh, switchUrl ->
        onCustomAudioSwitch(model, name, channel, player, closingState, pausedState, liveState, trackIndexState, generation, switchCh, switchUrl)
    }
}

private fun onCustomAudioSwitch(model: RenleNiaViewModel, channelName: String, channel: Channel, player: ExoPlayer?, closingState: MutableState<Boolean>, pausedState: MutableState<Boolean>, liveState: MutableState<LiveState>, trackIndexState: MutableIntState, generation: Int, switchCh: String, switchUrl: String) {
    // A switch is dropped, with a log line, while closing or paused. Inside, it is also dropped
    // for a stale generation or when the UI already plays, and silently when the channel name
    // doesn't match.
    if (!isClosing(closingState) && !isPaused(pausedState)) {
        if (generation != model.playGen) {
            PlaybackLog.event("MULTI_AUDIO_PROBE_STALE_DROP", "reason=switch_gen_mismatch switchGen=" + generation + " playGen=" + model.playGen)
            return
        }
        // Once the stream plays, the custom path isn't applied mid-play; the log marks it as
        // deferred to the next tune.
        if (liveStateOf(liveState) == LiveState.PLAYING) {
            PlaybackLog.event("MULTI_AUDIO_DEFER_NEXT_TUNE", "reason=ui_already_playing generation=" + generation + " state=" + liveStateOf(liveState).name)
            return
        }
        // The name must match this channel, ignoring case, either by the name captured at
        // registration or by the channel's current name.
        if (!switchCh.equals(channelName, ignoreCase = true) && !switchCh.equals(channel.name, ignoreCase = true)) {
            return
        }
        // Fall back to the shared player when the screen has none
        val target = player ?: SharedExoHolder.peek()
        if (target == null) {
            PlaybackLog.event("MULTI_AUDIO_ERROR", "stage=custom_switch_no_player generation=" + generation)
            return
        }
        try {
            PlayerFactory.clearChannelTrackOverrides(target, model.prefs.effectivePreferredAudioLanguage())
            // The switch URL is loaded with the screen's stream index; it is live unless the model
            // is in archive mode.
            target.setMediaItem(PlayerFactory.mediaItem(switchUrl, trackIndexOf(trackIndexState), model.archiveTs == null, null, switchCh), true)
            target.prepare()
            target.playWhenReady = true
            PlaybackLog.event("MULTI_AUDIO_PATH", "channel=" + switchCh.take(40) + " path=CUSTOM reason=switch_applied generation=" + generation)
        } catch (e: Exception) {
            val message = e.message
            PlaybackLog.event("MULTI_AUDIO_ERROR", "stage=custom_switch channel=" + switchCh.take(40) + " exception=" + e.javaClass.simpleName + ":" + message?.take(80))
        }
        return
    }
    PlaybackLog.event("MULTI_AUDIO_ERROR", "stage=custom_switch_skipped reason=closing_or_paused generation=" + generation)
}

/**
 * Stamps resumedAt for each video frame the player is about to render. The listener is replaced
 * with an empty one on dispose instead of being removed.
 */
private fun frameMetadataEffect(player: ExoPlayer?, resumedAt: MutableLongState, scope: DisposableEffectScope): DisposableEffectResult {
    if (player == null) {
        return scope.onDispose {}
    }
    player.setVideoFrameMetadataListener { presentationTimeUs, releaseTimeNs, format, mediaFormat ->
        onVideoFrame(resumedAt, presentationTimeUs, releaseTimeNs, format, mediaFormat)
    }
    return scope.onDispose {
        player.setVideoFrameMetadataListener { _, _, _, _ -> }
    }
}

private fun onVideoFrame(resumedAt: MutableLongState, presentationTimeUs: Long, releaseTimeNs: Long, format: Format, mediaFormat: MediaFormat?) {
    setResumedAt(resumedAt, SystemClock.elapsedRealtime())
}

private fun playbackListenerEffect(
    player: ExoPlayer?,
    diagnostics: ExoPlaybackDiagnostics,
    hud: PlaybackDiagHud,
    model: RenleNiaViewModel,
    state1: MutableState<String?>,
    state2: MutableState<Boolean>,
    state3: MutableState<Boolean>,
    state4: MutableState<Boolean>,
    channel: Channel,
    flag1: Boolean,
    flag2: Boolean,
    streamUrl: String,
    intState1: MutableIntState,
    state5: MutableState<Boolean>,
    longState1: MutableLongState,
    longState2: MutableLongState,
    longState3: MutableLongState,
    state6: MutableState<Boolean>,
    state7: MutableState<LiveState>,
    state8: MutableState<List<MediaTrackChoice>>,
    state9: MutableState<List<MediaTrackChoice>>,
    state10: MutableState<List<MediaTrackChoice>>,
    state11: MutableState<Boolean>,
    floatState: MutableFloatState,
    coroutineScope: CoroutineScope,
    longState4: MutableLongState,
    state12: MutableState<Boolean>,
    state13: MutableState<Boolean>,
    state14: MutableState<ArchiveRecovery.Playhead>,
    longState5: MutableLongState,
    longState6: MutableLongState,
    intState2: MutableIntState,
    longState7: MutableLongState,
    intState3: MutableIntState,
    state15: MutableState<Boolean>,
    longState8: MutableLongState,
    intState4: MutableIntState,
    intState5: MutableIntState,
    longState9: MutableLongState,
    intState6: MutableIntState,
    flag3: Boolean,
    state16: MutableState<Boolean>,
    state17: MutableState<Boolean>,
    longState10: MutableLongState,
    state18: MutableState<String>,
    context: Context,
    longState11: MutableLongState,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // Without a player nothing is registered and the dispose is empty.
    if (player == null) {
        return scope.onDispose {}
    }
    // Diagnostics and HUD see analytics events; the HUD also listens to player events. Removal on
    // dispose runs in reverse order.
    player.addAnalyticsListener(diagnostics)
    player.addAnalyticsListener(hud)
    player.addListener(hud)
    val listener = PlayerScreenListener(
        player, model, state1, state2, state3, state4, channel, flag1, flag2, streamUrl, diagnostics, intState1,
        state5, longState1, longState2, longState3, state6, state7, state8, state9, state10, state11, floatState,
        player, coroutineScope, longState4, state12, state13, state14, longState5, longState6, intState2,
        longState7, intState3, state15, longState8, intState4, intState5, longState9, intState6, flag3, state16,
        state17, longState10, state18, context, longState11
    )
    player.addListener(listener)
    return scope.onDispose {
        player.removeListener(listener)
        player.removeListener(hud)
        player.removeAnalyticsListener(hud)
        player.removeAnalyticsListener(diagnostics)
    }
}

private fun heldValue(state: MutableState<Any>): Any {
    return state.value
}

private fun setHeldValue(state: MutableState<Any>, o: Any) {
    state.value = o
}

private fun secondFloat(floatState: MutableFloatState): Float {
    return floatState.floatValue
}

private fun castEffect(context: Context, streamUrl: String, channel: Channel, model: RenleNiaViewModel, scope: DisposableEffectScope): DisposableEffectResult {
    // attach returns its own detach function, which is run when the URL changes or the screen
    // leaves. The last argument tells it whether the stream is live.
    val detach = CastHelper.attach(context, streamUrl, channel.name, model.archiveTs == null)
    return scope.onDispose {
        detach()
    }
}

internal fun setSecondFloat(floatState: MutableFloatState, f: Float) {
    floatState.floatValue = f
}

internal fun firstInt(intState: MutableIntState): Int {
    return intState.intValue
}

internal fun setFirstInt(intState: MutableIntState, i: Int) {
    intState.intValue = i
}

internal fun secondInt(intState: MutableIntState): Int {
    return intState.intValue
}

private fun menuOpenEpg(channel: Channel, model: RenleNiaViewModel, epgChIdxState: MutableIntState, osdState: MutableState<Boolean>, epgWhenState: MutableLongState, catchupPromptEpgState: MutableState<Osd>) {
    openEpg(channel, model, epgChIdxState, osdState, epgWhenState, catchupPromptEpgState, false)
}

private fun menuOpenEpgFull(channel: Channel, model: RenleNiaViewModel, epgChIdxState: MutableIntState, osdState: MutableState<Boolean>, epgWhenState: MutableLongState, catchupPromptEpgState: MutableState<Osd>) {
    openEpg(channel, model, epgChIdxState, osdState, epgWhenState, catchupPromptEpgState, true)
}

private fun menuToggleFav(model: RenleNiaViewModel, channel: Channel) {
    model.toggleFav(channel.url)
}

private fun menuPickFavFolder(model: RenleNiaViewModel, channel: Channel, osdState: MutableState<Osd>) {
    // Opens the favourite folder picker for this channel and hides the OSD so the picker is
    // visible.
    model.favFolderUi = FavFolderUi.Pick(channel.url)
    setOsd(osdState, Osd.Off)
}

private fun menuReplayOneHour(model: RenleNiaViewModel, osdState: MutableState<Osd>) {
    model.play(model.playingIndex, System.currentTimeMillis() / 1000L - 3600)
    setOsd(osdState, Osd.Off)
}

private fun menuReplayThreeHours(model: RenleNiaViewModel, osdState: MutableState<Osd>) {
    model.play(model.playingIndex, System.currentTimeMillis() / 1000L - 10800)
    setOsd(osdState, Osd.Off)
}

private fun menuCycleAspect(model: RenleNiaViewModel, aspectState: MutableState<String>, osdState: MutableState<Osd>) {
    doCycleAspect(model, aspectState, osdState)
}

private fun menuAudioTracks(model: RenleNiaViewModel, player: ExoPlayer?, osdState: MutableState<List<MediaTrackChoice>>, trackState1: MutableState<List<MediaTrackChoice>>, trackState2: MutableState<List<MediaTrackChoice>>, trackState3: MutableState<String>, trackState4: MutableState<String?>, trackState5: MutableState<Osd>) {
    openTracks(model, player, osdState, trackState1, trackState2, trackState3, trackState4, trackState5, "audio")
}

private fun menuVideoTracks(model: RenleNiaViewModel, player: ExoPlayer?, osdState: MutableState<List<MediaTrackChoice>>, trackState1: MutableState<List<MediaTrackChoice>>, trackState2: MutableState<List<MediaTrackChoice>>, trackState3: MutableState<String>, trackState4: MutableState<String?>, trackState5: MutableState<Osd>) {
    openTracks(model, player, osdState, trackState1, trackState2, trackState3, trackState4, trackState5, "video")
}

private fun menuTextTracks(model: RenleNiaViewModel, player: ExoPlayer?, osdState: MutableState<List<MediaTrackChoice>>, trackState1: MutableState<List<MediaTrackChoice>>, trackState2: MutableState<List<MediaTrackChoice>>, trackState3: MutableState<String>, trackState4: MutableState<String?>, trackState5: MutableState<Osd>) {
    openTracks(model, player, osdState, trackState1, trackState2, trackState3, trackState4, trackState5, "text")
}

private fun menuSleep15(model: RenleNiaViewModel, osdState: MutableState<Osd>) {
    // The model receives the timer length in minutes; the menu closes after setting it.
    model.setSleepMinutes(15)
    setOsd(osdState, Osd.Off)
}

private fun menuSleep30(model: RenleNiaViewModel, osdState: MutableState<Osd>) {
    model.setSleepMinutes(30)
    setOsd(osdState, Osd.Off)
}

private fun menuEnterPip(activity: MainActivity?, osdState: MutableState<Osd>) {
    // With no Activity nothing enters PiP, but the menu still closes.
    activity?.enterPip()
    setOsd(osdState, Osd.Off)
}

private fun menuCycleDiagnostics(model: RenleNiaViewModel, osdState: MutableState<Osd>) {
    model.cycleDiagnosticsMode()
    setOsd(osdState, Osd.Off)
}

private fun menuStop(player: ExoPlayer?, model: RenleNiaViewModel, playingState: MutableState<Boolean>) {
    stopPlay(player, model, playingState)
}

internal fun setOsd(osdState: MutableState<Osd>, osd: Osd) {
    osdState.value = osd
}

internal fun setSecondInt(intState: MutableIntState, i: Int) {
    intState.intValue = i
}

internal fun thirdInt(intState: MutableIntState): Int {
    return intState.intValue
}

private fun controlsTogglePlay(player: ExoPlayer?, playingState: MutableState<Boolean>) {
    togglePlay(player, playingState)
}

private fun controlsStop(player: ExoPlayer?, model: RenleNiaViewModel, playingState: MutableState<Boolean>) {
    stopPlay(player, model, playingState)
}

private fun controlsZapPrevious(model: RenleNiaViewModel, osdState: MutableState<Osd>) {
    model.zap(-1)
    setOsd(osdState, Osd.Info)
}

private fun controlsZapNext(model: RenleNiaViewModel, osdState: MutableState<Osd>) {
    model.zap(1)
    setOsd(osdState, Osd.Info)
}

private fun controlsFlagOn(flagState: MutableState<Boolean>) {
    setFlag(flagState, true)
}

// Moves the EPG focus by [delta] programmes within [guide] and syncs the visible row index.
internal fun moveEpg(guide: List<Programme>, rows: List<Programme>, epgFollowNow: MutableState<Boolean>, startPromptMs: MutableLongState, epgFocusStartMs: MutableLongState, epgRow: MutableIntState, delta: Int) {
    // Moves guide focus by delta and stops following the programme on air. Example: focus on guide
    // index 3 and delta +1 give index 4. A focus not found in the guide counts as index 0. The
    // result is clamped to the guide.
    if (guide.isEmpty()) return
    epgFollowNow.value = false
    // Moving also cancels any open start prompt.
    startPromptMs.longValue = 0L
    val current = guide.indexOfFirst { it.startMs == epgFocusStartMs.longValue }
    val target = (current.coerceAtLeast(0) + delta).coerceIn(0, guide.lastIndex)
    // The row is found by equality in the displayed rows; when the programme isn't among them the
    // row index falls back to 0.
    val rowIndex = rows.indexOf(guide[target])
    epgRow.intValue = if (rowIndex >= 0) rowIndex else 0
    epgFocusStartMs.longValue = guide[target].startMs
}

internal fun moveMenu(items: List<Pair<String, () -> Unit>>, menuIndex: MutableIntState, delta: Int) {
    if (items.isEmpty()) return
    // Clamped at both ends; moving past the first or last entry stays there instead of wrapping.
    menuIndex.intValue = (menuIndex.intValue + delta).coerceIn(0, items.lastIndex)
}

private fun nudgeArchiveScrub(channel: Channel, model: RenleNiaViewModel, programme: Programme?, scrubFrac: MutableFloatState, positionMs: MutableLongState, durationMs: MutableLongState, seekTargetMs: MutableLongState, seekPending: MutableState<Boolean>, lastSeekMs: MutableLongState, selection: DecoderPolicy.Selection, scrubbing: MutableState<Boolean>, scrubSession: MutableIntState, delta: Float) {
    if (channel.catchupDays <= 0 && model.archiveTs == null) return
    // The preview starts from the bar's current fraction plus delta; previewArchiveFraction clamps
    // the sum to 0..1.
    previewArchiveFraction(channel, model, selection, programme, scrubbing, scrubSession, scrubFrac,
        currentArchiveFrac(programme, model, scrubFrac, positionMs, durationMs, seekTargetMs, seekPending, lastSeekMs) + delta)
}

internal fun openEpg(channel: Channel, model: RenleNiaViewModel, epgTab: MutableIntState, epgFollowNow: MutableState<Boolean>, startPromptMs: MutableLongState, osd: MutableState<Osd>, archive: Boolean) {
    // The archive tab (1) opens only when asked and the channel has catch-up; otherwise the
    // schedule tab (0).
    epgTab.intValue = if (archive && channel.catchupDays > 0) 1 else 0
    epgFollowNow.value = true
    startPromptMs.longValue = 0L
    // The guide is primed before the OSD switches, then loaded; the second argument of
    // loadGuideDay is true here.
    model.primeGuideDay(channel)
    osd.value = Osd.Epg
    model.loadGuideDay(channel, true)
}

internal fun openEpgRow(nowMs: Long, model: RenleNiaViewModel, channel: Channel, startPromptMs: MutableLongState, startPromptChoice: MutableIntState, osd: MutableState<Osd>, epgMessage: MutableState<String>, programme: Programme) {
    // A programme is live when it has started and not yet stopped: start ≤ now < stop.
    val isLive = nowMs < programme.stopMs && programme.startMs <= nowMs
    val canWatchFromStart = model.canWatchFromStart(channel, programme, nowMs)
    // Live and restartable: no playback change; the prompt opens for the choice.
    if (isLive && canWatchFromStart) {
        // Ask whether to continue live or restart the running programme.
        startPromptMs.longValue = programme.startMs
        startPromptChoice.intValue = 0
    } else if (isLive) {
        model.playLive(channel)
        osd.value = Osd.Off
    } else if (canWatchFromStart) {
        playProgrammeFromUi(model, channel, programme)
        osd.value = Osd.Off
    } else if (programme.startMs > nowMs) {
        epgMessage.value = model.tr("not_started")
    } else {
        epgMessage.value = model.tr("archive_absent")
    }
}

internal fun openList(folders: List<Pair<FolderSel, String>>, channels: List<Channel>, model: RenleNiaViewModel, folderFocus: MutableIntState, channel: Channel, channelFocus: MutableIntState, listColumn: MutableIntState, listFlagFirst: MutableState<Boolean>, listFlagSecond: MutableState<Boolean>, listFlagThird: MutableState<Boolean>, osd: MutableState<Osd>) {
    // Focus starts on the open folder and the playing channel; when either isn't found it goes to
    // the first row.
    val folderIndex = folders.indexOfFirst { it.first.key == model.folder.key }
    folderFocus.intValue = folderIndex.coerceAtLeast(0)
    val channelIndex = channels.indexOfFirst { it.url == channel.url }
    channelFocus.intValue = channelIndex.coerceAtLeast(0)
    // An empty channel list puts focus on the folder column, since no channel row can take it.
    listColumn.intValue = if (channels.isNotEmpty()) 1 else 0
    // At the call site these three are the long-press armed flag, the banner focus and the
    // scrubber focus, all cleared when the list opens.
    listFlagFirst.value = false
    listFlagSecond.value = false
    listFlagThird.value = false
    osd.value = Osd.List
}

/**
 * Refreshes the lists and then either opens the picker for kind or shows a "tracks off" message.
 * Video and subtitles need one real track (id 0 or above), audio needs two.
 */
private fun openTracks(model: RenleNiaViewModel, player: ExoPlayer?, audioTracks: MutableState<List<MediaTrackChoice>>, videoTracks: MutableState<List<MediaTrackChoice>>, subtitleTracks: MutableState<List<MediaTrackChoice>>, tracksMessage: MutableState<String>, trackKind: MutableState<String?>, osd: MutableState<Osd>, kind: String) {
    refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
    if (kind == "video") {
        if (videoTracks.value.none { it.id >= 0 }) {
            tracksMessage.value = model.tr("tracks_video_off")
            return
        }
        // Setting the kind shows TrackPickOverlay; the OSD is hidden so they don't overlap.
        trackKind.value = kind
        osd.value = Osd.Off
        return
    }
    if (kind == "text") {
        if (subtitleTracks.value.none { it.id >= 0 }) {
            tracksMessage.value = model.tr("tracks_subs_off")
            return
        }
        trackKind.value = kind
        osd.value = Osd.Off
        return
    }
    // Audio switching only makes sense with at least two real tracks.
    if (audioTracks.value.count { it.id >= 0 } < 2) {
        tracksMessage.value = model.tr("tracks_audio_off")
        return
    }
    trackKind.value = kind
    osd.value = Osd.Off
}

// Pages the focused list column by 8 rows, or jumps to its first/last row when [toEdge] is set.
internal fun pageList(folders: List<Pair<FolderSel, String>>, channels: List<Channel>, listColumn: MutableIntState, folderFocus: MutableIntState, channelFocus: MutableIntState, up: Boolean, toEdge: Boolean = false) {
    // Example: channel focus 5 in 20 channels pages down to 13, and from 15 to 19. On an empty
    // list lastIndex is -1, raised to 0.
    if (listColumn.intValue == 0) {
        folderFocus.intValue = when {
            toEdge && up -> 0
            toEdge -> folders.lastIndex.coerceAtLeast(0)
            up -> (folderFocus.intValue - 8).coerceAtLeast(0)
            else -> (folderFocus.intValue + 8).coerceAtMost(folders.lastIndex.coerceAtLeast(0))
        }
    } else {
        channelFocus.intValue = when {
            toEdge && up -> 0
            toEdge -> channels.lastIndex.coerceAtLeast(0)
            up -> (channelFocus.intValue - 8).coerceAtLeast(0)
            else -> (channelFocus.intValue + 8).coerceAtMost(channels.lastIndex.coerceAtLeast(0))
        }
    }
}

private fun playProgrammeFromUi(model: RenleNiaViewModel, channel: Channel, programme: Programme) {
    model.playProgramme(channel, programme)
}

private fun previewArchiveFraction(channel: Channel, model: RenleNiaViewModel, selection: DecoderPolicy.Selection, programme: Programme?, scrubbing: MutableState<Boolean>, scrubSession: MutableIntState, scrubFrac: MutableFloatState, frac: Float) {
    // Previews a scrub fraction and doesn't seek. The first call of a drag starts a new scrub
    // session, numbered and logged, and sets the scrub flag that freezes elapsed time. Later calls
    // only move the override.
    if (channel.catchupDays <= 0 && model.archiveTs == null) return
    if (!scrubbing.value) {
        scrubbing.value = true
        scrubSession.intValue = scrubSession.intValue + 1
        PlaybackLog.event("archive_scrub_start",
            "session=${scrubSession.intValue} ch=${channel.name.take(32)} decoder=${selection.selected} engine=exo archiveTs=${model.archiveTs}")
    }
    scrubFrac.floatValue = frac.coerceIn(0f, 1f)
    if (programme != null) {
        // The preview target is logged in seconds only when a programme gives the fraction a span.
        val targetMs = archiveFracToMs(scrubFrac.floatValue, programme)
        PlaybackLog.event("archive_seek_preview",
            "session=${scrubSession.intValue} ts=${targetMs / 1000} frac=${"%.3f".format(scrubFrac.floatValue)}")
    }
}

private fun refreshTracks(model: RenleNiaViewModel, player: ExoPlayer?, audioTracks: MutableState<List<MediaTrackChoice>>, videoTracks: MutableState<List<MediaTrackChoice>>, subtitleTracks: MutableState<List<MediaTrackChoice>>) {
    // A null player yields three empty lists; all three are relabelled the same way through
    // namedTracks.
    audioTracks.value = namedTracks(model.lang, player?.let { ExoTrackApi.audioTracks(it) } ?: emptyList())
    videoTracks.value = namedTracks(model.lang, player?.let { ExoTrackApi.videoTracks(it) } ?: emptyList())
    subtitleTracks.value = namedTracks(model.lang, player?.let { ExoTrackApi.subtitleTracks(it) } ?: emptyList())
}

@Composable
internal fun TrackPicker(kind: String, audio: String, video: String, sub: String, audios: List<MediaTrackChoice>, videos: List<MediaTrackChoice>, subs: List<MediaTrackChoice>, message: String, back: () -> Unit, select: (Int) -> Unit, audioTrack: () -> Unit, videoTrack: () -> Unit, subTrack: () -> Unit, bg: Color, panel: Color, accent: Color, t: Color, dim: Color, rail: Modifier) {
    // Panel for one track kind with buttons for the other kinds. "video" and "text" pick their
    // lists; anything else is audio.
    val tracks = when (kind) { "video" -> videos; "text" -> subs; else -> audios }
    val current = when (kind) { "video" -> video; "text" -> sub; else -> audio }
    // The highlight prefers the track marked selected, then the first real track; -1 when there is
    // none.
    val selected = tracks.firstOrNull { it.selected }?.id ?: tracks.firstOrNull { it.id >= 0 }?.id ?: -1
    val focusRequester = remember(kind) { FocusRequester() }
    val rowRequester = remember(kind) { FocusRequester() }
    // Reset per kind; it starts in the track row only when some track is selected.
    var tracksInRail by remember(kind) { mutableStateOf(selected >= 0) }
    // Moves focus whenever the kind, the track count or the rail flag changes; runCatching keeps a
    // failed request from throwing.
    LaunchedEffect(kind, tracks.size, tracksInRail) { runCatching { (if (tracksInRail) rowRequester else focusRequester).requestFocus() } }
    Box(Modifier.fillMaxSize().background(bg.copy(.42f)), contentAlignment = Alignment.CenterStart) {
        Column(Modifier.padding(start = 64.dp).width(300.dp).fillMaxHeight().background(panel.copy(.42f), RoundedCornerShape(bottomStart = 34.dp, bottomEnd = 34.dp)).padding(30.dp)) {
            Text(current, color = t, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp)); Text(if (kind == "text") "ألوان، مسافة، أحجام، خلفية، ومزامنة" else "اللغة ونمط الأداء", color = dim.copy(.76f), maxLines = 2, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TvActionButton(audio, audioTrack, Modifier.weight(1f), kind == "audio", accent, t, dim, icon = Icons.Rounded.Audiotrack)
                // The video button is shown only when a real video track exists.
                if (videos.any { it.id >= 0 }) TvActionButton(video, videoTrack, Modifier.weight(1f), kind == "video", accent, t, dim, icon = Icons.Rounded.HighQuality)
                TvActionButton(sub, subTrack, Modifier.weight(1f), kind == "text", accent, t, dim, icon = Icons.Rounded.Subtitles)
            }
            Spacer(Modifier.height(14.dp))
            if (tracks.isEmpty()) {
                Text("لا توجد مسارات إضافية", color = dim.copy(.8f), style = MaterialTheme.typography.bodySmall)
            } else {
                // On key-down, left goes back and right or down moves into the track row; other
                // keys pass through.
                LazyRow(Modifier.fillMaxWidth().focusRequester(focusRequester).onPreviewKeyEvent { if (!it.isDpadDown) false else when (it.key) { Key.DirectionLeft -> { back(); true }; Key.DirectionRight, Key.DirectionDown -> { tracksInRail = true; true }; else -> false } }.settingsRail(), horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                    itemsIndexed(tracks, key = { _, track -> "${track.id}-${track.label}" }) { index, track ->
                    val isSelected = tracks.firstOrNull { it.selected }?.id == track.id
                    // Which rows carry the "automatic" suffix depends on the decoder: with "HW",
                    // real tracks (id 0 or above); otherwise the synthetic rows with negative ids.
                    val autoSubtitle = kind == "text" && (if (ExoPlayerBridge.selectedDecoder == "HW") track.id >= 0 else track.id < 0)
                    val rowLabel = if (autoSubtitle) "${track.label} (تلقائي)" else track.label
                    // Choosing a row applies its id and leaves the panel.
                    TvRailButton(rowLabel, accent, t, dim, Modifier.semantics { this.selected = isSelected }, selected = isSelected, lastContent = index == tracks.lastIndex) { select(track.id); back() }
                }
                }
            }
            Spacer(Modifier.weight(1f))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("OK للاختيار", color = dim.copy(.7f), style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.width(18.dp))
                Text("‹ لوحة الإعدادات", color = dim.copy(.7f), style = MaterialTheme.typography.labelSmall)
            }
        }
        AnimatedVisibility(message.isNotBlank(), Modifier.align(Alignment.CenterEnd).padding(end = 44.dp), enter = fadeIn(), exit = fadeOut()) {
            Box(Modifier.width(620.dp).background(panel.copy(.86f), RoundedCornerShape(30.dp)).padding(30.dp), contentAlignment = Alignment.CenterStart) {
                Text(message, color = t, maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
internal fun TvChoiceRow(choices: List<String>, selected: String, height: Int, accent: Color, t: Color, dim: Color, surface: Color, onPick: (String) -> Unit) {
    // The unselected background is the surface colour at 47% alpha.
    val base = surface.copy(.47f)
    val source = remember { MutableInteractionSource() }
    val focused = source.collectIsFocusedAsState().value
    LazyRow(Modifier.fillMaxWidth().height(height.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(choices) { item ->
            val isSelected = item == selected
            // Fill by state: focused and selected the strongest accent, selected the accent mixed
            // toward black, focused a light accent, otherwise the base.
            Box(Modifier.width(156.dp).fillMaxHeight().semantics { role = Role.RadioButton }.scale(if (focused && isSelected) 1.045f else 1f).border(if (isSelected) 4.dp else 2.dp, if (isSelected) Color.White else accent, RoundedCornerShape(26.dp)).background(when { focused && isSelected -> accent.copy(.72f); isSelected -> accent.mix(.38f); focused -> accent.copy(.32f); else -> base }, RoundedCornerShape(26.dp)).clickable(interactionSource = source, indication = null) { onPick(item) }.padding(16.dp), contentAlignment = Alignment.Center) {
                Text(item, color = if (focused && isSelected) Color.Black else if (isSelected) Color.White else t, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

@Composable
internal fun TvActionButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, selected: Boolean, accent: Color, t: Color, dim: Color, icon: ImageVector? = null) {
    val source = remember { MutableInteractionSource() }
    val focused = source.collectIsFocusedAsState().value
    Box(modifier.semantics { role = Role.Button }.height(58.dp).scale(if (focused) 1.045f else 1f).border(if (focused || selected) 3.dp else 1.dp, if (focused) Color.White else accent.copy(.74f), RoundedCornerShape(22.dp)).background(if (focused) accent.copy(.42f) else if (selected) accent.copy(.24f) else dim.copy(.08f), RoundedCornerShape(22.dp)).clickable(interactionSource = source, indication = null, onClick = onClick).padding(horizontal = 14.dp, vertical = 9.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            if (icon != null) Icon(icon, contentDescription = null, tint = if (focused) Color.White else t, modifier = Modifier.size(18.dp))
            // A new label fades in over 450 ms after a 100 ms delay while the old one fades out.
            AnimatedContent(label, transitionSpec = { fadeIn(animationSpec = tween(450, 100, easeInOutQuart)) togetherWith fadeOut(animationSpec = tween(450, 0, easeInOutQuart)) }, contentAlignment = Alignment.Center, label = "action-label") { targetLabel ->
                Text(targetLabel, color = if (focused) Color.White else t, maxLines = 1, overflow = TextOverflow.Ellipsis, style = if (selected || focused) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelSmall, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
            }
        }
    }
}

@Composable
internal fun OsdSlider(value: Float, step: Float, min: Float, max: Float, current: String, focused: Boolean, accent: Color, dim: Color) {
    // The range is at least 0.01, so min equal to max can't divide by zero. Example: value 1.5 in
    // 1..3 gives progress 0.25.
    val range = (max - min).coerceAtLeast(.01f)
    val progress = ((value - min) / range).coerceIn(0f, 1f)
    // Unfocused sliders fade to 84% opacity over 350 ms.
    val fade = animateFloatAsState(if (focused) 1f else .84f, tween(350, 0, easeInOutQuart), label = "osd-slider-fade").value
    Row(Modifier.fillMaxWidth().graphicsLayer(alpha = fade), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(22.dp)) {
        Text(current, color = accent, modifier = Modifier.width(116.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
        Box(Modifier.weight(1f).height(24.dp)) {
            Box(Modifier.align(Alignment.CenterStart).fillMaxWidth().height(9.dp).clip(RoundedCornerShape(99.dp)).background(dim.copy(.38f)))
            Box(Modifier.align(Alignment.CenterStart).fillMaxWidth(progress).height(9.dp).clip(RoundedCornerShape(99.dp)).background(accent))
            // The knob is moved by 380 dp times progress along the track.
            Box(Modifier.align(Alignment.CenterStart).offset(x = (380f * progress).dp).size(18.dp).clip(RoundedCornerShape(99.dp)).background(if (focused) Color.White else accent))
        }
    }
}

@Composable
internal fun OsdValueSlider(value: Float, step: Float, min: Float, max: Float, current: String, accent: Color, t: Color, dim: Color, onValue: (Float) -> Unit) {
    // Example: value 1.0 with step 0.25 and min 0.5 goes to 0.75 on Left, and Left stops at min.
    val range = (max - min).coerceAtLeast(.01f)
    val source = remember { MutableInteractionSource() }
    val focused = source.collectIsFocusedAsState().value
    val progress = ((value - min) / range).coerceIn(0f, 1f)
    // Only key-down events are handled; Left and Right are consumed and the new clamped value goes
    // to onValue.
    Box(Modifier.fillMaxWidth().height(58.dp).selectableGroup().onPreviewKeyEvent { event -> if (!event.isDpadDown) return@onPreviewKeyEvent false; when (event.key) { Key.DirectionLeft -> { onValue((value - step).coerceAtLeast(min)); true }; Key.DirectionRight -> { onValue((value + step).coerceAtMost(max)); true }; else -> false } }.semantics { role = Role.Button }.border(if (focused) 3.dp else 1.dp, if (focused) Color.White else accent.copy(.74f), RoundedCornerShape(20.dp)).background(if (focused) accent.copy(.22f) else dim.copy(.08f), RoundedCornerShape(20.dp)).focusable(interactionSource = source).padding(horizontal = 18.dp), contentAlignment = Alignment.CenterStart) {
        Crossfade(Triple(current, progress, focused), animationSpec = tween(300, 0, LinearEasing), label = "osd-value-row") { (currentValue, fillProgress, isFocused) ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(currentValue, color = t, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                // The chevrons and the fill bar appear only while the slider has focus.
                if (isFocused) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Rounded.ChevronLeft, null, tint = dim, modifier = Modifier.size(22.dp))
                    Box(Modifier.width(132.dp).height(14.dp).clip(RoundedCornerShape(99.dp)).background(dim.copy(.42f))) {
                        Box(Modifier.fillMaxWidth(fillProgress).height(14.dp).clip(RoundedCornerShape(99.dp)).background(accent))
                    }
                    Icon(Icons.Rounded.ChevronRight, null, tint = dim, modifier = Modifier.size(22.dp))
                }
            }
        }
    }
}

private val easeInOutQuart: Easing = CubicBezierEasing(0.76f, 0f, 0.24f, 1f)

/**
 * True for every key-down event, whatever the key.
 */
private val androidx.compose.ui.input.key.KeyEvent.isDpadDown: Boolean get() = type == KeyEventType.KeyDown

/** The colour [f] of the way from black. */
private fun Color.mix(f: Float): Color = lerp(Color.Black, this, f)

/** The rail's rows are one focus group, so D-pad moves stay inside it. */
private fun Modifier.settingsRail(): Modifier = focusGroup()

/** Decoder the player runs with (DecoderPolicy.Selection.selected): "HW" or "SW". */
internal object ExoPlayerBridge {
    // @Volatile so the value written by the tune effect is visible to whichever thread reads it
    // during composition.
    @Volatile
    var selectedDecoder: String = ""
}

/** One choice of a settings rail: framed while focused or selected. */
@Composable
private fun TvRailButton(label: String, accent: Color, t: Color, dim: Color, modifier: Modifier = Modifier, selected: Boolean = false, lastContent: Boolean = false, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val focused = source.collectIsFocusedAsState().value
    Box(modifier.padding(end = if (lastContent) 0.dp else 10.dp).height(52.dp).border(if (focused || selected) 3.dp else 1.dp, if (focused) Color.White else accent.copy(.74f), RoundedCornerShape(20.dp)).background(if (focused) accent.copy(.42f) else if (selected) accent.copy(.24f) else dim.copy(.08f), RoundedCornerShape(20.dp)).clickable(interactionSource = source, indication = null, onClick = onClick).padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
        Text(label, color = if (focused) Color.White else t, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.ExtraBold)
    }
}

private fun requestClosePlayer(
    player: ExoPlayer?,
    model: RenleNiaViewModel,
    closing: MutableState<Boolean>,
) {
    // The closing flag makes close one-shot. It isn't reset here; the next tune clears it.
    if (closing.value) return
    closing.value = true

    val startedAt = SystemClock.elapsedRealtime()
    PlaybackLog.event("BACK_REQUEST", "source=requestClosePlayer +0ms")
    PlaybackLog.event("PLAYER_CLOSE_DIAG", "BACK_REQUEST +0ms")

    try {
        // Muted and paused before the UI closes, so no sound plays during teardown; a failure here
        // doesn't stop the close.
        player?.volume = 0f
        player?.playWhenReady = false
        player?.pause()
    } catch (e: Exception) {
        // best-effort pre-mute
    }

    ActivePlayerTracker.noteExoSilenced()
    // The UI is hidden through the model before the engine is stopped, and the logged timings
    // measure both steps from the Back request.
    model.closePlayer()

    val uiHiddenMs = SystemClock.elapsedRealtime() - startedAt
    PlaybackLog.event("UI_HIDDEN", "elapsed_from_back_ms=$uiHiddenMs")
    PlaybackLog.event("PLAYER_CLOSE_DIAG", "UI_HIDDEN +${uiHiddenMs}ms")

    val engineStopStartMs = SystemClock.elapsedRealtime() - startedAt
    PlaybackLog.event("PLAYER_CLOSE_DIAG", "ENGINE_STOP_START +${engineStopStartMs}ms")
    // The engine stop comes last, after the screen has already been dismissed.
    stopPlaybackNow(player)
    val engineStopEndMs = SystemClock.elapsedRealtime() - startedAt
    PlaybackLog.event("PLAYER_CLOSE_DIAG", "ENGINE_STOP_END +${engineStopEndMs}ms")
}

internal fun runEpgChoice(
    model: RenleNiaViewModel,
    channel: Channel,
    seekMs: MutableLongState,
    archiveMode: MutableIntState,
    osd: MutableState<Osd>,
    programme: Programme?,
) {
    // The prompt always closes. With a programme, choice 0 plays it from the start and any other
    // choice stays live.
    setSeekMs(seekMs, 0L)
    if (programme != null) {
        if (getArchiveMode(archiveMode) == 0) playProgrammeFromUi(model, channel, programme)
        else model.playLive(channel)
        setOsd(osd, Osd.Off)
    }
}

private fun syncArchivePlayhead(
    model: RenleNiaViewModel,
    playheadState: MutableState<ArchiveRecovery.Playhead>,
    committedMs: MutableLongState,
    chainMs: MutableLongState,
    player: Player?,
): ArchiveRecovery.Playhead {
    // Updates the archive playhead from the screen state and the player, stores it and returns it.
    var playhead = getPlayheadState(playheadState)
    // A missing base (0 or less) is taken from the committed archive time, else from archiveTs;
    // when neither is known it stays unset.
    if (playhead.baseUtcSec <= 0L) {
        val ts = when {
            getCommittedMs(committedMs) > 0L -> getCommittedMs(committedMs)
            model.archiveTs != null -> model.archiveTs ?: 0L
            else -> 0L
        }
        if (ts > 0L) playhead = playhead.copy(baseUtcSec = ts)
    }
    if (player != null) {
        val itemIndex = runCatching { player.currentMediaItemIndex }.getOrDefault(0)
        val posMs = runCatching { player.currentPosition }.getOrDefault(-1L)
        playhead = when {
            // A later item in the chain with a known chain time counts as an advance through the
            // chain; otherwise a readable position updates the playhead, and -1 leaves it as it
            // is.
            itemIndex > 0 && getChainMs(chainMs) > 0L -> {
                ArchiveRecovery.noteChainAdvance(playhead, getChainMs(chainMs), posMs.coerceAtLeast(0L))
            }
            posMs >= 0L -> ArchiveRecovery.notePlaybackPosition(playhead, posMs)
            else -> playhead
        }
    }
    setPlayheadState(playheadState, playhead)
    return playhead
}

internal fun scheduleArchiveRecovery(
    model: RenleNiaViewModel,
    source: String,
    player: ExoPlayer?,
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    lastSeekMs: MutableLongState,
    userPaused: MutableState<Boolean>,
    appHeld: MutableState<Boolean>,
    archiveDragging: MutableState<Boolean>,
    playheadState: MutableState<ArchiveRecovery.Playhead>,
    committedMs: MutableLongState,
    chainMs: MutableLongState,
    archiveError: MutableState<String?>,
    recoverToken: MutableIntState,
    replayInProgress: MutableState<Boolean>,
    reason: String,
    http: Int = -1,
    manual: Boolean = false,
) {
    // Recovery runs only during archive playback, not while closing, and, unless manual, only when
    // the watchdog allows it now.
    if (model.archiveTs == null) return
    if (isClosing(closing)) return
    if (!manual && !archiveWatchdogOpen(player, lastSeekMs, userPaused, appHeld, archiveDragging, closing)) return

    val pid = SourceIdentity.publicId(source)
    // A source with no public id can't be tracked by ArchiveRecovery, so nothing happens.
    if (pid.isEmpty()) return
    val playhead = syncArchivePlayhead(model, playheadState, committedMs, chainMs, player)
    // The resume point is the playhead's recovery time in UTC seconds, computed after syncing with
    // the player.
    val resumeUtcSec = playhead.recoveryUtcSec()
    val diagExtra = " windowBase=${playhead.baseUtcSec} confirmedMs=${playhead.confirmedMs} queuedNext=${playhead.queuedNextUtcSec}"
    val nowMs = SystemClock.elapsedRealtime()

    // ArchiveRecovery.decide, keyed by the source, returns Wait, Start (with attempt and delay) or
    // Exhausted; Wait does nothing here.
    when (val decision = ArchiveRecovery.decide(pid, nowMs, reason, resumeUtcSec)) {
        is ArchiveRecovery.Decision.Wait -> { }
        is ArchiveRecovery.Decision.Start -> {
            PlaybackLog.event(
                "ARCHIVE_RECOVERY_START",
                archiveDiag(player, source, reason, decision.attempt, http, resumeUtcSec) +
                    " delayMs=${decision.delayMs}$diagExtra",
            )
            PlaybackNetworkTrace.flush(reason, pid)
            // The token and generation are captured before the delay; the checks after the delay
            // compare them with the current values.
            val token = getRecoverToken(recoverToken)
            val gen = model.playGen
            // Marked in progress before the delay, and cleared on every path out of the coroutine.
            setReplayInProgress(replayInProgress, true)
            scope.launch {
                if (decision.delayMs > 0) delay(decision.delayMs)
                // A newer recovery, a new playback or closing the player cancels this one.
                if (token != getRecoverToken(recoverToken) || gen != model.playGen || isClosing(closing)) {
                    setReplayInProgress(replayInProgress, false)
                    PlaybackLog.event(
                        "ARCHIVE_RECOVERY_FAILED",
                        "pid=$pid reason=cancelled attempt=${decision.attempt} archiveTs=$resumeUtcSec http=$http",
                    )
                    return@launch
                }
                // Unless manual, the watchdog is checked again after the delay, since a scrub or
                // pause may have started meanwhile.
                if (!manual && !archiveWatchdogOpen(player, lastSeekMs, userPaused, appHeld, archiveDragging, closing)) {
                    setReplayInProgress(replayInProgress, false)
                    PlaybackLog.event(
                        "ARCHIVE_RECOVERY_FAILED",
                        "pid=$pid reason=suppressed attempt=${decision.attempt} archiveTs=$resumeUtcSec http=$http",
                    )
                    return@launch
                }
                // The model decides whether the resume is accepted; a rejection is only logged.
                val accepted = model.resumeArchiveAt(resumeUtcSec)
                setReplayInProgress(replayInProgress, false)
                if (!accepted) {
                    PlaybackLog.event(
                        "ARCHIVE_RECOVERY_FAILED",
                        "pid=$pid reason=resume_rejected attempt=${decision.attempt} archiveTs=$resumeUtcSec http=$http",
                    )
                }
            }
        }
        is ArchiveRecovery.Decision.Exhausted -> {
            // The error is set only once; while a message is shown, further exhausted decisions
            // add no log or trace.
            if (getArchiveError(archiveError) == null) {
                PlaybackLog.event(
                    "ARCHIVE_RECOVERY_EXHAUSTED",
                    archiveDiag(player, source, reason, 3, http, resumeUtcSec),
                )
                PlaybackNetworkTrace.flush(reason, pid)
                setArchiveError(archiveError, model.tr("archive_unavailable"))
            }
        }
    }
}

internal fun setArchiveElapsed(
    committedMs: MutableLongState,
    paused: MutableState<Boolean>,
    elapsedAt: MutableLongState,
    ms: Long,
) {
    // Negative bases become 0. While paused the start stamp is 0, which archiveElapsed treats as
    // not running.
    committedMs.longValue = ms.coerceAtLeast(0L)
    elapsedAt.longValue = if (!paused.value) System.currentTimeMillis() else 0L
}

internal fun skipBy(
    channel: Channel,
    model: RenleNiaViewModel,
    programme: Programme?,
    committedMs: MutableLongState,
    elapsedAt: MutableLongState,
    paused: MutableState<Boolean>,
    chainMs: MutableLongState,
    selection: DecoderPolicy.Selection,
    player: ExoPlayer?,
    lastSeekMs: MutableLongState,
    recoverToken: MutableIntState,
    liveState: MutableState<LiveState>,
    seekMs: MutableLongState,
    archiveDragging: MutableState<Boolean>,
    ms: Long,
) {
    // Skips relative to the current archive position, or, without an archive, from now held inside
    // the programme's playable fragment. With neither, nothing happens. ms may be negative to
    // rewind.
    if (channel.catchupDays <= 0 && model.archiveTs == null) return
    val nowMs = System.currentTimeMillis()
    // Example: archive start 10:00 with 5 min elapsed and ms = -30 000 gives 10:04:30.
    val utcMs = (model.archiveTs?.let { it * 1000L + archiveElapsed(model, committedMs, elapsedAt, paused, chainMs) }
        ?: if (programme != null) nowMs.coerceIn(programme.startMs, fragmentEndMs(programme)) else return) + ms
    // The state objects are passed in order into commitArchiveTo's parameters, which clamps, seeks
    // or re-tunes.
    commitArchiveTo(channel, model, programme, selection, player, lastSeekMs, recoverToken, liveState, seekMs, chainMs, paused, elapsedAt, archiveDragging, utcMs)
}

internal fun stopPlay(
    player: ExoPlayer?,
    model: RenleNiaViewModel,
    closing: MutableState<Boolean>,
) {
    requestClosePlayer(player, model, closing)
}

private fun stopPlaybackNow(player: ExoPlayer?) {
    // playWhenReady is cleared before stop so nothing resumes if the player is prepared again
    // later; failures are ignored.
    try {
        player?.playWhenReady = false
        player?.stop()
    } catch (e: Exception) {
        // best-effort stop
    }
}

private fun tapAudio(
    scope: kotlinx.coroutines.CoroutineScope,
    model: RenleNiaViewModel,
    player: ExoPlayer,
    audioTracks: MutableState<List<MediaTrackChoice>>,
    videoTracks: MutableState<List<MediaTrackChoice>>,
    subtitleTracks: MutableState<List<MediaTrackChoice>>,
    trackHint: MutableState<String>,
    trackPick: MutableState<String?>,
    osd: MutableState<Osd>,
) {
    // Refresh the mapped lists, then open the picker when 2+ selectable audio tracks exist. Otherwise
    // poll a few times (async) for tracks to appear, re-checking each time, and show a hint if none do.
    refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
    // Audio needs more than one real track to open the picker, the same test openTracks applies.
    if (readAudioTracks(audioTracks).count { it.id >= 0 } > 1) { openTracks(model, player, audioTracks, videoTracks, subtitleTracks, trackHint, trackPick, osd, "audio"); return }
    scope.launch {
        // Six polls 400 ms apart, about 2.4 s, before the "audio off" hint.
        val deadline = 6
        var tick = 0
        while (tick < deadline) {
            delay(400)
            refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
            if (readAudioTracks(audioTracks).count { it.id >= 0 } > 1) {
                openTracks(model, player, audioTracks, videoTracks, subtitleTracks, trackHint, trackPick, osd, "audio"); return@launch
            }
            tick++
        }
        setTrackHint(trackHint, model.tr("tracks_audio_off"))
    }
}

private fun tapSubs(
    scope: kotlinx.coroutines.CoroutineScope,
    model: RenleNiaViewModel,
    player: ExoPlayer,
    audioTracks: MutableState<List<MediaTrackChoice>>,
    videoTracks: MutableState<List<MediaTrackChoice>>,
    subtitleTracks: MutableState<List<MediaTrackChoice>>,
    trackHint: MutableState<String>,
    trackPick: MutableState<String?>,
    osd: MutableState<Osd>,
) {
    // Open the picker when 1+ selectable subtitle track exists; otherwise poll briefly, then show a hint.
    refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
    if (readSubtitleTracks(subtitleTracks).count { it.id >= 0 } > 0) { openTracks(model, player, audioTracks, videoTracks, subtitleTracks, trackHint, trackPick, osd, "text"); return }
    scope.launch {
        // Subtitles need just one real track; four polls, about 1.6 s, then the hint.
        val deadline = 4
        var tick = 0
        while (tick < deadline) {
            delay(400)
            refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
            if (readSubtitleTracks(subtitleTracks).count { it.id >= 0 } > 0) {
                openTracks(model, player, audioTracks, videoTracks, subtitleTracks, trackHint, trackPick, osd, "text"); return@launch
            }
            tick++
        }
        setTrackHint(trackHint, model.tr("tracks_subs_off"))
    }
}

private fun tapVideo(
    scope: CoroutineScope,
    model: RenleNiaViewModel,
    player: ExoPlayer,
    audioTracks: MutableState<List<MediaTrackChoice>>,
    videoTracks: MutableState<List<MediaTrackChoice>>,
    subtitleTracks: MutableState<List<MediaTrackChoice>>,
    trackHint: MutableState<String>,
    trackPick: MutableState<String?>,
    osd: MutableState<Osd>,
) {
    refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
    // tapVideo needs more than one real video track, though openTracks would accept one.
    if (videoTracks(videoTracks).count { it.id >= 0 } > 1) {
        openTracks(model, player, audioTracks, videoTracks, subtitleTracks, trackHint, trackPick, osd, "video")
        return
    }

    // Video tracks may not be known yet; poll a few times before giving up.
    scope.launch {
        // Four polls 400 ms apart, then the "video off" hint when still below two tracks.
        repeat(4) {
            delay(400)
            refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
            if (videoTracks(videoTracks).count { it.id >= 0 } > 1) {
                openTracks(model, player, audioTracks, videoTracks, subtitleTracks, trackHint, trackPick, osd, "video")
                return@launch
            }
        }
        setTrackHint(trackHint, model.tr("tracks_video_off"))
    }
}

internal fun togglePlay(player: ExoPlayer?, state: MutableState<Boolean>) {
    // At the call sites the state is the user-paused flag: when set it is cleared and playback
    // resumes, otherwise it is set and the player pauses.
    player ?: return
    if (isPlaying(state)) {
        setPlaying(state, false)
        player.play()
    } else {
        setPlaying(state, true)
        player.pause()
    }
}

private fun trackRows(
    player: ExoPlayer?,
    model: RenleNiaViewModel,
    videoTracks: MutableState<List<MediaTrackChoice>>,
    subtitleTracks: MutableState<List<MediaTrackChoice>>,
    audioTracks: MutableState<List<MediaTrackChoice>>,
    kind: String,
): List<MediaTrackChoice> {
    return when (kind) {
        "video" -> {
            // A null player counts as automatic, so only the auto row is highlighted.
            val auto = player?.let(ExoTrackApi::isVideoAutoSelected) ?: true
            // The auto row has id -1; while auto is on, real rows lose their selected mark, so
            // exactly one row is highlighted.
            listOf(MediaTrackChoice(-1, model.tr("track_auto"), auto)) + videoTracks(videoTracks).map {
                it.copy(selected = !auto && it.selected)
            }
        }
        "text" -> {
            // Subtitles work the same way with an "off" row of id -1, and a null player counts as
            // off.
            val off = player?.let(ExoTrackApi::isSubtitlesDisabled) ?: true
            listOf(MediaTrackChoice(-1, model.tr("track_off"), off)) + subtitleTracks(subtitleTracks).map {
                it.copy(selected = !off && it.selected)
            }
        }
        else -> audioTracks(audioTracks)
    }
}

internal fun tryReplaySame(
    model: RenleNiaViewModel,
    source: String,
    channel: Channel,
    player: ExoPlayer?,
    scope: CoroutineScope,
    archiveRecovering: MutableState<Boolean>,
    actionLockUntil: MutableLongState,
    isPaused: MutableState<Boolean>,
    archiveSeekPending: MutableState<Boolean>,
    archiveResumePending: MutableState<Boolean>,
    archivePlayhead: MutableState<ArchiveRecovery.Playhead>,
    lastUserActionAt: MutableLongState,
    lastPlaybackErrorAt: MutableLongState,
    statusText: MutableState<String?>,
    archiveRecoveryAttempts: MutableIntState,
    inPlayerRecovery: MutableState<Boolean>,
    lastReplayAt: MutableLongState,
    slowRetries: MutableIntState,
    state: MutableState<LiveState>,
    isRetrying: MutableState<Boolean>,
    watchdogBufferingSince: MutableLongState,
    watchdogHits: MutableIntState,
    lastBufferPercent: MutableFloatState,
    retryGeneration: MutableIntState,
    reason: String,
) {
    // Archive playback never takes the live replay path; the failure goes to
    // scheduleArchiveRecovery with the same reason.
    if (model.archiveTs != null) {
        PlaybackLog.event(
            "ARCHIVE_REPLAY_DIVERTED",
            "reason=$reason action=scheduleArchiveRecovery pid=${SourceIdentity.publicId(source)} archiveTs=${model.archiveTs}",
        )
        scheduleArchiveRecovery(
            model,
            source,
            player,
            scope,
            archiveRecovering,
            actionLockUntil,
            isPaused,
            archiveSeekPending,
            archiveResumePending,
            archivePlayhead,
            lastUserActionAt,
            lastPlaybackErrorAt,
            statusText,
            archiveRecoveryAttempts,
            inPlayerRecovery,
            reason,
        )
        return
    }
    // The in-progress flag expires 20 s after the last replay, so a replay that never reported
    // back can't block recovery for good.
    if (inPlayerRecovery.value && SystemClock.elapsedRealtime() - lastReplayAt.longValue >= 20_000L) {
        inPlayerRecovery.value = false
    }
    // Paused, locked, or an active replay: the request is logged and dropped.
    if (isPaused.value || model.playbackLocked || inPlayerRecovery.value) {
        PlaybackLog.event(
            "replay_skip",
            "reason=$reason paused=${isPaused.value} locked=${model.playbackLocked} inProgress=${inPlayerRecovery.value}",
        )
        return
    }
    val now = SystemClock.elapsedRealtime()
    val pid = SourceIdentity.publicId(source)
    // Slow mode: the store says automatic recovery should stop for this live source, so retries
    // continue at a slow pace.
    val slowMode = model.archiveTs == null && ChannelRecoveryStore.shouldStopAutoRecovery(pid)
    if (slowMode) {
        // The first 6 slow retries are 10 s apart, later ones 30 s. Example: 4 s after the last
        // replay with 2 slow retries, the wait is 6 s.
        val slowWaitMs = if (slowRetries.intValue < 6) 10_000L else 30_000L
        tryReplaySameMarkReconnecting(model, state, isRetrying, statusText, hard = true)
        if (now - lastReplayAt.longValue < slowWaitMs) {
            PlaybackLog.event(
                "replay_skip",
                "reason=$reason action=slow_retry_wait wait_ms=${slowWaitMs - (now - lastReplayAt.longValue)} slow_retries=${slowRetries.intValue} pid=$pid",
            )
            return
        }
        slowRetries.intValue += 1
        PlaybackLog.event(
            "RECOVERY_SLOW_RETRY",
            "pid=$pid reason=$reason slow_retries=${slowRetries.intValue} " +
                "full_reloads=${ChannelRecoveryStore.fullReloads(pid)} edge_rotates=${ChannelRecoveryStore.edgeRotates(pid)} " +
                "consecutive=${ChannelRecoveryStore.consecutive(pid)} server=${ChannelRecoveryStore.lastServerReason(pid)}",
        )
    } else if (ChannelRecoveryStore.shouldStopAutoRecovery(pid)) {
        PlaybackLog.event(
            "RECOVERY_GAVE_UP",
            "pid=$pid reason=$reason full_reloads=${ChannelRecoveryStore.fullReloads(pid)} " +
                "edge_rotates=${ChannelRecoveryStore.edgeRotates(pid)} consecutive=${ChannelRecoveryStore.consecutive(pid)} " +
                "server=${ChannelRecoveryStore.lastServerReason(pid)}",
        )
        state.value = LiveState.ERROR
        statusText.value = model.tr("no_signal")
        return
    }
    // The server's retry-after is honoured; the screen shows reconnecting and does nothing until
    // it expires.
    if (ChannelRecoveryStore.shouldWaitRetryAfter(pid)) {
        val waitMs = ChannelRecoveryStore.retryAfterRemainingMs(pid)
        PlaybackLog.event(
            "replay_skip",
            "reason=$reason action=honor_retry_after wait_ms=$waitMs " +
                "server=${ChannelRecoveryStore.lastServerReason(pid)} pid=$pid",
        )
        tryReplaySameMarkReconnecting(model, state, isRetrying, statusText, hard = true)
        return
    }
    // When full reloads are blocked, a 503 manifest or a transient playlist error only shows
    // reconnecting and loads nothing new.
    if (ChannelRecoveryStore.shouldBlockFullReload(pid) &&
        (reason.contains("manifest_503") || reason.startsWith("playlist_transient"))
    ) {
        PlaybackLog.event(
            "replay_skip",
            "reason=$reason action=soft_busy_no_full_reload " +
                "server=${ChannelRecoveryStore.lastServerReason(pid)} pid=$pid " +
                "manifest_503=${ChannelRecoveryStore.manifest503Streak(pid)}",
        )
        tryReplaySameMarkReconnecting(model, state, isRetrying, statusText, hard = true)
        return
    }
    val isLiveReplay = model.archiveTs == null
    val cooldown =
        if (isLiveReplay) {
            // Live cooldown is the store's value held between 1.2 s and 3 s. Example: a stored 5
            // 000 ms becomes 3 000 and 500 becomes 1 200.
            maxOf(1_200L, minOf(ChannelRecoveryStore.cooldownMs(pid), 3_000L))
        } else {
            maxOf(5_000L, ChannelRecoveryStore.cooldownMs(pid))
        }
    // Slow mode already applied its own wait, so the cooldown is skipped there.
    if (!slowMode && now - lastReplayAt.longValue < cooldown) {
        PlaybackLog.event(
            "replay_skip",
            "reason=$reason cooldown_ms=${now - lastReplayAt.longValue} need_ms=$cooldown pid=$pid " +
                "consecutive=${ChannelRecoveryStore.consecutive(pid)}",
        )
        return
    }
    if (reason.startsWith("mid_buffer") || reason.startsWith("position_stall")) {
        // Stall hits are counted in a window; the count starts over when no window is open or the
        // last one began more than 45 s ago.
        if (watchdogBufferingSince.longValue == 0L || now - watchdogBufferingSince.longValue > 45_000L) {
            watchdogBufferingSince.longValue = now
            watchdogHits.intValue = 0
        }
        watchdogHits.intValue += 1
    }
    // The HTTP hint comes from the reason text, checked in this order, so "segment_gone" also
    // counts as 404. -1 means no code was found.
    val httpHint =
        when {
            reason.contains("404") || reason.contains("segment_gone") -> 404
            reason.contains("410") -> 410
            reason.contains("503") -> 503
            reason.contains("502") -> 502
            reason.contains("504") -> 504
            else -> -1
        }
    // Buffer ahead of the playhead in ms, never negative; -1 when there is no player or it can't
    // be read.
    val bufferAheadMs =
        runCatching {
            if (player == null) {
                -1L
            } else {
                (player.bufferedPosition - player.currentPosition).coerceAtLeast(0L)
            }
        }.getOrDefault(-1L)
    // The store records this recovery and returns a number; the edge rotation and announce rules
    // below act once it reaches 2.
    val recovery = ChannelRecoveryStore.noteRecovery(pid)
    val decision =
        if (isLiveReplay) {
            FastLiveRecovery.decide(
                FastLiveRecovery.Input(
                    pid,
                    true,
                    httpHint,
                    reason.contains("network") ||
                        reason.contains("timeout") ||
                        reason.contains("io_"),
                    bufferAheadMs,
                    reason,
                    now,
                    ChannelRecoveryStore.consecutive(pid),
                    ChannelRecoveryStore.edgeRotates(pid),
                    !model.edgeBusy && model.streamEdgeAuto,
                    ChannelRecoveryStore.isOriginWideReason(ChannelRecoveryStore.lastServerReason(pid)),
                ),
            )
        } else {
            null
        }
    // WAIT and NONE are logged and stop here; only WAIT shows the reconnecting state, and without
    // the message (hard = false).
    if (decision != null && (
            decision.action == FastLiveRecovery.Action.WAIT ||
                decision.action == FastLiveRecovery.Action.NONE
            )
    ) {
        PlaybackLog.event(
            decision.logEvent,
            "pid=$pid reason=$reason action=${decision.action} level=${decision.level} attempt=${decision.attempt} bufferAheadMs=$bufferAheadMs",
        )
        if (decision.action == FastLiveRecovery.Action.WAIT) {
            tryReplaySameMarkReconnecting(model, state, isRetrying, statusText, hard = false)
        }
        return
    }
    var giveUp = false
    // When the fast ladder gives up, the lock is released and the reconnecting message is shown.
    if (decision?.action == FastLiveRecovery.Action.GAVE_UP) {
        PlaybackLog.event(
            "RECOVERY_GAVE_UP",
            "pid=$pid reason=$reason attempt=${decision.attempt} level=${decision.level}",
        )
        FastLiveRecovery.releaseLock(pid)
        if (model.archiveTs != null) {
            state.value = LiveState.ERROR
            statusText.value = model.tr("archive_unavailable")
            return
        }
        val slowWaitMs = if (slowRetries.intValue < 6) 10_000L else 30_000L
        // Manual requests skip the slow-reconnect wait.
        val forceSlowReconnect = reason.startsWith("manual_")
        tryReplaySameMarkReconnecting(model, state, isRetrying, statusText, hard = true)
        state.value = LiveState.RECONNECTING
        if (!forceSlowReconnect && now - lastReplayAt.longValue < slowWaitMs) {
            PlaybackLog.event(
                "RECOVERY_SLOW_RECONNECT_WAIT",
                "pid=$pid wait_ms=${slowWaitMs - (now - lastReplayAt.longValue)} slow_retries=${slowRetries.intValue} reason=$reason",
            )
            return
        }
        slowRetries.intValue += 1
        giveUp = true
        // After the wait the slow wave begins, and giveUp forces a full reload below.
        FastLiveRecovery.beginSlowWave(pid, now)
        PlaybackLog.event(
            "RECOVERY_ENTER_SLOW_RECONNECT",
            "pid=$pid slow_retries=${slowRetries.intValue} reason=$reason",
        )
    }
    // An edge rotation is chosen by the ladder, or, when there is no ladder decision, by the store
    // once recovery reaches 2 and the edge isn't busy. Either way it needs automatic edge
    // selection.
    val rotateEdgeForStall =
        !giveUp &&
            (decision?.action == FastLiveRecovery.Action.EDGE_SWITCH ||
                (
                    decision == null &&
                        ChannelRecoveryStore.shouldRotateEdge(pid) &&
                        recovery >= 2 &&
                        !model.edgeBusy
                    )) &&
            model.streamEdgeAuto
    val liveEdgeRejoin = !giveUp && decision?.action == FastLiveRecovery.Action.LIVE_EDGE_REJOIN
    val playlistRefresh = !giveUp && decision?.action == FastLiveRecovery.Action.PLAYLIST_REFRESH
    // A fast full reload follows a FULL_RELOAD decision, a playlist refresh when reloads aren't
    // blocked, or, with no decision, any of the listed stall, startup or origin reasons.
    val forceFastReconnect =
        decision?.action == FastLiveRecovery.Action.FULL_RELOAD ||
            (
                playlistRefresh &&
                    !ChannelRecoveryStore.shouldBlockFullReload(pid)
                ) ||
            (
                decision == null &&
                    (
                        reason.startsWith("mid_buffer") ||
                            reason.startsWith("position_stall") ||
                            reason.startsWith("playlist_transient") ||
                            reason.startsWith("startup_") ||
                            reason == "tuning_hard_timeout" ||
                            reason == "idle_after_error" ||
                            reason.contains("dead_origin") ||
                            reason.contains("manifest_503")
                        ) &&
                    !ChannelRecoveryStore.shouldBlockFullReload(pid)
                )
    val stopAutoRecovery = slowMode || giveUp
    // Equivalent to stopAutoRecovery || forceFastReconnect: slow mode, a give-up, or a forced fast
    // reconnect all reload fully.
    val fullReload = !(!stopAutoRecovery && !forceFastReconnect)
    val msSincePlaying = PlaybackSessionTracker.msSincePlaying()
    PlaybackLog.event(
        "REPLAY_REASON",
        "channel=${channel.name.take(40)} engine=exo generation=${model.playGen} " +
            "reason=$reason milliseconds_since_playing=$msSincePlaying last_state=${state.value.name} " +
            "last_buffering_pct=${if (lastBufferPercent.floatValue >= 0f) lastBufferPercent.floatValue.toInt() else -1} " +
            "FULL_RELOAD=$fullReload recoveryAttempt=$recovery ladder=${decision?.action ?: "-"} level=${decision?.level ?: "-"} " +
            "retry_generation=${watchdogHits.intValue} " +
            "rotateEdge=$rotateEdgeForStall liveRejoin=$liveEdgeRejoin " +
            "pid=$pid store_consecutive=${ChannelRecoveryStore.consecutive(pid)} edge_rotates=${ChannelRecoveryStore.edgeRotates(pid)} " +
            "full_reloads=${ChannelRecoveryStore.fullReloads(pid)} auto_actions=${ChannelRecoveryStore.autoActions(pid)} " +
            "bufferAheadMs=$bufferAheadMs server=${ChannelRecoveryStore.lastServerReason(pid)}",
    )
    if (decision != null) {
        PlaybackLog.event(
            decision.logEvent,
            "pid=$pid reason=$reason action=${decision.action} level=${decision.level} attempt=${decision.attempt} " +
                "generation=${decision.generation} bufferAheadMs=$bufferAheadMs edge=${model.streamEdge} " +
                "recovery_time_ms=${FastLiveRecovery.recoveryTimeMs(pid, now)}",
        )
    }
    PlaybackLog.event("replay_start", "reason=$reason")
    // The time is recorded and the in-progress flag set before acting, so another trigger inside
    // the cooldown is skipped.
    lastReplayAt.longValue = now
    inPlayerRecovery.value = true
    tryReplaySameMarkReconnecting(
        model,
        state,
        isRetrying,
        statusText,
        hard = !isRetrying.value && (recovery >= 2 || watchdogHits.intValue >= 2),
    )
    // Rotating the edge hands the re-tune to the model, so the flag and lock are released here and
    // the player isn't touched.
    if (rotateEdgeForStall) {
        ChannelRecoveryStore.noteEdgeRotate(pid)
        FastLiveRecovery.noteEdgeLeft(pid, model.streamEdge.orEmpty())
        PlaybackLog.event(
            "EDGE_SWITCH_RECOVERY",
            "pid=$pid from=${model.streamEdge} retry_generation=$recovery edge_rotates=${ChannelRecoveryStore.edgeRotates(pid)} reason=$reason",
        )
        inPlayerRecovery.value = false
        FastLiveRecovery.releaseLock(pid)
        model.rotateStreamEdgeForStallRecovery()
        return
    }
    try {
        player?.apply {
            PlaybackSessionTracker.noteReplay()
            // A live-edge rejoin that needs no reload only jumps to the default position.
            if (liveEdgeRejoin && !fullReload) {
                seekToDefaultPosition()
                PlaybackLog.event(
                    "LIVE_EDGE_REJOIN",
                    "pid=$pid reason=$reason recoveryAttempt=$recovery bufferAheadMs=$bufferAheadMs",
                )
                PlaybackNetworkTrace.flush("LIVE_EDGE_REJOIN", pid)
            } else if (fullReload && source.isNotBlank()) {
                ChannelRecoveryStore.noteFullReload(pid)
                if (model.archiveTs != null &&
                    ChannelRecoveryStore.shouldStopAutoRecovery(pid)
                ) {
                    inPlayerRecovery.value = false
                    state.value = LiveState.ERROR
                    statusText.value = model.tr("no_signal")
                    PlaybackLog.event(
                        "RECOVERY_GAVE_UP",
                        "pid=$pid reason=$reason after_full_reload full_reloads=${ChannelRecoveryStore.fullReloads(pid)}",
                    )
                    return
                }
                // The reload keeps the source and passes the retry generation as the stream index;
                // true resets the position.
                setMediaItem(
                    PlayerFactory.mediaItem(
                        source,
                        retryGeneration.intValue,
                        model.archiveTs == null,
                        null,
                        channel.name,
                    ),
                    true,
                )
                // The same reload is logged as a playlist recovery when the ladder asked for a
                // playlist refresh.
                val fullReloadEvent =
                    if (playlistRefresh) {
                        "PLAYLIST_RECOVERY_OK"
                    } else {
                        "FULL_RELOAD"
                    }
                PlaybackLog.event(
                    fullReloadEvent,
                    "pid=$pid reason=$reason recoveryAttempt=$recovery FULL_RELOAD=true " +
                        "full_reloads=${ChannelRecoveryStore.fullReloads(pid)} ladder=${decision?.action ?: "-"}",
                )
                PlaybackNetworkTrace.flush(fullReloadEvent, pid)
            } else {
                // Any remaining case also rejoins the live edge by seeking, not by reloading.
                seekToDefaultPosition()
                PlaybackLog.event(
                    "LIVE_EDGE_REJOIN",
                    "pid=$pid reason=$reason recoveryAttempt=$recovery FULL_RELOAD=false",
                )
                PlaybackNetworkTrace.flush("LIVE_EDGE_REJOIN", pid)
            }
            // All three paths finish with prepare and play.
            prepare()
            playWhenReady = true
        }
        FastLiveRecovery.releaseLock(pid)
    } catch (e: Exception) {
        inPlayerRecovery.value = false
        FastLiveRecovery.releaseLock(pid)
        if (model.archiveTs == null) {
            tryReplaySameMarkReconnecting(model, state, isRetrying, statusText, hard = true)
            PlaybackLog.event(
                "FULL_RELOAD_FAILED_LIVE",
                "reason=$reason recoveryAttempt=$recovery slow_retries=${slowRetries.intValue}",
            )
        } else {
            statusText.value = model.tr("archive_unavailable")
            state.value = LiveState.ERROR
            PlaybackLog.event("FULL_RELOAD_FAILED", "reason=$reason recoveryAttempt=$recovery")
        }
    }
}

// Switches the live state to RECONNECTING. In silent mode a pending
// "reconnecting" message is cleared instead of being shown.
private fun markReconnecting(
    model: RenleNiaViewModel,
    liveState: MutableState<LiveState>,
    silentRetry: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    announce: Boolean,
) {
    // The state always becomes RECONNECTING; only the message depends on the flags.
    liveState.value = LiveState.RECONNECTING
    if (silentRetry.value) {
        // Only the exact reconnecting text is cleared, so an error message already shown stays.
        if (statusMessage.value == model.tr("reconnecting")) {
            statusMessage.value = null
        }
        return
    }
    if (announce) {
        statusMessage.value = model.tr("reconnecting")
    }
}

private fun tryReplaySameMarkReconnecting(
    model: RenleNiaViewModel,
    liveState: MutableState<LiveState>,
    silentRetry: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    hard: Boolean,
) = markReconnecting(model, liveState, silentRetry, statusMessage, hard)

// Vertical level bar (0..1, filled from the bottom) with a small caption below.
@Composable
private fun SideBar(label: String, level: Float, modifier: Modifier) {
    Column(
        modifier = modifier.width(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .width(8.dp)
                .height(140.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.2f)),
        ) {
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(140.dp * level.coerceIn(0f, 1f))
                    .background(Color.White),
            )
        }
        Text(
            text = label,
            modifier = Modifier.padding(top = 6.dp),
            color = Color.White,
            fontSize = 10.sp,
        )
    }
}

// Icon that is dimmed and crossed out with a diagonal line when [struck] is set.
@Composable
private fun StrikeGlyph(
    icon: ImageVector,
    contentDescription: String?,
    tint: Color,
    size: Dp,
    struck: Boolean,
) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Icon(
            icon,
            contentDescription,
            Modifier.size(size),
            if (struck) tint.copy(alpha = 0.45f) else tint,
        )
        if (struck) {
            Canvas(Modifier.matchParentSize()) {
                // The stroke runs from near the lower left to near the upper right, inset 12% from
                // each edge.
                drawLine(
                    color = Color.White.copy(alpha = 0.95f),
                    start = Offset(this.size.width * 0.12f, this.size.height * 0.88f),
                    end = Offset(this.size.width * 0.88f, this.size.height * 0.12f),
                    strokeWidth = 2.2.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

@Composable
private fun TrackOffToast(text: String, modifier: Modifier = Modifier) {
    val palette = tap()
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(palette.card)
            .border(1.dp, palette.line, RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = palette.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Track list over the video: a scrim that closes it, a card with a close button and the title,
 * then one row per track. The first row takes the focus; Back closes the list.
 */
@Composable
private fun TrackPickOverlay(
    text: String,
    items: List<MediaTrackChoice>,
    closeLabel: String,
    onSelect: (Int) -> Unit,
    onClose: () -> Unit,
) {
    val palette = tap()
    val focusRequester = remember { FocusRequester() }
    // Back closes the overlay first; as the latest BackHandler in composition it takes the event
    // ahead of the screen's own.
    BackHandler(onBack = onClose)
    RequestFocusOn(items, focusRequester, 80L)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The scrim closes the overlay on a tap but can't take focus, so D-pad focus stays on the
        // track rows.
        Box(Modifier.fillMaxSize().background(Color(0x99000000)).focusProperties { canFocus = false }.clickable(onClick = onClose))
        Column(
            Modifier.padding(horizontal = 28.dp).fillMaxWidth().clip(RoundedCornerShape(18.dp))
                .background(palette.card).border(1.dp, palette.line, RoundedCornerShape(18.dp)),
        ) {
            Row(Modifier.fillMaxWidth().padding(8.dp, 8.dp, 16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, closeLabel, tint = palette.text) }
                Text(text, Modifier.weight(1f), color = palette.text, fontWeight = FontWeight.Bold)
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(palette.line))
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                if (items.isEmpty()) Text("—", Modifier.padding(16.dp), color = palette.muted)
                items.forEachIndexed { index, choice ->
                    var focused by remember(choice.id) { mutableStateOf(false) }
                    Text(
                        choice.name,
                        Modifier.fillMaxWidth().then(if (index == 0) Modifier.focusRequester(focusRequester) else Modifier)
                            .onFocusChanged { focused = it.isFocused }.focusable()
                            .background(if (focused) palette.accent else if (choice.selected) palette.accent.copy(alpha = 0.35f) else Color.Transparent)
                            .clickable { onSelect(choice.id) }.padding(horizontal = 18.dp, vertical = 14.dp),
                        color = if (choice.selected) Color.White else palette.text,
                        fontWeight = if (choice.selected || focused) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}
