package space.renlenia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Audiotrack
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import space.renlenia.player.data.Programme
import space.renlenia.player.data.displayTitle

/**
 * Bottom overlay with the channel and programme titles, a progress or scrub bar, time labels and a
 * row of control buttons. Which button looks focused is set by rowFocused and focusedIndex.
 */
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
                // With no programme, the banner shows epgPlaceholder. Otherwise displayTitle gets
                // fallback text: during archive playback it is the loading or archive label, and
                // during live playback it is "no programme".
                val title = nowProgramme?.displayTitle(
                    if (model.archiveTs != null) model.tr(if (model.guideDayLoading) "epg_loading" else "archive")
                    else model.tr("no_programme")
                ) ?: model.epgPlaceholder(channel)
                Text(
                    title,
                    color = palette.accent,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // A blank status line is hidden, just like a null one.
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
                        nextProgramme.displayTitle(model.tr("no_programme")),
                        color = Color(0xFFB0B8C4),
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }

        // Both scrub callbacks must be present for the scrubber to show. This is why the non-null
        // assertions on those callbacks always hold.
        val canScrub = archiveMode && onScrub != null && onScrubCommit != null
        // The instant the bar's head points at, in epoch milliseconds.
        val headMs = if (nowProgramme != null) {
            // With a programme known, the head position comes from archiveHeadMs. Both the bar and
            // the labels below are measured against that programme.
            archiveHeadMs(nowProgramme, model.archiveTs, positionMs, nowMs, seekFraction)
        } else if (archiveMode) {
            // archiveTs is in seconds, so it is scaled to milliseconds. A null value counts as the
            // epoch.
            val archiveStartMs = (model.archiveTs ?: 0L) * 1000L
            // A scrub in progress wins over the playback position. For example, archiveTs 1000
            // with duration 60000 and fraction 0.5 gives 1,000,000 + 30,000 = 1,030,000.
            if (seekFraction >= 0f && durationMs > 0L) archiveStartMs + (durationMs * seekFraction).toLong()
            else archiveStartMs + positionMs
        } else {
            // During live playback with no programme, the head is the current time.
            nowMs
        }
        // This is the share of the programme that has elapsed, clamped to 0..1. For example, a
        // programme from 0 to 3,600,000 with the head at 900,000 gives 0.25. Forcing the length to
        // at least 1 keeps an empty programme from dividing by zero.
        val progress = if (nowProgramme != null) {
            ((headMs - nowProgramme.startMs).toFloat() /
                (nowProgramme.stopMs - nowProgramme.startMs).coerceAtLeast(1L)).coerceIn(0f, 1f)
        } else if (archiveMode && durationMs > 0L) {
            // A pending scrub fraction is shown in place of the played fraction.
            if (seekFraction >= 0f) seekFraction.coerceIn(0f, 1f)
            else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
        } else {
            // Live playback with nothing to measure against draws a full bar.
            1f
        }
        // With a programme, the label is the time elapsed inside it. During archive playback
        // without a programme it is the time played. Otherwise it is the literal "LIVE".
        val positionLabel = if (nowProgramme != null) hms(headMs - nowProgramme.startMs)
        else if (archiveMode) hms(positionMs)
        else "LIVE"

        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (canScrub) {
                // The interactive scrubber appears only when scrubbing is possible. In every other
                // case the bar below is read-only.
                Box(
                    Modifier.weight(1f).then(
                        if (scrubberFocused) {
                            // The focus frame is drawn only while the scrubber has focus. The
                            // plain Modifier keeps the layout unchanged otherwise.
                            Modifier.clip(RoundedCornerShape(8.dp))
                                .border(2.dp, Color.White, RoundedCornerShape(8.dp))
                                .padding(4.dp, 2.dp)
                        } else {
                            Modifier
                        }
                    )
                ) {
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

        // The edges show the programme's start and stop, and the middle shows the head time.
        if (nowProgramme != null) {
            Row(Modifier.fillMaxWidth().padding(top = 2.dp)) {
                Text(
                    hhmm(model.epgShowMs(nowProgramme.startMs)),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.weight(1f))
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
                // With no programme, the left edge is the archive's start.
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
            // This is true only for the button whose slot matches focusedIndex while the row has
            // focus.
            fun hit() = rowFocused && slot == focusedIndex
            // Call this after every button so that slots follow the drawing order: play/pause 0,
            // stop 1, previous 2, next 3, info 4, favourite 5, aspect 6, audio 7, video 8,
            // subtitles 9, list 10, archive 11.
            fun next() {
                slot++
            }

            // The highlight is drawn only when requested and not suppressed. It is independent of
            // focus.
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
            // The icon and the tint both follow the favourite state of channel.url.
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
            // Without a callback the button does nothing. It is still drawn and keeps its slot,
            // like the disabled buttons, so the later indices do not move.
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
            // The archive button is optional. Because it is last, leaving it out shifts no other
            // slot.
            if (onArchive != null) {
                OsdIcon(Icons.Filled.History, model.tr("archive"), onArchive, focused = hit())
            }
        }
    }
}
