/*
 * Focus-properties callback that sets canFocus to false on whatever it is applied to.
 */
package space.renlenia.player.ui

import androidx.compose.ui.focus.FocusProperties

internal object FocusDisabler : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.canFocus = false
    }
}
