package space.renlenia.player

import space.renlenia.player.data.Group

// Comparator: ordina i gruppi per rank; i gruppi senza rank vanno in fondo.
class RankComparator(val rank: HashMap<String, Int>) : Comparator<Group> {
    override fun compare(a: Group, b: Group): Int {
        // Unranked groups all get MAX_VALUE, so they tie at the end.
        val ra = rank[a.name] ?: Int.MAX_VALUE
        val rb = rank[b.name] ?: Int.MAX_VALUE
        return compareValues(ra, rb)
    }
}
