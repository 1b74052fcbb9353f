/*
 * On dispose, sets PlayerListKeyBridge.onPageKey to null, dropping whichever page-key handler is
 * set at that moment.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.DisposableEffectResult
import space.renlenia.player.PlayerListKeyBridge

/** Clears [PlayerListKeyBridge] page interception. */
class PageKeyClearDisposable : DisposableEffectResult {
    override fun dispose() {
        PlayerListKeyBridge.onPageKey = null
    }
}
