/*
 * Moves one entry within an ordered string list and checks that a reordering kept the same
 * entries.
 */
package space.renlenia.player.data

object FavoritesReorder {

    /**
     * Swaps with the entry delta places away, so nudging a by +2 in [a,b,c] gives [c,b,a];
     * out-of-range targets change nothing.
     */
    fun nudge(draft: MutableList<String>, moving: String, delta: Int): Boolean {
        if (delta == 0 || moving.isBlank() || draft.isEmpty()) return false
        val from = draft.indexOf(moving)
        if (from < 0) return false
        val to = from + delta
        if (to < 0 || to >= draft.size) return false
        val t = draft[from]
        draft[from] = draft[to]
        draft[to] = t
        return true
    }

    fun sameIdsNoDup(
        before: List<String>,
        after: List<String>,
    ): Boolean {
        if (before.size != after.size) return false
        // Rejects duplicates in after, which size and set equality alone would miss.
        if (after.toSet().size != after.size) return false
        return before.toSet() == after.toSet()
    }
}
