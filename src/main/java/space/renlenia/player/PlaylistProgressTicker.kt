/*
 * Every 220 ms, this raises playlist progress along an easing curve until the scope is cancelled.
 */
package space.renlenia.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Плавно тянем полосу к 88%, пока идёт запрос. */
internal suspend fun RenleNiaViewModel.playlistProgressTicker(scope: CoroutineScope) {
    var tick = 0
    while (scope.isActive) {
        delay(220L)
        tick++
        val target = (1f - kotlin.math.exp(-tick / 18.0).toFloat()) * 0.88f
        if (target > playlistProgress) {
            playlistProgress = target
        }
    }
}
