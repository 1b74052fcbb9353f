/*
 * Runs the supplied detach function when the effect is disposed.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.DisposableEffectResult

/** `onDispose { detach() }` in player setup. */
class DetachDisposable(
    private val detach: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        detach()
    }
}
