package space.renlenia.player.ui

import kotlin.jvm.internal.Lambda

class MenuContentType(private val items: List<Pair<*, *>>) : Lambda<Any?>(1), (Int) -> Any? {

    /**
     * An index outside items throws instead of returning null.
     */
    override fun invoke(index: Int): Any? {
        // The item is only read; every row shares the same (null) content type.
        items[index]
        return null
    }
}
