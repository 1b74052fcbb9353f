/*
 * Index-only key lambda: fetches items[p1] and calls key with both.
 */
package space.renlenia.player.ui

class ChannelGridKeyLambdaRowSupport(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(p1, items[p1])
    }
}
