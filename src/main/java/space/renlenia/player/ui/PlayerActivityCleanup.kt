/*
 * On dispose, turns off PiP auto-enter, keep-screen and immersive mode on activity. On non-TV
 * devices it also resets the requested orientation. Every call goes through ?., so a null activity
 * makes all steps no-ops.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.DisposableEffectResult
import space.renlenia.player.MainActivity

/** Restores the activity state changed by the player screen. */
class PlayerActivityCleanup(
    private val activity: MainActivity?,
    private val tv: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.setPipAutoEnter(false)
        activity?.keepScreen(false)
        activity?.setPlayerImmersive(false)
        if (!tv) {
            // SCREEN_ORIENTATION_USER
            activity?.requestedOrientation = 2
        }
    }
}
