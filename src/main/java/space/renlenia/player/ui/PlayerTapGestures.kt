package space.renlenia.player.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

/** Tap gestures: double tap toggles play/pause, long press opens the menu, a tap cycles the on-screen display. */
internal suspend fun PointerInputScope.playerTapGestures(
    player: ExoPlayer,
    userPaused: MutableState<Boolean>,
    osd: MutableState<Osd>,
    hudGen: MutableIntState,
) = detectTapGestures(
    onDoubleTap = { togglePlay(player, userPaused) },
    onLongPress = { osd.value = Osd.Menu },
    onTap = {
        hudGen.intValue = hudGen.intValue + 1
        // Off -> Info -> List -> Off
        osd.value = if (osd.value == Osd.Off) Osd.Info else if (osd.value == Osd.Info) Osd.List else Osd.Off
    },
)
