package space.renlenia.player.ui

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import space.renlenia.player.MainActivity
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.ArchiveRecovery
import space.renlenia.player.data.Channel

internal fun handleExoFatal(
    recoverySucceeded: MutableState<Boolean>,
    model: RenleNiaViewModel,
    url: String,
    ch: Channel,
    player: ExoPlayer,
    scope: CoroutineScope,
    recovering: MutableState<Boolean>,
    lastRecoverAt: MutableLongState,
    recoveredLive: MutableState<Boolean>,
    onUrlExpired: MutableState<Boolean>,
    recoverPlayhead: MutableState<ArchiveRecovery.Playhead?>,
    recoverSig: MutableLongState,
    primeKickAt: MutableLongState,
    lastFingerprint: MutableState<String>,
    recoverAttempts: MutableIntState,
    primePending: MutableState<Boolean>,
    surfaceRegainGate: MutableLongState,
    recoverStrikes: MutableIntState,
    liveState: MutableState<LiveState>,
    surfaceBound: MutableState<Boolean>,
    lastReplayAt: MutableLongState,
    primeAttempts: MutableIntState,
    playbackSpeed: MutableFloatState,
    exoSurfaceGen: MutableIntState,
    reason: String,
) {
    // A fatal error arriving after recovery has already succeeded is ignored, so it cannot restart
    // playback that is working again.
    if (recoverySucceeded.value) return
    tryReplaySame(
        model, url, ch, player, scope,
        recovering, lastRecoverAt, recoverySucceeded, recoveredLive, onUrlExpired,
        recoverPlayhead, recoverSig, primeKickAt, lastFingerprint, recoverAttempts,
        primePending, surfaceRegainGate, recoverStrikes, liveState, surfaceBound,
        lastReplayAt, primeAttempts, playbackSpeed, exoSurfaceGen,
        "EncounteredError",
    )
}

@Composable
fun PlayerScreen(vm: RenleNiaViewModel) {
    val context = LocalContext.current
    val activity = context as? MainActivity
    val config = LocalConfiguration.current
    val backgrounded = vm.backgrounded
    var landscapeLocked by remember { mutableStateOf(false) }

    DisposableEffect(activity) {
        activity?.keepScreen(true)
        // If disposed while backgrounded, the keep-screen flag is left set; only a foreground
        // dispose clears it.
        onDispose { if (!backgrounded) activity?.keepScreen(false) }
    }

    DisposableEffect(activity, vm.autoPip, vm.playingIndex) {
        // Auto-enter is on only when enabled and a channel is selected; a negative playingIndex
        // turns it off.
        activity?.setPipAutoEnter(vm.autoPip && vm.playingIndex >= 0)
        onDispose { }
    }

    val fullscreen = vm.fullscreen
    val wide = config.screenWidthDp >= 840
    val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Re-runs whenever any key changes, so orientation and immersive mode follow the current
    // state.
    DisposableEffect(activity, fullscreen, backgrounded, wide, isLandscape, landscapeLocked) {
        // Orientation is left alone while fullscreen or backgrounded.
        if (!fullscreen && !backgrounded) {
            activity?.requestedOrientation = when {
                // Wide screens follow the user's rotation setting; the landscape lock allows
                // either landscape direction; everything else is pinned to portrait.
                wide -> ActivityInfo.SCREEN_ORIENTATION_USER
                landscapeLocked -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
        // A wide screen in landscape is immersive even without fullscreen; backgrounded is never
        // immersive.
        val immersive = !backgrounded &&
            (fullscreen || landscapeLocked || (wide && isLandscape))
        activity?.setPlayerImmersive(immersive)
        onDispose { }
    }
}
