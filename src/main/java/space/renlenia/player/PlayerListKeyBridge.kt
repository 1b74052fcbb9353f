package space.renlenia.player

import android.view.KeyEvent

/**
 * Мост клавиш листания пульта (Page/Channel ±) от MainActivity к открытому списку каналов плеера:
 * пока список открыт, [onPageKey] перехватывает их; true — клавиша обработана.
 */
object PlayerListKeyBridge {
    @Volatile
    var onPageKey: ((Int) -> Boolean)? = null

    fun isPageKey(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_PAGE_DOWN ||
            keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN
}
