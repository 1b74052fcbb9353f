/*
 * invoke casts its two arguments to a composer and an int. It then calls
 * ScreensKt.recomposeChannelList for kind 0, or recomposeProgrammeList for any other kind, each
 * time with the stored view model, modifier and index.
 */
package space.renlenia.player.ui;

import space.renlenia.player.RenleNiaViewModel;

public final class ScreenOverlayRenderer implements A2.p_2 {
    public final int kind;
    public final RenleNiaViewModel viewModel;
    /**
     * The modifier is held and passed on as received; this class neither combines nor copies it.
     */
    public final androidx.compose.ui.i_2 modifier;
    public final int index;

    public ScreenOverlayRenderer(RenleNiaViewModel viewModel, androidx.compose.ui.i_2 modifier, int index, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
        this.modifier = modifier;
        this.index = index;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        int kind = this.kind;
        androidx.compose.runtime.k_2 composer = (androidx.compose.runtime.k_2) first;
        int changed = (Integer) second;
        switch (kind) {
            case 0: {
                androidx.compose.ui.i_2 modifier = this.modifier;
                int index = this.index;
                return ScreensKt.recomposeChannelList(viewModel, modifier, index, composer, changed);
            }
            default: {
                androidx.compose.ui.i_2 modifier = this.modifier;
                int index = this.index;
                return ScreensKt.recomposeProgrammeList(viewModel, modifier, index, composer, changed);
            }
        }
    }
}
