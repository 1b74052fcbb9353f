/*
 * Effect result whose dispose does nothing at all.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable2 : DisposableEffectResult {
    override fun dispose() {}
}
