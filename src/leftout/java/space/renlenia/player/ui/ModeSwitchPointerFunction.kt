/*
 * Passes both stored values and the two cast arguments to onDrag: the PhoneNowPlaying handler when
 * mode is 0, the ChannelPane handler for any other mode.
 */
package space.renlenia.player.ui

import A2.p_2
import Q.c_2

class ModeSwitchPointerFunction(
    val first: kotlin.jvm.internal.u_2,
    val second: kotlin.jvm.internal.u_2,
    val mode: Int
) : p_2 {

    override fun invoke(value1: Any?, value2: Any?): Any? = when (mode) {
        0 -> `PlayerScreenKt$PhoneNowPlaying$8$3$1`.onDrag(first, second, value1 as androidx.compose.ui.input.pointer.w_2, value2 as c_2)
        else -> `ScreensKt$ChannelPane$1$1`.onDrag(first, second, value1 as androidx.compose.ui.input.pointer.w_2, value2 as c_2)
    }
}
