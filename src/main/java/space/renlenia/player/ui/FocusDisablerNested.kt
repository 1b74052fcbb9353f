/*
 * Like FocusDisabler, a focus-properties callback that turns canFocus off.
 */
package space.renlenia.player.ui

import androidx.compose.ui.focus.FocusProperties

internal object FocusDisablerNested : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.canFocus = false
    }
}
