package space.renlenia.player

// Compare strumieni per engine-fallback order. Indice 0 = piu' preferito.
class StreamOrderComparator(private val order: List<String>) : Comparator<String> {
    override fun compare(first: String, second: String): Int {
        // Engines missing from order get 99, so they sort after every listed one and tie with each
        // other.
        val i1 = order.indexOf(first).let { if (it < 0) 99 else it }
        val i2 = order.indexOf(second).let { if (it < 0) 99 else it }
        return compareValues(i1, i2)
    }
}
