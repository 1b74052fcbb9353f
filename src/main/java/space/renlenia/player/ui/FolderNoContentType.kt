package space.renlenia.player.ui

/**
 * Gives no content type for any item, always returning null.
 */
object FolderNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
