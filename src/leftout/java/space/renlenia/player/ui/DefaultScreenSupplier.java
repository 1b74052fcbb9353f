/*
 * Holds only a selector and, on invoke, returns the result of one of seven screen functions that
 * take no arguments.
 */
package space.renlenia.player.ui;

import A2.a_2;

public final class DefaultScreenSupplier implements a_2 {
    public final int kind;

    public DefaultScreenSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Kind 0 reads from ScreensKt$InfoOverlay$1, and 1 to 5 each map to a PlayerScreenKt
        // function; any other value ends at PlayerScreenKt.z.
        switch (kind) {
            case 0: return ScreensKt$InfoOverlay$1.b();
            case 1: return PlayerScreenKt.F();
            case 2: return PlayerScreenKt.m0();
            case 3: return PlayerScreenKt.A0();
            case 4: return PlayerScreenKt.I0();
            case 5: return PlayerScreenKt.g();
            default: return PlayerScreenKt.z();
        }
    }
}
