/*
 * Computes a track row's key by calling key with the index and item.
 */
package space.renlenia.player.ui

import kotlin.jvm.internal.Lambda

class TrackKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(index, items[index])
}
