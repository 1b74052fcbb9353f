/*
 * Returns null as the content type for every index, after reading the item at that index.
 */
package space.renlenia.player.ui

private class LazyItemsIndexedContentType(private val items: List<Any?>) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        this.items.get(index);
        return null;
    }
}
