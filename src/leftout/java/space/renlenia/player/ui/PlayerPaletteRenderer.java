/*
 * Carries a programme list, a view model, a TapPalette and four state holders into
 * PlayerScreenKt.buildProgrammeListContent. It makes that call once per invoke, adding the lazy
 * list scope it receives as the last argument. There is a single path and no kind selector.
 */
package space.renlenia.player.ui;

import java.util.List;

import space.renlenia.player.RenleNiaViewModel;

public final class PlayerPaletteRenderer implements A2.l_2 {
    public final List programmes;
    public final RenleNiaViewModel viewModel;
    public final TapPalette palette;
    public final androidx.compose.runtime.k0_2 stateA;
    public final androidx.compose.runtime.k0_2 stateB;
    public final androidx.compose.runtime.n0_2 stateC;
    public final androidx.compose.runtime.n0_2 stateD;

    /**
     * stateA and stateB are both k0_2, and stateC and stateD are both n0_2. Either pair can be
     * swapped without a compile error, so the order must match what the builder reads.
     */
    public PlayerPaletteRenderer(List programmes, RenleNiaViewModel viewModel, TapPalette palette,
            androidx.compose.runtime.k0_2 stateA, androidx.compose.runtime.k0_2 stateB,
            androidx.compose.runtime.n0_2 stateC, androidx.compose.runtime.n0_2 stateD) {
        this.programmes = programmes;
        this.viewModel = viewModel;
        this.palette = palette;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
    }

    @Override
    public final Object invoke(Object scope) {
        // An argument that is not the lazy scope type throws ClassCastException here.
        androidx.compose.foundation.lazy.A_2 lazyScope = (androidx.compose.foundation.lazy.A_2) scope;
        androidx.compose.runtime.k0_2 stateB = this.stateB;
        androidx.compose.runtime.n0_2 stateC = this.stateC;
        return PlayerScreenKt.buildProgrammeListContent(programmes, viewModel, palette, stateA, stateB, stateC, stateD, lazyScope);
    }
}
