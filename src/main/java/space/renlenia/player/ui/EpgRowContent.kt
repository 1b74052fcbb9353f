/*
 * Draws one programme row of the EPG list and acts as the item lambda: it takes the item scope, an
 * index, the composer and a changed mask. It picks the programme from items by index and
 * classifies it against lookMs and the archive playhead. It then emits an optional day header, a
 * highlighted row with the start time, the title and a status line, and, below that row, an inline
 * pair of choices. Focus, choice and OSD state is shared with the rest of the screen through the
 * delegate fields. Those fields are read here to decide the highlight and the panel, and the click
 * actions built here write back through them.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import space.renlenia.player.data.Programme
import space.renlenia.player.data.displayTitle

/**
 * Three programme lists are kept apart. items supplies the row for each index, epgRows gives the
 * index compared with the focused index, and epgDisplayRows gives the previous row for the
 * day-header test. lookMs is the time that rows are classified against, while playheadAbs only
 * marks the row that archive playback sits in.
 */
internal class EpgRowContent(
    private val items: List<Programme>,
    private val epgRows: List<Programme>,
    private val lookMs: Long,
    private val vm: RenleNiaViewModel,
    private val playheadAbs: Long,
    private val channel: Channel,
    private val epgDisplayRows: List<Programme>,
    private val epgIndexDelegate: MutableIntState,
    private val epgFocusMsDelegate: MutableLongState,
    private val palette: TapPalette,
    private val epgChoiceMsDelegate: MutableLongState,
    private val epgChoiceIdxDelegate: MutableIntState,
    private val osdDelegate: MutableState<Osd>,
    private val archiveHintDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // indexOf returns the first equal entry, or -1 when the programme is not in epgRows; a -1
        // row can then only be focused through the focus-time match.
        val epgRowIndex = epgRows.indexOf(item)
        // The interval is half-open. With startMs 1000 and stopMs 2000, lookMs 1999 is in progress,
        // while lookMs 2000 is aired and no longer in progress. A row is never both.
        val inProgress = lookMs >= item.startMs && lookMs < item.stopMs
        val aired = lookMs >= item.stopMs
        // Only true while vm.archiveTs is set, and it uses playheadAbs rather than lookMs, so the
        // marked row can differ from the in-progress row.
        val isArchivePlayingRow = vm.archiveTs != null && playheadAbs >= item.startMs && playheadAbs < item.stopMs
        // Rows that are neither on air nor watchable from the start get no click handler, so
        // future rows and past rows without an archive are inert.
        val canWatch = vm.canWatchFromStart(channel, item, lookMs)
        val selectable = inProgress || canWatch
        // Either rule is enough: the stored focus index or the stored focus start time.
        val isFocused = epgRowIndex == epgIndexDelegate.intValue || item.startMs == epgFocusMsDelegate.longValue
        val dayLabel = epgDayHeader(vm.epgShowMs(item.startMs))
        // The first row has no previous one, so it always gets a header.
        val prevDayLabel = epgDisplayRows.getOrNull(index - 1)?.let { epgDayHeader(vm.epgShowMs(it.startMs)) }
        Column {
            if (dayLabel != prevDayLabel) {
                Text(
                    dayLabel, Modifier.padding(start = 10.dp, top = if (index == 0) 2.dp else 12.dp, bottom = 4.dp),
                    palette.accent, 13.sp, fontWeight = FontWeight.Bold,
                )
            }
            // Focus wins, then the archive-playing row, then the on-air row. Rows never take focus:
            // the player's key handler moves the focus index.
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(
                        if (isFocused) palette.accent
                        else if (isArchivePlayingRow) palette.accent.copy(alpha = 0.28f)
                        else if (inProgress) palette.accent.copy(alpha = 0.3f)
                        else Color.Transparent,
                    )
                    .focusProperties { canFocus = false }
                    .then(
                        if (selectable) {
                            Modifier.clickable(onClick = EpgRowFocusAction(epgRowIndex, item, epgIndexDelegate, epgFocusMsDelegate, lookMs, vm, channel, epgChoiceMsDelegate, epgChoiceIdxDelegate, osdDelegate, archiveHintDelegate))
                        } else {
                            Modifier
                        },
                    )
                    .padding(10.dp),
            ) {
                Row {
                    Text(hhmm(vm.epgShowMs(item.startMs)) + "  ", color = if (isFocused) Color.White else palette.accent, fontWeight = FontWeight.Bold)
                    // Only past rows that are neither selectable nor focused are dimmed.
                    Text(
                        displayTitle(item, vm.tr("no_programme")),
                        color = if (isFocused || selectable || !aired) Color.White else Color.White.copy(alpha = 0.6f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
                val statusColor = if (isFocused) Color.White.copy(alpha = 0.9f) else palette.accent
                // Only the first matching case shows.
                when {
                    isArchivePlayingRow ->
                        Text(vm.tr("playing") + " · " + vm.tr("archive"), color = statusColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    inProgress && canWatch ->
                        Text(vm.tr("on_air_now") + " · " + vm.tr("watch_from_start"), color = statusColor, fontSize = 12.sp)
                    inProgress -> Text(vm.tr("on_air_now"), color = statusColor, fontSize = 12.sp)
                    aired && canWatch ->
                        Text("▶ " + vm.tr("archive"), color = if (isFocused) Color.White.copy(alpha = 0.9f) else palette.muted, fontSize = 12.sp)
                }
            }
            // Inline "from start / live" choices under the chosen on-air row; index 0 is
            // watch-from-start and 1 is watch-live.
            if (epgChoiceMsDelegate.longValue == item.startMs && inProgress) {
                Column(Modifier.fillMaxWidth().padding(start = 18.dp, top = 6.dp, bottom = 4.dp), Arrangement.spacedBy(6.dp)) {
                    listOf(vm.tr("watch_from_start"), vm.tr("watch_live")).forEachIndexed { choiceIndex, label ->
                        val selected = choiceIndex == epgChoiceIdxDelegate.intValue
                        Text(
                            label,
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                .background(if (selected) palette.accent else Color.White.copy(alpha = 0.1f))
                                .then(if (selected) Modifier.border(2.dp, Color.White, RoundedCornerShape(10.dp)) else Modifier)
                                .focusProperties { canFocus = false }
                                .clickable(onClick = EpgChoiceAction(choiceIndex, item, epgChoiceIdxDelegate, vm, channel, epgChoiceMsDelegate, osdDelegate))
                                .padding(14.dp, 10.dp),
                            Color.White,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}
