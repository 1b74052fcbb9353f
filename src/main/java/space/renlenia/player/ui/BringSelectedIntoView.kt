package space.renlenia.player.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester

suspend fun bringSelectedIntoView(
    isSelected: Boolean,
    bringIntoViewRequester: BringIntoViewRequester,
) {
    // Only the selected item asks to be shown. Failures are dropped.
    if (isSelected) {
        runCatching {
            bringIntoViewRequester.bringIntoView(null)
        }
    }
}
