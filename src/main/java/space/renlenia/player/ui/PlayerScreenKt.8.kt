package space.renlenia.player.ui

import android.content.Context
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Format
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import space.renlenia.player.CastHelper
import space.renlenia.player.FavFolderUi
import space.renlenia.player.MainActivity
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import space.renlenia.player.data.ExoPlaybackDiagnostics
import space.renlenia.player.data.MultiAudioPathController
import space.renlenia.player.data.PlaybackDiagHud
import space.renlenia.player.data.PlaybackLog
import space.renlenia.player.data.PlayerFactory
import space.renlenia.player.data.SharedExoHolder

private fun playerDisposeEffect(player: ExoPlayer?, scope: DisposableEffectScope): DisposableEffectResult {
    // The player is only paused, not released, so the same instance can still be used after this
    // screen is disposed.
    return scope.onDispose {
        player?.pause()
    }
}

private fun lifecycleEffect(owner: LifecycleOwner, isPlayingState: State<Boolean>, player: ExoPlayer?, activity: MainActivity?, stoppedState: MutableState<Boolean>, resumedAt: MutableLongState, scope: DisposableEffectScope): DisposableEffectResult {
    // This belongs to one effect instance. It becomes true only when ON_STOP actually paused the
    // player, so ON_RESUME never starts playback the user had paused themselves.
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
            setStopped(stoppedState, false)
            // resumedAt is stamped on resume and again on every rendered video frame, so it holds
            // the time of the latest sign of progress.
            setResumedAt(resumedAt, SystemClock.elapsedRealtime())
            // Resume only what ON_STOP paused
            if (resumePending.element && !isPlayingState.value) {
                if (player != null) {
                    try {
                        player.play()
                    } catch (e: Exception) {
                    }
                }
                // The flag is cleared even if play() threw, so a failed resume is not retried on
                // the next ON_RESUME.
                resumePending.element = false
            }
        }

        Lifecycle.Event.ON_STOP -> {
            // Keep playing while in picture-in-picture
            try {
                // In picture-in-picture mode the method returns before pausing. It then sets
                // neither resumePending nor the stopped state, so the next ON_RESUME only updates
                // the timestamp.
                if (Build.VERSION.SDK_INT >= 26 && activity != null && activity.isInPictureInPictureMode) {
                    return
                }
            } catch (e: Exception) {
            }
            // A failure while pausing is swallowed, so the flag and the stopped state below are
            // still recorded.
            try {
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
    // The name is read once, at registration, so a later rename of the channel still matches this
    // value.
    val name = channel.name
    // This is a single handler slot, so registering here replaces whatever handler was there
    // before.
    MultiAudioPathController.onRequestCustomSwitch = { generation, switchCh, switchUrl ->
        onCustomAudioSwitch(model, name, channel, player, closingState, pausedState, liveState, trackIndexState, generation, switchCh, switchUrl)
    }
}

/**
 * Drops the request if the screen is closing or paused, if its generation is not the current
 * model.playGen, or if the UI already reports PLAYING. In that last case the switch waits for the
 * next tune instead of interrupting working playback.
 */
private fun onCustomAudioSwitch(model: RenleNiaViewModel, channelName: String, channel: Channel, player: ExoPlayer?, closingState: MutableState<Boolean>, pausedState: MutableState<Boolean>, liveState: MutableState<LiveState>, trackIndexState: MutableIntState, generation: Int, switchCh: String, switchUrl: String) {
    if (!isClosing(closingState) && !isPaused(pausedState)) {
        if (generation != model.playGen) {
            PlaybackLog.event("MULTI_AUDIO_PROBE_STALE_DROP", "reason=switch_gen_mismatch switchGen=" + generation + " playGen=" + model.playGen)
            return
        }
        if (liveStateOf(liveState) == LiveState.PLAYING) {
            PlaybackLog.event("MULTI_AUDIO_DEFER_NEXT_TUNE", "reason=ui_already_playing generation=" + generation + " state=" + liveStateOf(liveState).name)
            return
        }
        // Accepts either the name captured at registration or the channel's current name, ignoring
        // case. A request for any other channel is dropped without a log entry.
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
            // Track overrides are cleared before the new item is set so no previous selection
            // carries over. The item is live only when no archive timestamp is set, and passing
            // true resets the playback position.
            target.setMediaItem(PlayerFactory.mediaItem(switchUrl, trackIndexOf(trackIndexState), model.archiveTs == null, null, switchCh), true)
            target.prepare()
            target.playWhenReady = true
            PlaybackLog.event("MULTI_AUDIO_PATH", "channel=" + switchCh.take(40) + " path=CUSTOM reason=switch_applied generation=" + generation)
        } catch (e: Exception) {
            val message = e.message
            // The channel name is cut to 40 characters and the exception message to 80 to keep log
            // lines bounded. A null message is logged as "null".
            PlaybackLog.event("MULTI_AUDIO_ERROR", "stage=custom_switch channel=" + switchCh.take(40) + " exception=" + e.javaClass.simpleName + ":" + message?.take(80))
        }
        return
    }
    PlaybackLog.event("MULTI_AUDIO_ERROR", "stage=custom_switch_skipped reason=closing_or_paused generation=" + generation)
}

