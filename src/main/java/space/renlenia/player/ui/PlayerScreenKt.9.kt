package space.renlenia.player.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Audiotrack
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.HighQuality
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import space.renlenia.player.data.DecoderPolicy
import space.renlenia.player.data.ExoTrackApi
import space.renlenia.player.data.MediaTrackChoice
import space.renlenia.player.data.PlaybackLog
import space.renlenia.player.data.Programme

// Moves the EPG focus by [delta] programmes within [guide] and syncs the visible row index.
private fun moveEpg(guide: List<Programme>, rows: List<Programme>, epgFollowNow: MutableState<Boolean>, startPromptMs: MutableLongState, epgFocusStartMs: MutableLongState, epgRow: MutableIntState, delta: Int) {
    if (guide.isEmpty()) return
    // Any manual move stops following the current programme and sets startPromptMs to 0, the value
    // openEpgRow replaces with a start time to ask live-or-restart.
    epgFollowNow.value = false
    startPromptMs.longValue = 0L
    // When no programme starts at the focused time, indexOfFirst gives -1 and the move counts from
    // index 0, so a move of +1 lands on index 1, not 0.
    val current = guide.indexOfFirst { it.startMs == epgFocusStartMs.longValue }
    // The target is clamped to the guide with no wrap. With 5 programmes, a move of -3 from index
    // 1 gives index 0, and a move of +3 from index 3 gives index 4.
    val target = (current.coerceAtLeast(0) + delta).coerceIn(0, guide.lastIndex)
    // rows can lack the target (indexOf matches with equals), and then the visible row resets to 0
    // while the focus still moves to the target's start time.
    val rowIndex = rows.indexOf(guide[target])
    epgRow.intValue = if (rowIndex >= 0) rowIndex else 0
    epgFocusStartMs.longValue = guide[target].startMs
}

private fun moveMenu(items: List<Pair<String, () -> Unit>>, menuIndex: MutableIntState, delta: Int) {
    if (items.isEmpty()) return
    menuIndex.intValue = (menuIndex.intValue + delta).coerceIn(0, items.lastIndex)
}

private fun nudgeArchiveScrub(channel: Channel, model: RenleNiaViewModel, programme: Programme?, scrubFrac: MutableFloatState, positionMs: MutableLongState, durationMs: MutableLongState, seekTargetMs: MutableLongState, seekPending: MutableState<Boolean>, lastSeekMs: MutableLongState, selection: DecoderPolicy.Selection, scrubbing: MutableState<Boolean>, scrubSession: MutableIntState, delta: Float) {
    // Scrubbing is allowed only when the channel has catch-up days or an archive timestamp is
    // already set. previewArchiveFraction repeats this guard.
    if (channel.catchupDays <= 0 && model.archiveTs == null) return
    // The delta is added to the current fraction without a bound here. previewArchiveFraction
    // clamps the sum, so 0.95 + 0.1 becomes 1.0.
    previewArchiveFraction(channel, model, selection, programme, scrubbing, scrubSession, scrubFrac,
        currentArchiveFrac(programme, model, scrubFrac, positionMs, durationMs, seekTargetMs, seekPending, lastSeekMs) + delta)
}

private fun openEpg(channel: Channel, model: RenleNiaViewModel, epgTab: MutableIntState, epgFollowNow: MutableState<Boolean>, startPromptMs: MutableLongState, osd: MutableState<Osd>, archive: Boolean) {
    // Tab 1 is picked only when archive is asked for and the channel has catch-up days. Otherwise
    // tab 0 opens.
    epgTab.intValue = if (archive && channel.catchupDays > 0) 1 else 0
    // Following now is switched on each time the guide opens, and any prompt left from a previous
    // opening is cleared.
    epgFollowNow.value = true
    startPromptMs.longValue = 0L
    model.primeGuideDay(channel)
    osd.value = Osd.Epg
    model.loadGuideDay(channel, true)
}

