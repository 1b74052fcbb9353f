/*
 * Adds one lazy-list entry per programme of a channel's guide. Each entry is a clickable card with
 * the time range, the title, an optional description and a status line. Each entry works out
 * whether it is on air and whether archive playback sits inside it, using the view model's look
 * time and archive timestamp. It then picks a background by priority and inserts a day header
 * where the day changes. A click hands the programme to GuidePaneProgrammePick together with
 * pickDelegate.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import space.renlenia.player.data.Programme
import space.renlenia.player.data.displayTitle

fun LazyListScope.guideProgrammeItems(
    items: List<Programme>,
    vm: RenleNiaViewModel,
    detail: Channel,
    day: List<Programme>,
    tv: Boolean,
    tvProgIndexDelegate: State<Int>,
    pal: TapPalette,
    pickDelegate: MutableState<Programme?>,
) {
    itemsIndexed(items) { index, programme ->
        val startMs = programme.startMs
        val stopMs = programme.stopMs
        // The on-air test uses the view model's look time rather than the wall clock directly.
        val lookMs = vm.epgLookMs()
        // The interval is half-open, so a programme from 1000 to 2000 ms is not on air at 2000;
        // the next programme owns that instant.
        val onAir = startMs <= lookMs && lookMs < stopMs
        // True when archive playback of this channel is currently inside this programme.
        val archivePlaying =
            if (vm.archiveTs != null && vm.playing?.url == detail.url) {
                // archiveTs is in seconds, so it is scaled to ms before the comparison (for
                // example 1700 s becomes 1,700,000 ms).
                val archiveMs = vm.archiveTs!! * 1000L
                programme.startMs <= archiveMs && archiveMs < programme.stopMs
            } else {
                false
            }
        val fromStart = vm.canWatchFromStart(detail, programme)
        // The header label comes from the display-adjusted start time, so the day split follows
        // the shown times.
        val dayHeader = epgDayHeader(vm.epgShowMs(programme.startMs))
        // At index 0, getOrNull(-1) gives null, so the first entry always gets a day header.
        val prev = day.getOrNull(index - 1)
        val prevDayHeader =
            if (prev != null) {
                epgDayHeader(vm.epgShowMs(prev.startMs))
            } else {
                null
            }
        // tvFocused is false off TV, so touch devices never draw the focus border or tint.
        val tvFocused = tv && index == tvProgIndexDelegate.value
        Column {
            // The header is drawn only when this entry's day label differs from the label of the
            // entry before it in day.
            if (dayHeader != prevDayHeader) {
                Text(
                    dayHeader,
                    Modifier.padding(
                        start = 6.dp,
                        top = if (index == 0) 0.dp else 10.dp,
                        bottom = 6.dp,
                    ),
                    color = pal.accent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Row(
                Modifier
                    .fillMaxWidth(1.0f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        when {
                            // The first matching case wins: archive playback (0.28) beats TV focus
                            // (0.22), which beats on-air (0.18). The tints get lighter down that
                            // order.
                            archivePlaying -> pal.accent.copy(alpha = 0.28f)
                            tvFocused -> pal.accent.copy(alpha = 0.22f)
                            onAir -> pal.accent.copy(alpha = 0.18f)
                            else -> pal.card
                        },
                    )
                    .then(
                        if (tvFocused) {
                            // Outside TV focus an empty Modifier is chained, which leaves the
                            // chain unchanged.
                            Modifier.border(2.dp, pal.focus, RoundedCornerShape(12.dp))
                        } else {
                            Modifier
                        },
                    )
                    .focusProperties(GuidePaneFocusLock)
                    .clickable(onClick = GuidePaneProgrammePick(programme, pickDelegate))
                    .padding(12.dp),
            ) {
                // Both ends go through epgShowMs, so the range matches the adjusted times used for
                // day headers.
                Text(
                    hhmm(vm.epgShowMs(programme.startMs)) + "\u2013" + hhmm(vm.epgShowMs(programme.stopMs)),
                    Modifier.width(92.dp),
                    color = pal.accent,
                    fontWeight = FontWeight.Bold,
                )
                Column(Modifier.weight(1f)) {
                    Text(
                        displayTitle(programme, vm.tr("no_programme")),
                        color = pal.text,
                    )
                    // The description appears only in full EPG mode and only when it is not blank.
                    // It is clipped to two lines with an ellipsis.
                    if (vm.epgFull && !programme.desc.isBlank()) {
                        Text(
                            programme.desc,
                            color = pal.muted,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                    }
                    when {
                        // Only the first true case shows a label. Programmes still in the future
                        // get none.
                        archivePlaying ->
                            Text(vm.tr("archive"), color = pal.accent, fontSize = 12.sp)
                        onAir && fromStart ->
                            Text(
                                vm.tr("on_air_now") + " \u00b7 " + vm.tr("watch_from_start"),
                                color = pal.accent,
                                fontSize = 12.sp,
                            )
                        onAir ->
                            Text(vm.tr("on_air_now"), color = pal.accent, fontSize = 12.sp)
                        // This reads the look time again. A programme whose stop equals it is
                        // neither on air nor before it, so it gets no label.
                        fromStart && programme.stopMs < vm.epgLookMs() ->
                            Text("\u25b6 " + vm.tr("archive"), color = pal.muted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
