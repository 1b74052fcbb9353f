/*
 * On each invoke, returns the result of one of three PlayerScreenKt UI-state factories for kind 0
 * to 2, or ThemeKt.defaultPalette for any other kind.
 */
package space.renlenia.player.ui;

import A2.a_2;

public final class ScreenSupplier implements a_2 {
    public final int kind;

    public ScreenSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return PlayerScreenKt.newPlayerUiState();
            case 1:
                return PlayerScreenKt.newGuideUiState();
            case 2:
                return PlayerScreenKt.newOverlayUiState();
            default:
                return ThemeKt.defaultPalette();
        }
    }
}
