package space.renlenia.player.ui

class FolderIndexedNoKey(
    private val items: List<Any?>,
) : (Int) -> Nothing? {
    /**
     * Reads items[index] only so an out-of-range index still throws.
     */
    override fun invoke(index: Int): Nothing? {
        items[index]
        return null
    }
}
