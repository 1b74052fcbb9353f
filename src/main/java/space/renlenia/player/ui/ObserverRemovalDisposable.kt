/*
 * On dispose, removes obs from the lifecycle of life, so that owner sends it no further lifecycle
 * events.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleObserver

/** Removes the lifecycle observer on dispose. */
class ObserverRemovalDisposable(
    private val life: LifecycleOwner,
    private val obs: LifecycleObserver,
) : DisposableEffectResult {
    override fun dispose() {
        life.lifecycle.removeObserver(obs)
    }
}
