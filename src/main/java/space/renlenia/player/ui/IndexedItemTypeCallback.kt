/*
 * Content-type callback that reads items[i] but always returns null.
 */
package space.renlenia.player.ui

class IndexedItemTypeCallback(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        val item = items[i]
        return null
    }
}
