/*
 * Scrolls a selected element into view through its requester, discarding any exception the request
 * throws.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester

@OptIn(ExperimentalFoundationApi::class)
suspend fun bringSelectedIntoView(
    isSelected: Boolean,
    bringIntoViewRequester: BringIntoViewRequester,
) {
    if (isSelected) {
        runCatching {
            // Null means the element's whole bounds.
            bringIntoViewRequester.bringIntoView(null)
        }
    }
}
