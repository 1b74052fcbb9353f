package space.renlenia.player.ui

class ItemsIndexedTypeLambda(private val items: List<Any>) :
    (Int) -> Any? {
    /**
     * Always returns null, but an out-of-range index throws first.
     */
    override fun invoke(index: Int): Any? {
        // Items carry no content type; the lookup only checks the index.
        items[index]
        return null
    }
}
