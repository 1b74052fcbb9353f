/*
 * Installs HLS startup recovery handlers on ExoPlaybackDiagnostics and HlsTsStartupProbe for one
 * play generation of a live, non-archive HLS channel. It then suspends until cancelled and
 * unregisters them all. A live-start or keyframe-aware request starts an asynchronous keyframe
 * lookback: a verified result is applied through applyBootstrapRecovery, and otherwise playback is
 * marked as waiting for the next RAP. Probe callbacks for the same generation feed the
 * diagnostics, and the renderer-no-frame, decoder-init-stall and wait-timeout handlers re-prepare
 * the same player from its default position. Work is posted to the main looper and dropped when
 * the screen is closing, the user paused, the generation changed or a first frame appeared.
 */
package space.renlenia.player.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.CoroutineScope
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import space.renlenia.player.data.EnginePolicy
import space.renlenia.player.data.ExoPlaybackDiagnostics
import space.renlenia.player.data.FastZapTrace
import space.renlenia.player.data.HlsTsStartupProbe
import space.renlenia.player.data.LiveStartPolicy
import space.renlenia.player.data.PlaybackLog
import space.renlenia.player.data.PlayerFactory
import space.renlenia.player.data.SharedExoHolder
import space.renlenia.player.data.SourceCompatStore
import space.renlenia.player.data.SourceIdentity

/**
 * HLS live-start recovery effect of [PlayerScreen]. Registers the recovery callbacks on the
 * diagnostics and the startup probe for the current play generation and clears them again
 * when the effect is cancelled.
 */
