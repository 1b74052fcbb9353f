package space.renlenia.player.ui

import androidx.compose.ui.focus.FocusProperties

/** Makes the element it is applied to unfocusable. */
internal object FocusBlocker : (FocusProperties) -> Unit {
    /**
     * Setting canFocus to false removes the element from focus traversal.
     */
    override fun invoke(props: FocusProperties) { props.canFocus = false }
}
