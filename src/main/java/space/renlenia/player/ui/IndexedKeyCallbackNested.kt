/*
 * Like IndexedKeyCallback, it returns key(i, items[i]) for each index i.
 */
package space.renlenia.player.ui

class IndexedKeyCallbackNested(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key.invoke(i, items[i])
}
