package space.renlenia.player.ui

// Left out of ui/PlayerScreen.kt: second copies of the screen's track and list actions
// (tapAudio/tapVideo/tapSubs/openList wrappers from PlayerScreen.3 and .4), the manual retry of
// PlayerScreen.4 and its applyTrack wrapper. Their arguments match no definition of tapAudio,
// openList, tryReplaySame or applyTrack, and nothing calls them; the screen uses
// manualRetryReplay and the Kt.9/Kt.11/Kt.12 functions instead.

private fun tapAudioAction(scope: CoroutineScope, model: RenleNiaViewModel, player: ExoPlayer, playing: MutableState<Boolean>, paused: MutableState<Boolean>, trackToast: MutableState<String?>, osd: MutableState<Osd>, menuOpen: MutableState<Boolean>, keepPaintedOverlay: MutableState<Boolean>) {
    tapAudio(scope, model, player, playing, paused, trackToast, osd, menuOpen, keepPaintedOverlay)
}

private fun tapVideoAction(scope: CoroutineScope, model: RenleNiaViewModel, player: ExoPlayer, playing: MutableState<Boolean>, paused: MutableState<Boolean>, trackToast: MutableState<String?>, osd: MutableState<Osd>, menuOpen: MutableState<Boolean>, keepPaintedOverlay: MutableState<Boolean>) {
    tapVideo(scope, model, player, playing, paused, trackToast, osd, menuOpen, keepPaintedOverlay)
}

private fun tapSubsAction(scope: CoroutineScope, model: RenleNiaViewModel, player: ExoPlayer, playing: MutableState<Boolean>, paused: MutableState<Boolean>, trackToast: MutableState<String?>, osd: MutableState<Osd>, menuOpen: MutableState<Boolean>, keepPaintedOverlay: MutableState<Boolean>) {
    tapSubs(scope, model, player, playing, paused, trackToast, osd, menuOpen, keepPaintedOverlay)
}

private fun openListAction(list: List<Channel>, focus: List<Channel>, model: RenleNiaViewModel, entry: MutableIntState, entryChannel: Channel, stagedFavs: MutableIntState, netRank: MutableIntState, osd: MutableState<Osd>, showQuad: MutableState<Boolean>, settings: MutableState<Boolean>, menuOpen: MutableState<Boolean>) {
    openList(list, focus, model, entry, entryChannel, stagedFavs, netRank, osd, showQuad, settings, menuOpen)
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
