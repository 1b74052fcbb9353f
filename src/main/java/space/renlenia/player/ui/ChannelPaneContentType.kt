package space.renlenia.player.ui

import kotlin.jvm.internal.Lambda
import space.renlenia.player.data.Channel

// Content type for the channel list items; every row shares the default (null) type.
internal class ChannelPaneContentType(private val items: List<Channel>) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, even though the looked-up channel is
        // never used.
        items[index]
        return null
    }
}
