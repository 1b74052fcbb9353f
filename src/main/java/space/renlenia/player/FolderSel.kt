/*
 * Turns a sidebar folder choice into a string key and back: fromKey parses the prefixes that key
 * writes and checks ids and group names against the current lists, so a stale key falls back
 * instead of pointing at a removed folder.
 */
package space.renlenia.player

import space.renlenia.player.data.Group

/** Выбранная папка каналов в сайдбаре. group используется для kind == Group и kind == FavFolder. */
data class FolderSel(val kind: FolderKind, val group: String = "") {
    /** Стабильный строковый ключ выбора. */
    val key: String
        get() = when (kind) {
            FolderKind.All -> "all"
            FolderKind.Favs -> "favs"
            // "ff:abc" restores to FavFolder only while "abc" is in favFolderIds.
            FolderKind.FavFolder -> "ff:$group"
            FolderKind.Recent -> "recent"
            FolderKind.Group -> "g:$group"
        }

    companion object {
        /** Восстанавливает выбор по ключу; невалидные/удалённые → All / «В избранном» (favs). */
        fun fromKey(raw: String, groups: List<Group>, favFolderIds: Collection<String> = emptySet()): FolderSel =
            when {
                raw == "favs" -> FolderSel(FolderKind.Favs)
                raw == "recent" -> FolderSel(FolderKind.Recent)
                raw.startsWith("ff:") -> {
                    val id = raw.removePrefix("ff:")
                    // An empty id ("ff:") or an unknown one falls back to Favs, not All.
                    if (id.isNotEmpty() && id in favFolderIds) FolderSel(FolderKind.FavFolder, id)
                    else FolderSel(FolderKind.Favs)
                }
                raw.startsWith("g:") -> {
                    val name = raw.removePrefix("g:")
                    // Group names must match exactly, so "g:News" with no group named News gives
                    // All; the key "all" also ends up in the else branch.
                    if (groups.any { it.name == name }) FolderSel(FolderKind.Group, name)
                    else FolderSel(FolderKind.All)
                }
                else -> FolderSel(FolderKind.All)
            }
    }
}
