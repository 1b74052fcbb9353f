/*
 * Sets the cached message to the translated sent or failed text.
 */
package space.renlenia.player

suspend fun RenleNiaViewModel.sendPlayerLog(ok: Boolean) {
    cacheMsg = tr(if (ok) "player_log_sent" else "player_log_fail")
}
