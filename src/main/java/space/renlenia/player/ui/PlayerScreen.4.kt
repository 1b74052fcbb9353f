package space.renlenia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import space.renlenia.player.FavFolderUi
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import space.renlenia.player.data.ChannelRecoveryStore
import space.renlenia.player.data.FastLiveRecovery
import space.renlenia.player.data.SourceIdentity

// This file holds a slice of the player screen's top-level helpers: the lambda
// handlers, list builders and state accessors that the screen wires together.

// Manual retry: drops the stored recovery state for the source, resets the retry
// counters and replays the same channel.
private fun retryPlayback(channelUrl: String, replayKey: MutableState<String?>, retryCount: MutableIntState, lastPlayMillis: MutableLongState, model: RenleNiaViewModel, channel: Channel, player: ExoPlayer, scope: kotlinx.coroutines.w_2, videoTrack: MutableState<Int?>, resumePosition: MutableLongState, audioTrack: MutableState<Int?>, subtitleTrack: MutableState<Int?>, aspectMode: MutableState<String>, osdState: MutableState<Osd>, seekStep: MutableLongState, bufferMillis: MutableLongState, zapCount: MutableIntState, errorShown: MutableState<Boolean>, muted: MutableState<Boolean>, favOpen: MutableState<Boolean>, timeoutMillis: MutableLongState, lastIndex: MutableIntState, sessionToken: androidx.compose.runtime.j0_2, listIndex: MutableIntState) {
    // Pending key, both recovery stores and both counters are cleared before the replay, so the
    // replay starts from zero counters and not from the failed attempt's state.
    setPendingKey(replayKey, null)
    // Both recovery stores are keyed by SourceIdentity.publicId of the URL, not the raw URL, so
    // clearing must use the same id or the old entry stays.
    ChannelRecoveryStore.clearChannel(SourceIdentity.publicId(channelUrl))
    FastLiveRecovery.clearChannel(SourceIdentity.publicId(channelUrl))
    // Counters go back to zero only on this manual path; the "manual_retry" reason passed below
    // marks the replay as user-started.
    setRetryCount(retryCount, 0)
    setLastPlayMillis(lastPlayMillis, 0L)
    // The same channel is replayed with all current track, aspect and timing state, so a retry
    // does not reset the viewer's selections.
    tryReplaySame(model, channelUrl, channel, player, scope, videoTrack, resumePosition, audioTrack, subtitleTrack, aspectMode, osdState, seekStep, bufferMillis, replayKey, zapCount, errorShown, lastPlayMillis, retryCount, muted, favOpen, timeoutMillis, lastIndex, sessionToken, listIndex, "manual_retry")
}

private fun LazyListScope.channelListContent(
    channels: List<Channel>, model: RenleNiaViewModel, palette: TapPalette, selectedIndex: MutableIntState,
    focusIndex: MutableIntState, expandedState: MutableState<*>, listState: MutableState<*>,
    header: @Composable LazyItemScope.() -> Unit,
    itemContent: @Composable LazyItemScope.(index: Int, channel: Channel) -> Unit,
) {
    // The header is always the first lazy item, so lazy-list positions are one higher than the
    // channel index passed to itemContent. With two channels, the channel at index 1 sits at list
    // position 2; scroll and focus code must add that offset.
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
    // Keyed items keep their per-item state when the list changes; channelListContent has no keys
    // and tracks items by position only.
    itemsIndexed(channels, key = { index, item -> channelKey(index, item) }) { index, item -> itemContent(index, item) }
}

// Item key: list position plus stream URL.
private fun channelKey(index: Int, channel: Channel): Any = "$index|${channel.url}"

private fun closeChannelDialog(pendingChannel: MutableState<Channel?>) {
    // Clearing the pending channel is what closes the channel dialog; every action below ends the
    // same way.
    setPendingChannel(pendingChannel, null)
}

