/*
 * Shared function object that ignores its argument and always returns null.
 */
package space.renlenia.player.ui

object GroupItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
