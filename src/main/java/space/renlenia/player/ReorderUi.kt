/*
 * Closed set of reorder dialog states: Hidden shows nothing, and each other variant carries what
 * it targets.
 */
package space.renlenia.player

internal sealed class ReorderUi {
  data object Hidden : ReorderUi()
  data class Groups(val moving: String) : ReorderUi()
  /**
   * Identifies one channel by its folder key together with its url.
   */
  data class Channels(val folderKey: String, val url: String) : ReorderUi()
  /** إدارة ترتيب المجلدات المفضلة */
  data class FavFolders(val id: String) : ReorderUi()
}
