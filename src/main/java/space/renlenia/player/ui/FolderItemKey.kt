package space.renlenia.player.ui

class FolderItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Keys each index by the item stored there, not by position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