internal class PlayerScreenLiveStartRecovery(
    private val player: ExoPlayer?,
    private val isArchive: Boolean,
    private val url: String,
    private val vm: RenleNiaViewModel,
    private val exoDiag: ExoPlaybackDiagnostics,
    private val ch: Channel,
    private val keyframeRecoveryUsed: MutableState<Boolean>,
    private val closing: MutableState<Boolean>,
    private val userPaused: MutableState<Boolean>,
    private val liveStartProfileRef: State<Int>,
    private val liveStartRecoveryUsed: MutableState<Boolean>,
    private val liveStartRecoveryOffsetMs: MutableLongState,
    private val liveStartRecoveryUsedRef: State<Boolean>
) {
    /**
     * Returns at once, with nothing registered, when there is no player, the content is archive or
     * the URL is not HLS. Otherwise it never returns normally and ends only through cancellation.
     */
    suspend fun run(scope: CoroutineScope) {
        val currentPlayer = player ?: return
        if (isArchive || !EnginePolicy.isHls(url)) return
        // The generation is captured once at registration, and every handler compares it with
        // vm.playGen. For example, a result for generation 7 that arrives after a switch to
        // generation 8 is dropped.
        val playGen = vm.playGen
        // Probe results and diagnostics requests are re-posted through this handler, so player
        // calls and state writes happen on the main looper.
        val handler = Handler(Looper.getMainLooper())
        // keyframeRecoveryUsed is a one-shot flag shared with the keyframe-aware handler, so at
        // most one lookback starts per effect instance.
        exoDiag.onLiveStartRecoveryNeeded = liveStartRecovery@{ reason ->
            if (keyframeRecoveryUsed.value || closing.value || userPaused.value) {
                PlaybackLog.event(
                    "LIVE_START_RECOVERY_SKIPPED",
                    "channel=${ch.name.take(40)} generation=$playGen reason=$reason action=already_used_or_closed"
                )
                return@liveStartRecovery
            }
            PlaybackLog.event(
                "LIVE_START_RECOVERY_ARM",
                "channel=${ch.name.take(40)} generation=$playGen reason=$reason action=keyframe_lookback quickIdrMissing=${HlsTsStartupProbe.lastQuickIdrMissing} probeResult=${HlsTsStartupProbe.lastAccessUnitProbeResult}"
            )
            // invoke returns Unit when the keyframe-aware handler is set, so the run fallback
            // executes only if that property is null at call time. A delegated reason such as "x"
            // arrives there as "live_start_x".
            exoDiag.onKeyframeAwareRecoveryNeeded?.invoke("live_start_$reason") ?: run {
                // The flag is set before the asynchronous search starts, so a second request
                // arriving during the search is skipped.
                keyframeRecoveryUsed.value = true
                HlsTsStartupProbe.findKeyframeRecoveryAsync(url, ch.name, playGen) { recovery ->
                    handler.post {
                        // These conditions are checked again after the search because they may
                        // have changed meanwhile. A first frame means playback started by itself,
                        // so no bootstrap is applied.
                        if (closing.value || userPaused.value || playGen != vm.playGen || FastZapTrace.hasFirstFrame() || exoDiag.hasFirstFrameFlag()) return@post
                        // Only a verified recovery is applied. Its offset is stored in shared
                        // state before the player is bootstrapped from it.
                        if (recovery != null && recovery.verified) {
                            liveStartRecoveryUsed.value = true
                            liveStartRecoveryOffsetMs.longValue = recovery.offsetMs
                            applyBootstrapRecovery(
                                currentPlayer,
                                url,
                                ch.name,
                                playGen,
                                recovery,
                                reason,
                                liveStartProfileRef.value,
                                vm.prefs.effectivePreferredAudioLanguage()
                            )
                        } else {
                            // Null and unverified results both land here. probeResult falls back
                            // to "none" when the search produced no result.
                            val verified = recovery != null && recovery.verified
                            val probeResult = recovery?.probeResult ?: "none"
                            PlaybackLog.event(
                                "BAD_GOP_SOURCE",
                                "channel=${ch.name.take(40)} generation=$playGen reason=$reason action=wait_next_rap lookback_exhausted=true verified=$verified probeResult=$probeResult"
                            )
                            // Both the probe and the diagnostics are put into the
                            // wait-for-next-RAP state instead of seeking.
                            HlsTsStartupProbe.markWaitingForNextRap()
                            exoDiag.noteWaitForNextRap()
                        }
                    }
                }
            }
        }
        // Unlike the live-start path, generation and first-frame checks run before any search, so
        // no lookback starts once a frame has rendered.
        exoDiag.onKeyframeAwareRecoveryNeeded = keyframeRecovery@{ reason ->
            if (keyframeRecoveryUsed.value || closing.value || userPaused.value) return@keyframeRecovery
            if (playGen != vm.playGen) return@keyframeRecovery
            if (FastZapTrace.hasFirstFrame() || exoDiag.hasFirstFrameFlag()) return@keyframeRecovery
            // Claims the shared one-shot flag. After this, both this handler and the live-start
            // path skip further requests for this effect.
            keyframeRecoveryUsed.value = true
            PlaybackLog.event(
                "KEYFRAME_RECOVERY_START",
                "channel=${ch.name.take(40)} generation=$playGen reason=$reason action=manual_segment_bootstrap"
            )
            // The audio language is read before the search here, whereas the live-start fallback
            // reads it only when the result is applied.
            val audioLanguage = vm.prefs.effectivePreferredAudioLanguage()
            HlsTsStartupProbe.findKeyframeRecoveryAsync(url, ch.name, playGen) { recovery ->
                handler.post {
                    if (closing.value || userPaused.value || playGen != vm.playGen || FastZapTrace.hasFirstFrame() || exoDiag.hasFirstFrameFlag()) return@post
                    if (recovery != null && recovery.verified) {
                        liveStartRecoveryUsed.value = true
                        liveStartRecoveryOffsetMs.longValue = recovery.offsetMs
                        applyBootstrapRecovery(
                            currentPlayer,
                            url,
                            ch.name,
                            playGen,
                            recovery,
                            reason,
                            liveStartProfileRef.value,
                            audioLanguage
                        )
                    } else {
                        // An unverified or missing recovery is logged as a wait rather than a bad
                        // source, then handled by the same wait-for-next-RAP step.
                        val probeResult = recovery?.probeResult ?: "none"
                        PlaybackLog.event(
                            "KEYFRAME_RECOVERY_WAIT",
                            "channel=${ch.name.take(40)} generation=$playGen reason=$reason action=wait_no_verified_rap probeResult=$probeResult"
                        )
                        HlsTsStartupProbe.markWaitingForNextRap()
                        exoDiag.noteWaitForNextRap()
                    }
                }
            }
        }
        // Visual bootstrap requests are only logged; no retry is performed.
        exoDiag.onVisualBootstrapNeeded = { reason ->
            PlaybackLog.event("HLS_SAFE_START_RETRY_SKIPPED", "channel=${ch.name.take(40)} generation=$playGen reason=$reason action=disabled_wait_media3")
        }
        // Recovers in place with the same ExoPlayer: it clears track overrides, seeks to the
        // default position, re-prepares, resumes and restores full volume.
        exoDiag.onRendererNoFrameRecoveryNeeded = { reason ->
            handler.post {
                if (closing.value || userPaused.value || playGen != vm.playGen || FastZapTrace.hasFirstFrame() || exoDiag.hasFirstFrameFlag()) return@post
                val sourceKey = SourceIdentity.sourceKey(url)
                PlaybackLog.event("RENDERER_NO_FRAME_RECOVERY", "channel=${ch.name.take(40)} sourceKey=$sourceKey generation=$playGen reason=$reason action=seek_prepare_same_exo attempt=1")
                // Exceptions are caught and discarded, so a failed attempt leaves the player as it
                // was and nothing is logged.
                try {
                    PlayerFactory.clearChannelTrackOverrides(currentPlayer, vm.prefs.effectivePreferredAudioLanguage())
                    currentPlayer.seekToDefaultPosition()
                    currentPlayer.prepare()
                    currentPlayer.playWhenReady = true
                    currentPlayer.volume = 1f
                } catch (_: Exception) {
                }
            }
        }
        // Uses the same re-prepare sequence as the no-frame handler, but also logs the outcome and
        // the last surface id.
        exoDiag.onDecoderInitStallRecoveryNeeded = { reason ->
            handler.post {
                if (closing.value || userPaused.value || playGen != vm.playGen || FastZapTrace.hasFirstFrame() || exoDiag.hasFirstFrameFlag()) return@post
                val sourceKey = SourceIdentity.sourceKey(url)
                val lastSurfaceId = SharedExoHolder.lastSurfaceId
                PlaybackLog.event("VIDEO_DECODER_INIT_RECOVERY", "channel=${ch.name.take(40)} sourceKey=$sourceKey generation=$playGen surfaceId=$lastSurfaceId attempt=1 action=clear_overrides_seek_prepare reason=$reason result=executing")
                try {
                    PlayerFactory.clearChannelTrackOverrides(currentPlayer, vm.prefs.effectivePreferredAudioLanguage())
                    currentPlayer.seekToDefaultPosition()
                    currentPlayer.prepare()
                    currentPlayer.playWhenReady = true
                    currentPlayer.volume = 1f
                    PlaybackLog.event("VIDEO_DECODER_INIT_RECOVERY", "channel=${ch.name.take(40)} sourceKey=$sourceKey generation=$playGen surfaceId=$lastSurfaceId attempt=1 action=seek_prepare_same_exo result=done")
                    // The source is flagged as decoder-init sensitive only after every player call
                    // above completed without throwing.
                    SourceCompatStore.noteDecoderInitSensitive(sourceKey)
                } catch (e: Exception) {
                    val channelName = ch.name.take(40)
                    // A null exception message is logged as empty, and longer messages are cut to
                    // 60 characters.
                    val error = (e.message ?: "").take(60)
                    PlaybackLog.event("VIDEO_DECODER_INIT_RECOVERY", "channel=$channelName sourceKey=$sourceKey generation=$playGen attempt=1 result=error err=$error")
                }
            }
        }
        // Each probe callback filters on the captured generation before posting. Results from a
        // superseded generation never reach the diagnostics.
        HlsTsStartupProbe.setOnQuickIdrProbeComplete { _, gen ->
            if (gen == playGen) {
                handler.post {
                    exoDiag.onVerifiedNoRapProbe(ch.name, gen)
                    LiveStartPolicy.logPolicy(ch.name, playGen, liveStartProfileRef.value, liveStartRecoveryUsedRef.value, currentPlayer)
                    exoDiag.tryLiveStartRecovery("quick_probe_no_sync")
                }
            }
        }
        // Handled the same way as quick-probe completion; only the reason passed to
        // tryLiveStartRecovery differs.
        HlsTsStartupProbe.setOnVerifiedNoRap { _, gen ->
            if (gen == playGen) {
                handler.post {
                    exoDiag.onVerifiedNoRapProbe(ch.name, gen)
                    LiveStartPolicy.logPolicy(ch.name, playGen, liveStartProfileRef.value, liveStartRecoveryUsedRef.value, currentPlayer)
                    exoDiag.tryLiveStartRecovery("verified_param_sets_no_rap")
                }
            }
        }
        HlsTsStartupProbe.setOnNextRapFound { gen, rapAbsoluteSeconds, waitTimeMs ->
            if (gen == playGen) {
                // Forwards the RAP time and wait duration without the closing, pause or
                // first-frame checks the other posted handlers apply.
                handler.post { exoDiag.onNextRapFound(rapAbsoluteSeconds, waitTimeMs) }
            }
        }
        // When waiting for a RAP times out, the player escapes to the default position and
        // re-prepares. Unlike the other recoveries, it does not reset the volume.
        HlsTsStartupProbe.setOnWaitForNextRapTimeout { gen ->
            if (gen == playGen) {
                handler.post {
                    if (closing.value || userPaused.value || playGen != vm.playGen || FastZapTrace.hasFirstFrame() || exoDiag.hasFirstFrameFlag()) return@post
                    PlaybackLog.event("WAIT_FOR_NEXT_RAP_ESCAPE", "channel=${ch.name.take(40)} generation=$playGen action=seek_live_tip_same_exo")
                    try {
                        PlayerFactory.clearChannelTrackOverrides(currentPlayer, vm.prefs.effectivePreferredAudioLanguage())
                        currentPlayer.seekToDefaultPosition()
                        currentPlayer.prepare()
                        currentPlayer.playWhenReady = true
                    } catch (_: Exception) {
                    }
                }
            }
        }
        // Callbacks stay registered until the effect is cancelled.
        try {
            // Suspends until the calling coroutine is cancelled, which triggers the finally block.
            awaitCancellation()
        } finally {
            // Every handler installed above is set back to null, so none fires later with this
            // effect's captured player, state and generation.
            exoDiag.onLiveStartRecoveryNeeded = null
            exoDiag.onKeyframeAwareRecoveryNeeded = null
            exoDiag.onVisualBootstrapNeeded = null
            exoDiag.onRendererNoFrameRecoveryNeeded = null
            exoDiag.onDecoderInitStallRecoveryNeeded = null
            HlsTsStartupProbe.setOnQuickIdrProbeComplete(null)
            HlsTsStartupProbe.setOnVerifiedNoRap(null)
            HlsTsStartupProbe.setOnNextRapFound(null)
            HlsTsStartupProbe.setOnWaitForNextRapTimeout(null)
        }
    }
}