private fun frameMetadataEffect(player: ExoPlayer?, resumedAt: MutableLongState, scope: DisposableEffectScope): DisposableEffectResult {
    // Without a player there is nothing to attach, but the effect still has to return a dispose
    // result.
    if (player == null) {
        return scope.onDispose {}
    }
    player.setVideoFrameMetadataListener { presentationTimeUs, releaseTimeNs, format, mediaFormat ->
        onVideoFrame(resumedAt, presentationTimeUs, releaseTimeNs, format, mediaFormat)
    }
    return scope.onDispose {
        // A no-op listener is installed instead, so frames shown after the screen leaves no longer
        // touch resumedAt.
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
    state1: MutableState<*>,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>,
    channel: Channel,
    flag1: Boolean,
    flag2: Boolean,
    streamUrl: String,
    intState1: MutableIntState,
    state5: MutableState<*>,
    longState1: MutableLongState,
    longState2: MutableLongState,
    longState3: MutableLongState,
    state6: MutableState<*>,
    state7: MutableState<*>,
    state8: MutableState<*>,
    state9: MutableState<*>,
    state10: MutableState<*>,
    state11: MutableState<*>,
    floatState: MutableFloatState,
    coroutineScope: CoroutineScope,
    longState4: MutableLongState,
    state12: MutableState<*>,
    state13: MutableState<*>,
    state14: MutableState<*>,
    longState5: MutableLongState,
    longState6: MutableLongState,
    intState2: MutableIntState,
    longState7: MutableLongState,
    intState3: MutableIntState,
    state15: MutableState<*>,
    longState8: MutableLongState,
    intState4: MutableIntState,
    intState5: MutableIntState,
    longState9: MutableLongState,
    intState6: MutableIntState,
    flag3: Boolean,
    state16: MutableState<*>,
    state17: MutableState<*>,
    longState10: MutableLongState,
    state18: MutableState<*>,
    context: Context,
    longState11: MutableLongState,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // Without a player no listeners are attached, and disposal does nothing.
    if (player == null) {
        return scope.onDispose {}
    }
    // Listeners are removed in the reverse order they were added, the playback listener first.
    player.addAnalyticsListener(diagnostics)
    player.addAnalyticsListener(hud)
    player.addListener(hud)
    val listener = PlayerScreenPlaybackListener(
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
    // The live flag is true only when no archive timestamp is set. The detach function returned
    // here is what disposal calls.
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

private fun menuOpenEpg(channel: Channel, model: RenleNiaViewModel, epgChIdxState: MutableIntState, osdState: MutableState<Osd>, epgWhenState: MutableLongState, catchupPromptEpgState: MutableState<*>) {
    openEpg(channel, model, epgChIdxState, osdState, epgWhenState, catchupPromptEpgState, false)
}

private fun menuOpenEpgFull(channel: Channel, model: RenleNiaViewModel, epgChIdxState: MutableIntState, osdState: MutableState<Osd>, epgWhenState: MutableLongState, catchupPromptEpgState: MutableState<*>) {
    openEpg(channel, model, epgChIdxState, osdState, epgWhenState, catchupPromptEpgState, true)
}

private fun menuToggleFav(model: RenleNiaViewModel, channel: Channel) {
    model.toggleFav(channel.url)
}

private fun menuPickFavFolder(model: RenleNiaViewModel, channel: Channel, osdState: MutableState<Osd>) {
    // The folder picker is keyed by the channel URL, not its name. The OSD is closed so the picker
    // is not hidden behind the menu.
    model.favFolderUi = FavFolderUi.Pick(channel.url)
    setOsd(osdState, Osd.Off)
}

private fun menuReplayOneHour(model: RenleNiaViewModel, osdState: MutableState<Osd>) {
    // The start time is in epoch seconds. For example, 1,000,000,000,000 ms becomes 1,000,000,000
    // s, and minus 3600 gives 999,996,400, one hour back on the same channel.
    model.play(model.playingIndex, System.currentTimeMillis() / 1000L - 3600)
    setOsd(osdState, Osd.Off)
}

private fun menuReplayThreeHours(model: RenleNiaViewModel, osdState: MutableState<Osd>) {
    // 10800 seconds is three hours back.
    model.play(model.playingIndex, System.currentTimeMillis() / 1000L - 10800)
    setOsd(osdState, Osd.Off)
}

private fun menuCycleAspect(model: RenleNiaViewModel, aspectState: MutableState<String>, osdState: MutableState<Osd>) {
    doCycleAspect(model, aspectState, osdState)
}

private fun menuAudioTracks(model: RenleNiaViewModel, player: ExoPlayer?, osdState: MutableState<*>, trackState1: MutableState<*>, trackState2: MutableState<*>, trackState3: MutableState<*>, trackState4: MutableState<*>, trackState5: MutableState<*>) {
    openTracks(model, player, osdState, trackState1, trackState2, trackState3, trackState4, trackState5, "audio")
}

private fun menuVideoTracks(model: RenleNiaViewModel, player: ExoPlayer?, osdState: MutableState<*>, trackState1: MutableState<*>, trackState2: MutableState<*>, trackState3: MutableState<*>, trackState4: MutableState<*>, trackState5: MutableState<*>) {
    openTracks(model, player, osdState, trackState1, trackState2, trackState3, trackState4, trackState5, "video")
}

private fun menuTextTracks(model: RenleNiaViewModel, player: ExoPlayer?, osdState: MutableState<*>, trackState1: MutableState<*>, trackState2: MutableState<*>, trackState3: MutableState<*>, trackState4: MutableState<*>, trackState5: MutableState<*>) {
    openTracks(model, player, osdState, trackState1, trackState2, trackState3, trackState4, trackState5, "text")
}

private fun menuSleep15(model: RenleNiaViewModel, osdState: MutableState<Osd>) {
    model.setSleepMinutes(15)
    setOsd(osdState, Osd.Off)
}

private fun menuSleep30(model: RenleNiaViewModel, osdState: MutableState<Osd>) {
    model.setSleepMinutes(30)
    setOsd(osdState, Osd.Off)
}

private fun menuEnterPip(activity: MainActivity?, osdState: MutableState<Osd>) {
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
    // After zapping, the info OSD is shown for the new channel instead of being closed.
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
