/*
 * Lazy-list key lookup that passes each index and its item to key and returns the result.
 */
package space.renlenia.player.ui

private class LazyItemsIndexedKey(private val key: Function2<Int, Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return this.key.invoke(index, this.items.get(index));
    }
}
