package space.renlenia.player.ui

import android.view.KeyEvent
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import space.renlenia.player.PlayerListKeyBridge
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.ArchiveRecovery
import space.renlenia.player.data.Channel
import space.renlenia.player.data.ChannelRecoveryStore
import space.renlenia.player.data.DecoderPolicy
import space.renlenia.player.data.FastLiveRecovery
import space.renlenia.player.data.Programme
import space.renlenia.player.data.SourceIdentity

private fun toggleFavorite(model: RenleNiaViewModel, channel: Channel) {
    model.toggleFav(channel.url)
}

private fun cycleAspectAction(model: RenleNiaViewModel, aspect: MutableState<String>, osd: MutableState<Osd>) {
    doCycleAspect(model, aspect, osd)
}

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

private fun openEpgAction(channel: Channel, model: RenleNiaViewModel, stagedFavs: MutableIntState, osd: MutableState<Osd>, positionMs: MutableLongState, paused: MutableState<Boolean>) {
    openEpg(channel, model, stagedFavs, osd, positionMs, paused, true)
}

private fun previewArchiveFractionAction(channel: Channel, model: RenleNiaViewModel, selection: DecoderPolicy.Selection, programme: Programme, scrubDragging: MutableState<Boolean>, seekGen: MutableIntState, scrubFrac: MutableFloatState, fraction: Float) {
    previewArchiveFraction(channel, model, selection, programme, scrubDragging, seekGen, scrubFrac, fraction)
}

private fun commitArchiveFractionAction(programme: Programme, model: RenleNiaViewModel, scrubDragging: MutableState<Boolean>, scrubFrac: MutableFloatState, channel: Channel, selection: DecoderPolicy.Selection, player: ExoPlayer, positionMs: MutableLongState, seekGen: MutableIntState, playing: MutableState<Boolean>, durationMs: MutableLongState, arcPos: MutableLongState, userPaused: MutableState<Boolean>, archiveRecAtMs: MutableLongState, archiveIssue: MutableState<String?>, fraction: Float) {
    commitArchiveFraction(programme, model, scrubDragging, scrubFrac, channel, selection, player, positionMs, seekGen, playing, durationMs, arcPos, userPaused, archiveRecAtMs, archiveIssue, fraction)
}

// Back key: closes the innermost open layer first; stops playback when nothing is left to close.
private fun handleBackAction(channelBlocked: Boolean, stopRequested: MutableState<Boolean>, pendingUrl: MutableState<String?>, osd: MutableState<Osd>, seekMs: MutableLongState, closeArmed: MutableState<Boolean>, listPage: MutableIntState, aspectAdjust: MutableState<Boolean>, volume: MutableFloatState, volumeVisible: MutableState<Boolean>, confirmOpen: MutableState<Boolean>, player: ExoPlayer, model: RenleNiaViewModel, playing: MutableState<Boolean>) {
    // Back closes one layer per press. The order runs from the most transient state to stopping
    // playback, so moving a branch changes what one press dismisses.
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
        // A negative volume means the volume overlay is hidden. -1f marks it so, and a value of 0f
        // or more counts as shown.
        if (getVolume(volume) >= 0f) {
            setVolumeVisible(volumeVisible, false)
            setVolume(volume, -1f)
        }
        setAspectAdjust(aspectAdjust, false)
    } else if (isConfirmOpen(confirmOpen)) {
        setConfirmOpen(confirmOpen, false)
        setOsd(osd, Osd.Off)
    } else {
        // Playback stops only when no layer above is open.
        stopPlay(player, model, playing)
    }
}

internal fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * The bridge holds at most one handler. It is set only while the list OSD is up, so paging keys
 * reach the list only then.
 */
