/*
 * Caches one PlayerView built on the application context and hands the same instance to every
 * caller. obtain detaches the cached view from its current parent so the caller can add it to a
 * new layout.
 */
package space.renlenia.player.data

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView

/**
 * Single [PlayerView] instance reused across live/VOD navigation.
 */
@UnstableApi
object SharedPlayerViewHolder {
    @Volatile
    private var view: PlayerView? = null

    fun obtain(context: Context): PlayerView {
        val existing = view
        // A view can have only one parent, and adding it while it is still attached elsewhere
        // throws, so it is detached first.
        if (existing != null) {
            (existing.parent as? ViewGroup)?.removeView(existing)
            return existing
        }
        return PlayerView(context.applicationContext).apply {
            useController = false
            setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            // Keeps the last frame on screen when the player is reset or swapped.
            setKeepContentOnPlayerReset(true)
            isFocusable = false
            isFocusableInTouchMode = false
            // Child views never take focus.
            descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
            // Subtitles use the system caption style and size, keep embedded styles but not
            // embedded font sizes, and sit 8% of the view height above the bottom.
            subtitleView?.apply {
                setUserDefaultStyle()
                setUserDefaultTextSize()
                setApplyEmbeddedStyles(true)
                setApplyEmbeddedFontSizes(false)
                setBottomPaddingFraction(0.08f)
                visibility = View.VISIBLE
            }
            // The view is cached only here, the first time obtain creates one.
            view = this
        }
    }

    fun peek(): PlayerView? = view
}
