package space.renlenia.player.ui

import androidx.compose.ui.focus.FocusProperties

/** Focus properties that make the element unfocusable. */
internal object GuidePaneFocusLock : Function1<FocusProperties, Unit> {
    /**
     * Keeps this element out of D-pad focus movement.
     */
    override fun invoke(p: FocusProperties) {
        p.canFocus = false
    }
}
