/*
 * Holds a decoded playlist reply from kotlinx.serialization, with channel groups, guide addresses,
 * subscription details and stream edge choices in one object.
 */
package space.renlenia.player.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a reply missing any key still decodes; ok then stays false and
 * streamEdge falls back to "ru".
 */
@Serializable
data class PlaylistResponse(
  val ok: Boolean = false,
  val needToken: Boolean = false,
  val error: String? = null,
  val groups: List<Group> = emptyList(),
  val channels: List<Channel> = emptyList(),
  val epgUrl: String = "",
  val epgLiteUrl: String = "",
  val count: Int = 0,
  val paidUntil: Long = 0,
  val paidUntilText: String = "",
  val subscription: String = "",
  val appCode: String = "",
  val epgUpdated: Long = 0,
  val streamEdge: String = "ru",
  val streamEdgeAuto: Boolean = false,
  val streamEdges: List<StreamEdgeInfo> = emptyList(),
)
