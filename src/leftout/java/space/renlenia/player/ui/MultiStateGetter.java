/*
 * Turns one Compose state holder into a no-argument callback. Its result comes from one of ten
 * reader functions in PlayerScreenKt or ScreensKt, chosen by kind.
 */
package space.renlenia.player.ui;

import A2.a_2;

// One class for several state callbacks; kind picks the target.
public final class MultiStateGetter implements a_2 {
    public final int kind;
    public final androidx.compose.runtime.n0_2 state;

    public MultiStateGetter(androidx.compose.runtime.n0_2 state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override public final Object invoke() {
        // Kinds 0 to 5 read through PlayerScreenKt and 6 to 8 through ScreensKt. Any other kind,
        // such as 9, 12 or -1, falls to selectedGroupValue, so an out-of-range kind returns a
        // value instead of failing.
        switch (kind) {
            case 0:
                return PlayerScreenKt.overlayVisibleValue(state);
            case 1:
                return PlayerScreenKt.channelListVisibleValue(state);
            case 2:
                return PlayerScreenKt.guideVisibleValue(state);
            case 3:
                return PlayerScreenKt.menuVisibleValue(state);
            case 4:
                return PlayerScreenKt.infoVisibleValue(state);
            case 5:
                return PlayerScreenKt.errorVisibleValue(state);
            case 6:
                return ScreensKt.searchVisibleValue(state);
            case 7:
                return ScreensKt.dialogVisibleValue(state);
            case 8:
                return ScreensKt.focusedIndexValue(state);
            default:
                return ScreensKt.selectedGroupValue(state);
        }
    }
}
