/*
 * Index-only key lambda that looks up items[p1] and passes index and item to key.
 */
package space.renlenia.player.ui

class ChannelGridKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(p1, items[p1])
    }
}