private fun openEpgRow(nowMs: Long, model: RenleNiaViewModel, channel: Channel, startPromptMs: MutableLongState, startPromptChoice: MutableIntState, osd: MutableState<Osd>, epgMessage: MutableState<String>, programme: Programme) {
    // Start is inclusive and stop is exclusive. For a 10:00–11:00 programme, nowMs at exactly
    // 11:00 is not live.
    val isLive = nowMs < programme.stopMs && programme.startMs <= nowMs
    val canWatchFromStart = model.canWatchFromStart(channel, programme, nowMs)
    // Branch order matters. A live programme that can also restart asks first. A past or running
    // programme that can restart plays without asking. Only after that is a future start reported
    // as not started, and anything left has no archive.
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

private fun openList(folders: List<Pair<FolderSel, String>>, channels: List<Channel>, model: RenleNiaViewModel, folderFocus: MutableIntState, channel: Channel, channelFocus: MutableIntState, listColumn: MutableIntState, listFlagFirst: MutableState<Boolean>, listFlagSecond: MutableState<Boolean>, listFlagThird: MutableState<Boolean>, osd: MutableState<Osd>) {
    // A folder or channel that is not in its list gives -1 and focuses row 0 instead.
    val folderIndex = folders.indexOfFirst { it.first.key == model.folder.key }
    folderFocus.intValue = folderIndex.coerceAtLeast(0)
    val channelIndex = channels.indexOfFirst { it.url == channel.url }
    channelFocus.intValue = channelIndex.coerceAtLeast(0)
    // Focus goes to the channel column (1) only when there are channels. An empty list keeps focus
    // in the folder column (0).
    listColumn.intValue = if (channels.isNotEmpty()) 1 else 0
    listFlagFirst.value = false
    listFlagSecond.value = false
    listFlagThird.value = false
    osd.value = Osd.List
}

private fun openTracks(model: RenleNiaViewModel, player: ExoPlayer?, audioTracks: MutableState<List<MediaTrackChoice>>, videoTracks: MutableState<List<MediaTrackChoice>>, subtitleTracks: MutableState<List<MediaTrackChoice>>, tracksMessage: MutableState<String>, trackKind: MutableState<String>, osd: MutableState<Osd>, kind: String) {
    // Tracks are re-read from the player first, so each check below sees the player's current
    // tracks.
    refreshTracks(model, player, audioTracks, videoTracks, subtitleTracks)
    if (kind == "video") {
        // Only ids >= 0 count as real tracks. Video and subtitles need at least one real track,
        // while audio below needs two.
        if (videoTracks.value.none { it.id >= 0 }) {
            tracksMessage.value = model.tr("tracks_video_off")
            return
        }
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
private fun pageList(folders: List<Pair<FolderSel, String>>, channels: List<Channel>, listColumn: MutableIntState, folderFocus: MutableIntState, channelFocus: MutableIntState, up: Boolean, toEdge: Boolean = false) {
    if (listColumn.intValue == 0) {
        folderFocus.intValue = when {
            toEdge && up -> 0
            // lastIndex is -1 for an empty list, so it is floored at 0. With 20 folders, paging
            // down from 15 gives 19 and paging up from 5 gives 0.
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
    if (channel.catchupDays <= 0 && model.archiveTs == null) return
    // The session counter goes up only on the first preview of a scrub. Later previews reuse the
    // same number until scrubbing is set back to false.
    if (!scrubbing.value) {
        scrubbing.value = true
        scrubSession.intValue = scrubSession.intValue + 1
        PlaybackLog.event("archive_scrub_start",
            "session=${scrubSession.intValue} ch=${channel.name.take(32)} decoder=${selection.selected} engine=exo archiveTs=${model.archiveTs}")
    }
    // The stored fraction is always in 0..1, whatever the caller passes.
    scrubFrac.floatValue = frac.coerceIn(0f, 1f)
    if (programme != null) {
        // With no programme there is no time range to map to, so the fraction is stored but no
        // seek preview is logged. The target is logged in whole seconds.
        val targetMs = archiveFracToMs(scrubFrac.floatValue, programme)
        PlaybackLog.event("archive_seek_preview",
            "session=${scrubSession.intValue} ts=${targetMs / 1000} frac=${"%.3f".format(scrubFrac.floatValue)}")
    }
}

private fun refreshTracks(model: RenleNiaViewModel, player: ExoPlayer?, audioTracks: MutableState<List<MediaTrackChoice>>, videoTracks: MutableState<List<MediaTrackChoice>>, subtitleTracks: MutableState<List<MediaTrackChoice>>) {
    // A null player gives empty lists for all three kinds.
    audioTracks.value = namedTracks(model.lang, player?.let { ExoTrackApi.audioTracks(it) } ?: emptyList())
    videoTracks.value = namedTracks(model.lang, player?.let { ExoTrackApi.videoTracks(it) } ?: emptyList())
    subtitleTracks.value = namedTracks(model.lang, player?.let { ExoTrackApi.subtitleTracks(it) } ?: emptyList())
}

@Composable
internal fun TrackPicker(kind: String, audio: String, video: String, sub: String, audios: List<MediaTrackChoice>, videos: List<MediaTrackChoice>, subs: List<MediaTrackChoice>, message: String, back: () -> Unit, audioTrack: () -> Unit, videoTrack: () -> Unit, subTrack: () -> Unit, bg: Color, panel: Color, accent: Color, t: Color, dim: Color, rail: Modifier) {
    // Any kind other than "video" or "text" is treated as audio.
    val tracks = when (kind) { "video" -> videos; "text" -> subs; else -> audios }
    val current = when (kind) { "video" -> video; "text" -> sub; else -> audio }
    // If no track is marked selected, the first real track is used, then -1 when there is none.
    val selected = tracks.firstOrNull { it.selected }?.id ?: tracks.firstOrNull { it.id >= 0 }?.id ?: -1
    val focusRequester = remember(kind) { FocusRequester() }
    val rowRequester = remember(kind) { FocusRequester() }
    // Focus starts in the rail only when a real track exists. The key is kind, so switching kind
    // resets this.
    var tracksInRail by remember(kind) { mutableStateOf(selected >= 0) }
    // requestFocus throws when its requester is not attached, for example when tracks is empty and
    // the LazyRow is not composed. runCatching drops that failure. Setting tracksInRail re-runs
    // this effect.
    LaunchedEffect(kind, tracks.size, tracksInRail) { runCatching { (if (tracksInRail) rowRequester else focusRequester).requestFocus() } }
    Box(Modifier.fillMaxSize().background(bg.copy(.42f)), contentAlignment = Alignment.CenterStart) {
        Column(Modifier.padding(start = 64.dp).width(300.dp).fillMaxHeight().background(panel.copy(.42f), RoundedCornerShape(bottomStart = 34.dp, bottomEnd = 34.dp)).padding(30.dp)) {
            Text(current, color = t, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp)); Text(if (kind == "text") "ألوان، مسافة، أحجام، خلفية، ومزامنة" else "اللغة ونمط الأداء", color = dim.copy(.76f), maxLines = 2, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TvActionButton(audio, audioTrack, Modifier.weight(1f), kind == "audio", accent, t, dim, icon = Icons.Rounded.Audiotrack)
                // The video button appears only with a real video track, the same rule openTracks
                // uses.
                if (videos.any { it.id >= 0 }) TvActionButton(video, videoTrack, Modifier.weight(1f), kind == "video", accent, t, dim, icon = Icons.Rounded.HighQuality)
                TvActionButton(sub, subTrack, Modifier.weight(1f), kind == "text", accent, t, dim, icon = Icons.Rounded.Subtitles)
            }
            Spacer(Modifier.height(14.dp))
            if (tracks.isEmpty()) {
                Text("لا توجد مسارات إضافية", color = dim.copy(.8f), style = MaterialTheme.typography.bodySmall)
            } else {
                // Left leaves through back(). Right or Down moves focus into the rail. Other keys
                // pass through.
                LazyRow(Modifier.fillMaxWidth().focusRequester(focusRequester).onPreviewKeyEvent { if (!it.isDpadDown) false else when (it.key) { Key.DirectionLeft -> { back(); true }; Key.DirectionRight, Key.DirectionDown -> { tracksInRail = true; true }; else -> false } }.settingsRail(), horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                    // Keys must be unique in a LazyRow, so two tracks sharing both id and label
                    // would clash.
                    itemsIndexed(tracks, key = { _, track -> "${track.id}-${track.label}" }) { index, track ->
                    val isSelected = tracks.firstOrNull { it.selected }?.id == track.id
                    // With the "HW" decoder the auto marker goes on real tracks, otherwise on
                    // negative ids.
                    val autoSubtitle = kind == "text" && (if (ExoPlayerBridge.selectedDecoder == "HW") track.id >= 0 else track.id < 0)
                    val rowLabel = if (autoSubtitle) "${track.label} (تلقائي)" else track.label
                    TvRailButton(rowLabel, accent, t, dim, Modifier.semantics { "selected".setProp(isSelected) }, selected = isSelected, lastContent = index == tracks.lastIndex) { back() }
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
    val base = surface.copy(.47f)
    // One interaction source serves every item, so focused is true when any item has focus, and
    // only the selected item scales and highlights from it.
    val source = remember { MutableInteractionSource() }
    val focused = source.collectIsFocusedAsState().value
    LazyRow(Modifier.fillMaxWidth().height(height.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(choices) { item ->
            val isSelected = item == selected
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
            // Fade-in waits 100ms, so the new label starts after the old one begins fading out.
            AnimatedContent(label, transitionSpec = { fadeIn(animationSpec = tween(450, 100, easeInOutQuart)) togetherWith fadeOut(animationSpec = tween(450, 0, easeInOutQuart)) }, contentAlignment = Alignment.Center, label = "action-label") { targetLabel ->
                Text(targetLabel, color = if (focused) Color.White else t, maxLines = 1, overflow = TextOverflow.Ellipsis, style = if (selected || focused) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelSmall, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
            }
        }
    }
}

@Composable
internal fun OsdSlider(value: Float, step: Float, min: Float, max: Float, current: String, focused: Boolean, accent: Color, dim: Color) {
    // The range is floored at 0.01 so min == max cannot divide by zero. With min 0, max 2 and
    // value 0.5, progress is 0.25.
    val range = (max - min).coerceAtLeast(.01f)
    val progress = ((value - min) / range).coerceIn(0f, 1f)
    // An unfocused slider draws at 84% opacity.
    val fade = animateFloatAsState(if (focused) 1f else .84f, tween(350, 0, easeInOutQuart), label = "osd-slider-fade").value
    Row(Modifier.fillMaxWidth().graphicsLayer(alpha = fade), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(22.dp)) {
        Text(current, color = accent, modifier = Modifier.width(116.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
        Box(Modifier.weight(1f).height(24.dp)) {
            Box(Modifier.align(Alignment.CenterStart).fillMaxWidth().height(9.dp).clip(RoundedCornerShape(99.dp)).background(dim.copy(.38f)))
            Box(Modifier.align(Alignment.CenterStart).fillMaxWidth(progress).height(9.dp).clip(RoundedCornerShape(99.dp)).background(accent))
            // The thumb offset assumes a 380dp track whatever width the Box gets. At progress 0.5
            // it sits at 190dp.
            Box(Modifier.align(Alignment.CenterStart).offset(x = (380f * progress).dp).size(18.dp).clip(RoundedCornerShape(99.dp)).background(if (focused) Color.White else accent))
        }
    }
}

@Composable
internal fun OsdValueSlider(value: Float, step: Float, min: Float, max: Float, current: String, accent: Color, t: Color, dim: Color, onValue: (Float) -> Unit) {
    // This uses the same zero-range floor and clamp as OsdSlider.
    val range = (max - min).coerceAtLeast(.01f)
    val source = remember { MutableInteractionSource() }
    val focused = source.collectIsFocusedAsState().value
    val progress = ((value - min) / range).coerceIn(0f, 1f)
    // The slider holds no value of its own. Left and right only report a new value clamped to
    // min..max, and the caller must pass it back. With value 0.9, step 0.25 and max 1, Right
    // reports 1.0.
    Box(Modifier.fillMaxWidth().height(58.dp).selectableGroup().onPreviewKeyEvent { event -> if (!event.isDpadDown) return@onPreviewKeyEvent false; when (event.key) { Key.DirectionLeft -> { onValue((value - step).coerceAtLeast(min)); true }; Key.DirectionRight -> { onValue((value + step).coerceAtMost(max)); true }; else -> false } }.semantics { role = Role.Button }.border(if (focused) 3.dp else 1.dp, if (focused) Color.White else accent.copy(.74f), RoundedCornerShape(20.dp)).background(if (focused) accent.copy(.22f) else dim.copy(.08f), RoundedCornerShape(20.dp)).focusable(interactionSource = source).padding(horizontal = 18.dp), contentAlignment = Alignment.CenterStart) {
        // The key is the whole Triple, so a change in text, progress or focus crossfades the
        // entire row.
        Crossfade(Triple(current, progress, focused), animationSpec = tween(300, 0, LinearEasing), label = "osd-value-row") { (currentValue, fillProgress, isFocused) ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(currentValue, color = t, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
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
