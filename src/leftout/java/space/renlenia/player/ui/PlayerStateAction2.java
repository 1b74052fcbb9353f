/*
 * Adapts a one-argument callback that receives an index into a call to
 * PlayerScreenKt.onPlayerIndexSelected. The ten values captured at construction are passed first,
 * and the index goes last, after label, player, isActive, scope, viewModel and stateA through
 * stateF.
 */
package space.renlenia.player.ui;

import space.renlenia.player.RenleNiaViewModel;

public final class PlayerStateAction2 implements A2.l_2 {
    public final String label;
    public final androidx.media3.exoplayer.ExoPlayer player;
    /**
     * isActive is final, so its value is fixed when the object is built and a different value
     * needs a new instance.
     */
    public final boolean isActive;
    public final kotlinx.coroutines.w_2 scope;
    public final RenleNiaViewModel viewModel;
    public final androidx.compose.runtime.n0_2 stateA;
    public final androidx.compose.runtime.n0_2 stateB;
    public final androidx.compose.runtime.n0_2 stateC;
    public final androidx.compose.runtime.n0_2 stateD;
    public final androidx.compose.runtime.n0_2 stateE;
    public final androidx.compose.runtime.n0_2 stateF;

    /**
     * The six n0_2 holders are interchangeable to the compiler. Their order here must match the
     * order in which onPlayerIndexSelected takes them.
     */
    public PlayerStateAction2(String label, androidx.media3.exoplayer.ExoPlayer player, boolean isActive,
            kotlinx.coroutines.w_2 scope, RenleNiaViewModel viewModel, androidx.compose.runtime.n0_2 stateA,
            androidx.compose.runtime.n0_2 stateB, androidx.compose.runtime.n0_2 stateC, androidx.compose.runtime.n0_2 stateD,
            androidx.compose.runtime.n0_2 stateE, androidx.compose.runtime.n0_2 stateF) {
        this.label = label;
        this.player = player;
        this.isActive = isActive;
        this.scope = scope;
        this.viewModel = viewModel;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
        this.stateE = stateE;
        this.stateF = stateF;
    }

    @Override
    public final Object invoke(Object value) {
        // The argument must be a non-null Integer. Null makes the unboxing throw
        // NullPointerException, and any other type throws ClassCastException.
        int index = (Integer) value;
        String label = this.label;
        androidx.compose.runtime.n0_2 stateE = this.stateE;
        androidx.compose.runtime.n0_2 stateF = this.stateF;
        return PlayerScreenKt.onPlayerIndexSelected(label, player, isActive, scope, viewModel, stateA, stateB, stateC, stateD, stateE, stateF, index);
    }
}
