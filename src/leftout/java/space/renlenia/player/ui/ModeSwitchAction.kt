/*
 * Holds three untyped values and, when invoked, passes them to one of six handlers picked by mode,
 * casting each value to the type that handler takes. Nothing is checked at construction, so values
 * that don't match the mode fail with ClassCastException only when invoke runs.
 */
package space.renlenia.player.ui

import A2.a_2
import A2.l_2
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.ExoPlayer
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

class ModeSwitchAction(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val mode: Int
) : a_2 {

    /**
     * Any mode outside 0 to 4, negative ones included, falls to focusCurrentItem; the chosen
     * handler's result is returned unchanged.
     */
    override fun invoke(): Any? = when (mode) {
        0 -> `PlayerScreenKt$PhoneNowPlaying$8$3$1`.onDragEnd(
            first as kotlin.jvm.internal.u_2,
            second as kotlin.jvm.internal.u_2,
            third as l_2
        )
        1 -> `ScreensKt$ChannelActionSheet$4`.onOptionClick(
            first as a_2,
            second as a_2,
            third as androidx.compose.runtime.n0_2
        )
        2 -> `ScreensKt$ChannelPane$1$1`.onDragEnd(
            first as kotlin.jvm.internal.u_2,
            second as kotlin.jvm.internal.u_2,
            third as RenleNiaViewModel
        )
        3 -> onChannelSelected(
            first as Channel,
            second as androidx.compose.runtime.n0_2,
            third as androidx.compose.runtime.n0_2
        )
        4 -> onPlayerAction(
            first as ExoPlayer,
            second as RenleNiaViewModel,
            third as androidx.compose.runtime.n0_2
        )
        else -> focusCurrentItem(
            first as List<*>,
            second as androidx.compose.runtime.k0_2,
            third as FocusRequester
        )
    }
}
