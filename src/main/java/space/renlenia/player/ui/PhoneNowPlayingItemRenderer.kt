/*
 * Renders one row of a phone programme guide for a single channel. Each call takes a lazy-list
 * index and derives flags from the programme's start and stop times: whether it is on air at tick,
 * whether archive playback falls inside it, and whether it can be watched from the start. It then
 * lays out an optional day header, a card with title, duration, status badge and time range, and
 * an optional two-button choice row. The shared choiceMs state links rows. Tapping an on-air,
 * watchable card stores its start time, which opens the choice row beneath it, and either button
 * resets choiceMs to zero before acting.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import space.renlenia.player.data.Programme
import space.renlenia.player.data.displayTitle

/**
 * Holds everything one row needs. items gives the programme at the index, rows gives the neighbour
 * for the day-header comparison, and tick is compared in milliseconds against each programme's
 * startMs and stopMs.
 */
class PhoneNowPlayingItemRenderer(
    private val items: List<Programme>,
    private val model: RenleNiaViewModel,
    private val rows: List<Programme>,
    private val tick: Long,
    private val positionMs: Long,
    private val channel: Channel,
    private val palette: TapPalette,
    private val choiceMs: androidx.compose.runtime.MutableLongState,
    private val onPlayProgramme: (Programme) -> Unit,
    private val missing: String
) {
    /**
     * Callback object that plays the captured programme through onPlayProgramme; the
     * watch-from-start button in the choice row uses it.
     */
    private class WatchFromStartAction(private val onPlayProgramme: (Programme) -> Unit, private val programme: Programme) : () -> Unit {
        override fun invoke() {
            onPlayProgramme(programme)
        }
    }
    /**
     * Callback object that tunes the captured channel on the model; the watch-live button in the
     * choice row uses it.
     */
    private class WatchLiveLabelAction(private val model: RenleNiaViewModel, private val channel: Channel) : () -> Unit {
        override fun invoke() {
            model.tuneChannel(channel)
        }
    }
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, i: Int) {
            // The index must be valid for items, since plain indexing throws otherwise.
            val prog = items[i]
            val dayHeader = epgDayHeader(model.epgShowMs(prog.startMs))
            // This is null for i == 0, which never equals dayHeader, so the first row always gets
            // a header; later rows get one only when the day differs from rows[i - 1].
            val prevDay = rows.getOrNull(i - 1)?.let { epgDayHeader(model.epgShowMs(it.startMs)) }
            // The interval is half-open, so for a 10:00–11:00 programme a tick at exactly 11:00 is
            // not on air and counts as past in isPast.
            val onAir = tick in prog.startMs until prog.stopMs
            // Archive playback position falls inside this programme
            val isPlayingArchive = model.archiveTs != null && run { val previewMs = model.archiveTs!! * 1000L + (if (model.archiveTs != null) positionMs else 0L); previewMs in prog.startMs until prog.stopMs }
            val canPlayIt = model.canWatchFromStart(channel, prog, tick)
            // Duration is whole minutes rounded down, with a minimum of 1: 5,400,000 ms gives 90,
            // and a 30-second programme gives 1 rather than 0.
            val durMin = ((prog.stopMs - prog.startMs) / 60000L).toInt().coerceAtLeast(1)
            val isPast = prog.stopMs <= tick
            val showArchiveChip = canPlayIt && !onAir
            // The row is highlighted when archive playback sits inside this programme, or when it
            // is on air while no archive is playing. An on-air row therefore stays plain while
            // archive plays elsewhere.
            val isLive = isPlayingArchive || (onAir && model.archiveTs == null)
            // The first matching branch wins: live rows and the teal palette get white text, past
            // rows without an archive chip are muted, and all others use the normal text colour.
            val rowText = when {
                isLive -> androidx.compose.ui.graphics.Color.White
                palette.teal -> androidx.compose.ui.graphics.Color.White
                isPast && !showArchiveChip -> palette.muted
                else -> palette.text
            }
            val rowMuted = if (isLive) androidx.compose.ui.graphics.Color.White.copy(alpha = 0.9f) else palette.muted
            // Archive playback here takes precedence over on air, which takes precedence over the
            // plain archive chip. Null hides both the badge and its separator.
            val statusBadge: String? = when {
                isPlayingArchive -> "${model.tr("playing")} \u00B7 ${model.tr("archive")}"
                onAir -> model.tr("on_air_now")
                showArchiveChip -> model.tr("archive")
                else -> null
            }
            run {
                val modifier = androidx.compose.ui.Modifier
                // The card's click depends on its flags. On air and watchable stores prog.startMs
                // in choiceMs to open the choice row, on air alone tunes the channel, watchable
                // alone plays the programme, and otherwise there is no click. The play icon
                // appears whenever canPlayIt is true.
                androidx.compose.foundation.layout.Column(modifier = modifier, content = {
                    if (dayHeader != prevDay)
                        androidx.compose.material3.Text(dayHeader, color = palette.accent, fontSize = 13.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                            modifier = androidx.compose.ui.Modifier.padding(start = 16.dp, top = (if (i == 0) 4 else 14).dp, bottom = 6.dp))
                    androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically, modifier = androidx.compose.ui.Modifier.fillMaxWidth().clip(androidx.compose.foundation.shape.RoundedCornerShape(14.dp)).background(if (isLive) palette.accent else palette.card)
                        .then(if (onAir && canPlayIt) androidx.compose.ui.Modifier.clickable(onClick = { choiceMs.longValue = prog.startMs }) else if (onAir) androidx.compose.ui.Modifier.clickable(onClick = { model.tuneChannel(channel) })
                        else if (canPlayIt) androidx.compose.ui.Modifier.clickable(onClick = { onPlayProgramme(prog) }) else androidx.compose.ui.Modifier)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                        content = {
                                androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.weight(1f), content = {
                                    androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically, content = {
                                        androidx.compose.material3.Text(displayTitle(prog, missing), color = rowText,
                                            fontWeight = if (isLive) androidx.compose.ui.text.font.FontWeight.Bold else androidx.compose.ui.text.font.FontWeight.Medium,
                                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 2,
                                            modifier = androidx.compose.ui.Modifier.weight(1f).padding(end = 8.dp))
                                        androidx.compose.material3.Text(ruDuration(durMin), color = rowMuted, fontSize = 12.sp)
                                    }, )
                                    run {
                                        // The second line under the title holds the optional
                                        // badge, a separator, then the start–stop time range.
                                        val modifier = androidx.compose.ui.Modifier.padding(top = 2.dp)
                                        androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically, modifier = modifier, content = {
                                            if (statusBadge != null) {
                                                // The badge is white on a live row's accent
                                                // background, and accent-coloured on a normal card.
                                                androidx.compose.material3.Text(statusBadge, color = if (isLive) androidx.compose.ui.graphics.Color.White else palette.accent, fontSize = 12.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                                                androidx.compose.material3.Text(" \u00B7 ", color = rowMuted, fontSize = 12.sp)
                                            }
                                            androidx.compose.material3.Text("${hhmm(model.epgShowMs(prog.startMs))} - ${hhmm(model.epgShowMs(prog.stopMs))}", color = rowMuted, fontSize = 12.sp)
                                        }, )
                                    }
                                }, )
                                if (canPlayIt || (onAir && canPlayIt))
                                    androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Rounded.PlayCircle, contentDescription = null, tint = if (isLive) androidx.compose.ui.graphics.Color.White else palette.accent,
                                        modifier = androidx.compose.ui.Modifier.padding(start = 8.dp).size(26.dp))
                        }, )
                    if (onAir && canPlayIt && (choiceMs.longValue == prog.startMs)) {
                        // The choice row appears only under an on-air, watchable row whose start
                        // time equals choiceMs; the buttons set it back to 0, which hides it.
                        run {
                            val modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(top = 6.dp)
                            androidx.compose.foundation.layout.Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp), modifier = modifier, content = {
                                val childrenSpecs: List<Pair<String, () -> Unit>> = run {
                                    // Both buttons come from one loop, so this list order sets
                                    // their left-to-right order: from start, then live.
                                    val fromStart = Pair(model.tr("watch_from_start"), run { val programme = prog; WatchFromStartAction(onPlayProgramme, programme) })
                                    val live = Pair(model.tr("watch_live"), run { val channel = channel; WatchLiveLabelAction(model, channel) })
                                    (listOf(fromStart, live) as List<Pair<String, () -> Unit>>)
                                }
                                for (childRaw in childrenSpecs) {
                                    val label = childRaw.first
                                    val action = childRaw.second
                                    // Each button takes equal width, and its click clears choiceMs
                                    // before running the action, so the choice row closes
                                    // whichever button is picked.
                                    androidx.compose.material3.Text(label, color = androidx.compose.ui.graphics.Color.White, fontSize = 14.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                        modifier = androidx.compose.ui.Modifier.weight(1f).clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp)).background(palette.accent.copy(alpha = 0.85f))
                                            .clickable(onClick = { choiceMs.longValue = 0L; action() }).padding(vertical = 12.dp),
                                        textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                                }
                            }, )
                        }
                    }
                }, )
            }
            // A transparent 1 dp strip follows every item as a gap between consecutive cards.
            androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.fillMaxWidth().height(1.dp).background(androidx.compose.ui.graphics.Color.Transparent))
    }
}
