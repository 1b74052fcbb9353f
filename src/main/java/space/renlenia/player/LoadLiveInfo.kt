/*
 * Wraps UpdateApi.check in a suspend function that is private, so it can be called only from a
 * coroutine within this file.
 */
package space.renlenia.player

import space.renlenia.player.data.UpdateApi

private suspend fun loadLiveInfo() = UpdateApi.check()
