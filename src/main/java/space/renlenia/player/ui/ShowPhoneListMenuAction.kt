/*
 * Click action that writes the captured channel into phoneListMenuFor, replacing any channel
 * stored there before.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableState
import space.renlenia.player.data.Channel

private class ShowPhoneListMenuAction(
    private val item: Channel,
    private val phoneListMenuFor: MutableState<Channel?>,
) : () -> Unit {
    override fun invoke() {
        phoneListMenuFor.value = item
    }
}
