/*
 * Passes both stored values and the cast argument to onDragStart: mode 0 uses the PhoneNowPlaying
 * handler, any other mode the ChannelPane one.
 */
package space.renlenia.player.ui

import A2.l_2
import Q.c_2

class ModeSwitchFunction1(
    val first: kotlin.jvm.internal.u_2,
    val second: kotlin.jvm.internal.u_2,
    val mode: Int
) : l_2 {

    override fun invoke(value: Any?): Any? = when (mode) {
        0 -> `PlayerScreenKt$PhoneNowPlaying$8$3$1`.onDragStart(first, second, value as c_2)
        else -> `ScreensKt$ChannelPane$1$1`.onDragStart(first, second, value as c_2)
    }
}
