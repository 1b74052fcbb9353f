package space.renlenia.player.ui

/**
 * Adapts an index to a content type for the channel grid, over items.
 */
class ChannelGridTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Items carry no content type.
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