private fun setPageKeyAction(overlayOsd: MutableState<Osd>, list: List<Channel>, fav: List<Channel>, selection: MutableIntState, listPage: MutableIntState, stagedFavs: MutableIntState) {
    // Picker paging via the Activity key bridge.
    PlayerListKeyBridge.onPageKey =
        if (getOsd(overlayOsd) == Osd.List) {
            { keyCode: Int ->
                handlePageKey(list, fav, selection, listPage, stagedFavs, keyCode)
            }
        } else {
            // Any other OSD clears the handler, so the bridge does not page a hidden list.
            null
        }
}

// Maps paging keys to list paging; returns false for keys it does not handle.
private fun handlePageKey(list: List<Channel>, focus: List<Channel>, selection: MutableIntState, listPage: MutableIntState, stagedFavs: MutableIntState, keyCode: Int): Boolean {
    when (keyCode) {
                            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_NAVIGATE_PREVIOUS -> {
                                pageList(list, focus, selection, listPage, stagedFavs, true)
                            }
                            KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_NAVIGATE_NEXT -> {
                                pageList(list, focus, selection, listPage, stagedFavs, false)
                            }
                            // Home and End pass an extra true flag to pageList. Up and Down leave
                            // it off.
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
 * Clears the bridge handler on dispose, so key events after the screen leaves cannot reach its
 * released state.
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

private fun unitActionNoOp() {
}

// Manual retry of an archive item: reset its recovery state, clear the issue and reschedule recovery.
private fun manualRetryArchive(cur: String, archiveIssue: MutableState<String?>, model: RenleNiaViewModel, player: ExoPlayer, scope: CoroutineScope, playing: MutableState<Boolean>, arcPos: MutableLongState, userPaused: MutableState<Boolean>, keepPaintedOverlay: MutableState<Boolean>, everPlayed: MutableState<Boolean>, liveHardStall: MutableState<Boolean>, archiveRecCount: MutableLongState, archiveRecAtMs: MutableLongState, archiveAttempt: MutableIntState, manualReenter: MutableState<Boolean>) {
    ArchiveRecovery.manualReset(SourceIdentity.publicId(cur))
    // The issue is cleared before scheduling. scheduleArchiveRecovery receives archiveIssue, so an
    // issue it sets is not then wiped.
    setArchiveIssue(archiveIssue, null)
    // forceBypassUserPause lets a manual retry run even while the user has paused.
    scheduleArchiveRecovery(model, cur, player, scope, playing, arcPos, userPaused, keepPaintedOverlay, everPlayed, liveHardStall, archiveRecCount, archiveRecAtMs, archiveIssue, archiveAttempt, manualReenter, reason = "manual_retry", forceBypassUserPause = true)
}

// Manual retry of a live channel: clear its recovery state and replay the same source.
private fun manualRetryReplay(cur: String, archiveIssue: MutableState<String?>, pageIndex: MutableIntState, arcPos: MutableLongState, model: RenleNiaViewModel, ch: Channel, player: ExoPlayer, scope: CoroutineScope, playing: MutableState<Boolean>, live: MutableLongState, userPaused: MutableState<Boolean>, keepPaintedOverlay: MutableState<Boolean>, everPlayed: MutableState<Boolean>, liveHardStall: MutableState<Boolean>, holdPageMs: MutableLongState, livePos: MutableLongState, liveStallCount: MutableIntState, manualReenter: MutableState<Boolean>, liveRecovering: MutableState<Boolean>, refreshing: MutableState<Boolean>, refreshBumpMs: MutableLongState, manualRefreshGen: MutableIntState, fastLiveCount: MutableFloatState, liveHttpCount: MutableIntState) {
    setArchiveIssue(archiveIssue, null)
    // Both stores are cleared under the same SourceIdentity.publicId key derived from cur.
    ChannelRecoveryStore.clearChannel(SourceIdentity.publicId(cur))
    FastLiveRecovery.clearChannel(SourceIdentity.publicId(cur))
    // Page index and archive position go back to 0 before the same source is replayed.
    setPageIndex(pageIndex, 0)
    resetPositionMs(arcPos, 0L)
    // The reason "manual_retry" is passed through to tryReplaySame unchanged.
    tryReplaySame(model, cur, ch, player, scope, playing, live, userPaused, keepPaintedOverlay, everPlayed, liveHardStall, holdPageMs, livePos, archiveIssue, liveStallCount, manualReenter, arcPos, pageIndex, liveRecovering, refreshing, refreshBumpMs, manualRefreshGen, fastLiveCount, liveHttpCount, "manual_retry")
}

private fun stopPlayAction(player: ExoPlayer, model: RenleNiaViewModel, playing: MutableState<Boolean>) {
    stopPlay(player, model, playing)
}

private fun hideMenuAction(closeArmed: MutableState<Boolean>) {
    // This sets closeArmed to true. The next Back press then only disarms it, unless the channel
    // is blocked.
    setCloseArmed(closeArmed, true)
}

private fun togglePlayAction(player: ExoPlayer, playing: MutableState<Boolean>) {
    togglePlay(player, playing)
}

private fun showMenuAction(closeMenu: MutableState<Boolean>) {
    // This sets the stop request. The next Back press clears it before checking anything else.
    setStopRequested(closeMenu, true)
}

private fun zapAction(model: RenleNiaViewModel, step: Int) {
    model.zap(step)
}

private fun programmeAction(model: RenleNiaViewModel, ch: Channel, p: Programme) {
    playProgrammeFromUi(model, ch, p)
}

private fun tapAudioMenuAction(scope: CoroutineScope, model: RenleNiaViewModel, player: ExoPlayer, playing: MutableState<Boolean>, paused: MutableState<Boolean>, trackToast: MutableState<String?>, osd: MutableState<Osd>, menuOpen: MutableState<Boolean>, keepPaintedOverlay: MutableState<Boolean>) {
    tapAudio(scope, model, player, playing, paused, trackToast, osd, menuOpen, keepPaintedOverlay)
}

private fun tapVideoMenuAction(scope: CoroutineScope, model: RenleNiaViewModel, player: ExoPlayer, playing: MutableState<Boolean>, paused: MutableState<Boolean>, trackToast: MutableState<String?>, osd: MutableState<Osd>, menuOpen: MutableState<Boolean>, keepPaintedOverlay: MutableState<Boolean>) {
    tapVideo(scope, model, player, playing, paused, trackToast, osd, menuOpen, keepPaintedOverlay)
}

private fun tapSubsMenuAction(scope: CoroutineScope, model: RenleNiaViewModel, player: ExoPlayer, playing: MutableState<Boolean>, paused: MutableState<Boolean>, trackToast: MutableState<String?>, osd: MutableState<Osd>, menuOpen: MutableState<Boolean>, keepPaintedOverlay: MutableState<Boolean>) {
    tapSubs(scope, model, player, playing, paused, trackToast, osd, menuOpen, keepPaintedOverlay)
}

/**
 * These are the same steps as manualRetryArchive: reset the recovery state, clear the issue, then
 * schedule with the user pause bypassed.
 */
private fun manualRetryArchiveMenu(cur: String, archiveIssue: MutableState<String?>, model: RenleNiaViewModel, player: ExoPlayer, scope: CoroutineScope, playing: MutableState<Boolean>, arcPos: MutableLongState, userPaused: MutableState<Boolean>, keepPaintedOverlay: MutableState<Boolean>, everPlayed: MutableState<Boolean>, liveHardStall: MutableState<Boolean>, archiveRecCount: MutableLongState, archiveRecAtMs: MutableLongState, archiveAttempt: MutableIntState, manualReenter: MutableState<Boolean>) {
    ArchiveRecovery.manualReset(SourceIdentity.publicId(cur))
    setArchiveIssue(archiveIssue, null)
    scheduleArchiveRecovery(model, cur, player, scope, playing, arcPos, userPaused, keepPaintedOverlay, everPlayed, liveHardStall, archiveRecCount, archiveRecAtMs, archiveIssue, archiveAttempt, manualReenter, reason = "manual_retry", forceBypassUserPause = true)
}
