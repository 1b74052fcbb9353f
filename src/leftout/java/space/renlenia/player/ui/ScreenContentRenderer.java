/*
 * Recomposes through ScreensKt, passing the stored view model, fullscreen flag and index along
 * with the composer and int that arrive as invoke's two arguments. kind 0 calls recomposeSidebar,
 * 1 calls recomposeTopBar, and any other value calls recomposeStatusBar.
 */
package space.renlenia.player.ui;

import space.renlenia.player.RenleNiaViewModel;

public final class ScreenContentRenderer implements A2.p_2 {
    public final int kind;
    public final RenleNiaViewModel viewModel;
    public final boolean isFullscreen;
    public final int index;

    public ScreenContentRenderer(RenleNiaViewModel viewModel, boolean isFullscreen, int index, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
        this.isFullscreen = isFullscreen;
        this.index = index;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        int kind = this.kind;
        androidx.compose.runtime.k_2 composer = (androidx.compose.runtime.k_2) first;
        // The second argument must be a non-null Integer. It is unboxed before the switch, so a
        // bad value fails whatever kind is.
        int changed = (Integer) second;
        switch (kind) {
            case 0: {
                boolean isFullscreen = this.isFullscreen;
                int index = this.index;
                return ScreensKt.recomposeSidebar(viewModel, isFullscreen, index, composer, changed);
            }
            case 1: {
                boolean isFullscreen = this.isFullscreen;
                int index = this.index;
                return ScreensKt.recomposeTopBar(viewModel, isFullscreen, index, composer, changed);
            }
            // Kind 2 reaches recomposeStatusBar, and so does every value outside 0 and 1, such as
            // 5 or -1.
            default: {
                boolean isFullscreen = this.isFullscreen;
                int index = this.index;
                return ScreensKt.recomposeStatusBar(viewModel, isFullscreen, index, composer, changed);
            }
        }
    }
}
