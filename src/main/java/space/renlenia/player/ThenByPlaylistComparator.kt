package space.renlenia.player

import space.renlenia.player.data.Group

// Compare tra due gruppi: prima usa il comparator base, a parita' la posizione
// in playlist. I gruppi assenti dalla mappa playlist vanno in fondo.
class ThenByPlaylistComparator(
    val base: Comparator<Group>,
    val playlistRank: HashMap<String, Int>
) : Comparator<Group> {
    override fun compare(a: Group, b: Group): Int {
        val cmp = base.compare(a, b)
        // The playlist position only breaks ties left by base.
        if (cmp != 0) return cmp
        // Groups missing from the playlist map tie with each other at the end.
        val pa = playlistRank[a.name] ?: Int.MAX_VALUE
        val pb = playlistRank[b.name] ?: Int.MAX_VALUE
        return compareValues(pa, pb)
    }
}