private fun playChannelAndClose(model: RenleNiaViewModel, channel: Channel, pendingChannel: MutableState<Channel?>, osd: MutableState<Osd>) {
    model.playChannel(channel)
    setPendingChannel(pendingChannel, null)
    // The OSD is turned off after starting playback so the new channel is not covered.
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

private fun shareChannel(context: android.content.Context, model: RenleNiaViewModel, channel: Channel, pendingChannel: MutableState<Channel?>) {
    // Any failure to build the intent or start the chooser is dropped, and the dialog still closes
    // below.
    try {
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
            setDataAndType(android.net.Uri.parse(channel.url), "video/*")
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The chooser title comes from the model's translation for "ext_player".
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
    // The move target is set before the dialog closes, so the chosen channel is held once the
    // dialog is gone.
    setMoveTarget(moveTarget, channel)
    setPendingChannel(pendingChannel, null)
}

private fun startReorderAndClose(model: RenleNiaViewModel, channel: Channel, pendingChannel: MutableState<Channel?>) {
    model.startReorderChannel(channel)
    setPendingChannel(pendingChannel, null)
}

private fun moveToFavFolderAndClose(model: RenleNiaViewModel, channel: Channel, pendingChannel: MutableState<Channel?>) {
    // The current folder id, or null when none is open, goes into MoveTo as the channel's present
    // folder.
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

private fun openEpgFor(channel: Channel, model: RenleNiaViewModel, selectedIndex: MutableIntState, pendingChannel: MutableState<Channel?>, elapsedMillis: MutableLongState, osd: MutableState<Osd>) {
    openEpg(channel, model, selectedIndex, pendingChannel, elapsedMillis, osd, true)
}

private fun togglePlaybackFromOsd(player: ExoPlayer, isPlaying: MutableState<Boolean>) {
    togglePlay(player, isPlaying)
}

private fun stopAndClose(player: ExoPlayer, model: RenleNiaViewModel, isPlaying: MutableState<Boolean>) {
    stopPlay(player, model, isPlaying)
}

private fun zapPrevious(model: RenleNiaViewModel, osd: MutableState<Osd>) {
    // A step of -1 moves to the previous channel and 1 to the next; both show the Info OSD so the
    // new channel is named.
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

private fun tapAudioAction(
    scope: kotlinx.coroutines.w_2,
    model: RenleNiaViewModel,
    player: ExoPlayer,
    audioOpen: MutableState<Boolean>,
    audioChoice: MutableState<Int?>,
    subsChoice: MutableState<Int?>,
    videoChoice: MutableState<Int?>,
    pendingTrack: MutableState<Triple<String, String, String>?>,
    trackState: MutableState<List<TrackOption>>,
) {
    tapAudio(
        scope = scope,
        model = model,
        player = player,
        audioOpen = audioOpen,
        audioChoice = audioChoice,
        subsChoice = subsChoice,
        videoChoice = videoChoice,
        pendingTrack = pendingTrack,
        trackState = trackState,
    )
}

private fun tapVideoAction(
    scope: kotlinx.coroutines.w_2,
    model: RenleNiaViewModel,
    player: ExoPlayer,
    audioOpen: MutableState<Boolean>,
    audioChoice: MutableState<Int?>,
    subsChoice: MutableState<Int?>,
    videoChoice: MutableState<Int?>,
    pendingTrack: MutableState<Triple<String, String, String>?>,
    trackState: MutableState<List<TrackOption>>,
) {
    tapVideo(
        scope = scope,
        model = model,
        player = player,
        audioOpen = audioOpen,
        audioChoice = audioChoice,
        subsChoice = subsChoice,
        videoChoice = videoChoice,
        pendingTrack = pendingTrack,
        trackState = trackState,
    )
}

private fun tapSubsAction(
    scope: kotlinx.coroutines.w_2,
    model: RenleNiaViewModel,
    player: ExoPlayer,
    audioOpen: MutableState<Boolean>,
    audioChoice: MutableState<Int?>,
    subsChoice: MutableState<Int?>,
    videoChoice: MutableState<Int?>,
    pendingTrack: MutableState<Triple<String, String, String>?>,
    trackState: MutableState<List<TrackOption>>,
) {
    tapSubs(
        scope = scope,
        model = model,
        player = player,
        audioOpen = audioOpen,
        audioChoice = audioChoice,
        subsChoice = subsChoice,
        videoChoice = videoChoice,
        pendingTrack = pendingTrack,
        trackState = trackState,
    )
}

private fun openListAction(
    channels: List<Channel>,
    favorites: List<Channel>,
    model: RenleNiaViewModel,
    selectedIndex: MutableIntState,
    channel: Channel,
    focusIndex: MutableIntState,
    lastIndex: MutableIntState,
    pendingChannel: MutableState<Channel?>,
    moveTarget: MutableState<Channel?>,
    sheetOpen: MutableState<Boolean>,
    trackKey: MutableState<String?>,
) {
    openList(
        channels = channels,
        favorites = favorites,
        model = model,
        selectedIndex = selectedIndex,
        channel = channel,
        focusIndex = focusIndex,
        lastIndex = lastIndex,
        pendingChannel = pendingChannel,
        moveTarget = moveTarget,
        sheetOpen = sheetOpen,
        trackKey = trackKey,
    )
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
        // Only added for an empty list; itemsIndexed below then adds nothing, so the placeholder
        // is the only row.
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

private fun applyTrackAction(
    trackKey: String,
    player: ExoPlayer,
    useDefault: Boolean,
    scope: kotlinx.coroutines.w_2,
    model: RenleNiaViewModel,
    audioOpen: MutableState<Boolean>,
    audioChoice: MutableState<Int?>,
    subsChoice: MutableState<Int?>,
    videoChoice: MutableState<Int?>,
    pendingTrack: MutableState<Triple<String, String, String>?>,
    trackState: MutableState<List<TrackOption>>,
    index: Int,
) {
    applyTrack(
        trackKey = trackKey,
        player = player,
        useDefault = useDefault,
        scope = scope,
        model = model,
        audioOpen = audioOpen,
        audioChoice = audioChoice,
        subsChoice = subsChoice,
        videoChoice = videoChoice,
        pendingTrack = pendingTrack,
        trackState = trackState,
        index = index,
    )
}

private fun clearTrackKey(trackKey: MutableState<String?>) {
    setTrackKey(trackKey, null)
}
