/*
 * Maps a list index to a key built from index and item.
 */
package space.renlenia.player.ui

class FolderIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
