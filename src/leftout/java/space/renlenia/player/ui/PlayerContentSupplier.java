/*
 * Holds everything a channel action needs, twenty-four values from an ExoPlayer and a coroutine
 * scope to many Compose holders. On invoke, it passes them unchanged to
 * PlayerScreenKt.runChannelAction when kind is 0, or to runChannelAlternateAction otherwise. Both
 * targets get the identical argument list, so switching behaviour only takes a different kind. The
 * class keeps no state beyond these final references.
 */
package space.renlenia.player.ui;

import A2.a_2;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class PlayerContentSupplier implements a_2 {
    public final int kind;
    public final String label;
    public final androidx.compose.runtime.n0_2 playState;
    public final androidx.compose.runtime.k0_2 scrollState;
    public final androidx.compose.runtime.l0_2 listState;
    public final RenleNiaViewModel viewModel;
    public final Channel channel;
    public final androidx.media3.exoplayer.ExoPlayer player;
    public final kotlinx.coroutines.w_2 scope;
    /**
     * stateA through stateL are tied to their meaning only by position. The argument order in the
     * two calls in invoke is the only link between each field and the parameter it fills in the
     * target routine.
     */
    public final androidx.compose.runtime.n0_2 stateA;
    public final androidx.compose.runtime.l0_2 stateB;
    public final androidx.compose.runtime.n0_2 stateC;
    public final androidx.compose.runtime.n0_2 stateD;
    public final androidx.compose.runtime.n0_2 stateE;
    public final androidx.compose.runtime.n0_2 stateF;
    public final androidx.compose.runtime.l0_2 stateG;
    public final androidx.compose.runtime.l0_2 stateH;
    public final androidx.compose.runtime.k0_2 scrollHolder;
    public final androidx.compose.runtime.n0_2 stateI;
    public final androidx.compose.runtime.n0_2 stateJ;
    public final androidx.compose.runtime.n0_2 stateK;
    public final androidx.compose.runtime.l0_2 stateL;
    public final androidx.compose.runtime.k0_2 scrollHolderB;
    /**
     * lazyFlag is the one j0_2 field. No other field shares its type, so a misplaced lazyFlag
     * would not compile.
     */
    public final androidx.compose.runtime.j0_2 lazyFlag;
    public final androidx.compose.runtime.k0_2 focusHolder;

    /**
     * Nine n0_2, five l0_2 and four k0_2 parameters share types. A transposition within any of
     * these groups compiles and only shows at run time, so the declared order must be kept.
     */
    public PlayerContentSupplier(String label, androidx.compose.runtime.n0_2 playState, androidx.compose.runtime.k0_2 scrollState,
            androidx.compose.runtime.l0_2 listState, RenleNiaViewModel viewModel, Channel channel, androidx.media3.exoplayer.ExoPlayer player,
            kotlinx.coroutines.w_2 scope, androidx.compose.runtime.n0_2 stateA, androidx.compose.runtime.l0_2 stateB,
            androidx.compose.runtime.n0_2 stateC, androidx.compose.runtime.n0_2 stateD, androidx.compose.runtime.n0_2 stateE,
            androidx.compose.runtime.n0_2 stateF, androidx.compose.runtime.l0_2 stateG, androidx.compose.runtime.l0_2 stateH,
            androidx.compose.runtime.k0_2 scrollHolder, androidx.compose.runtime.n0_2 stateI, androidx.compose.runtime.n0_2 stateJ,
            androidx.compose.runtime.n0_2 stateK, androidx.compose.runtime.l0_2 stateL, androidx.compose.runtime.k0_2 scrollHolderB,
            androidx.compose.runtime.j0_2 lazyFlag, androidx.compose.runtime.k0_2 focusHolder, int kind) {
        this.kind = kind;
        this.label = label;
        this.playState = playState;
        this.scrollState = scrollState;
        this.listState = listState;
        this.viewModel = viewModel;
        this.channel = channel;
        this.player = player;
        this.scope = scope;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
        this.stateE = stateE;
        this.stateF = stateF;
        this.stateG = stateG;
        this.stateH = stateH;
        this.scrollHolder = scrollHolder;
        this.stateI = stateI;
        this.stateJ = stateJ;
        this.stateK = stateK;
        this.stateL = stateL;
        this.scrollHolderB = scrollHolderB;
        this.lazyFlag = lazyFlag;
        this.focusHolder = focusHolder;
    }

    @Override
    public final Object invoke() {
        // Only channel, stateL and scrollHolderB are copied to locals. The rest are read from
        // their fields in place, which passes the same values.
        int kind = this.kind;
        Channel channel = this.channel;
        androidx.compose.runtime.l0_2 stateL = this.stateL;
        androidx.compose.runtime.k0_2 scrollHolderB = this.scrollHolderB;
        switch (kind) {
            case 0:
                return PlayerScreenKt.runChannelAction(label, playState, scrollState, listState, viewModel, channel, player, scope,
                        stateA, stateB, stateC, stateD, stateE, stateF, stateG, stateH, scrollHolder, stateI, stateJ, stateK, stateL, scrollHolderB, lazyFlag, focusHolder);
            // Every kind other than 0 ends up here.
            default:
                return PlayerScreenKt.runChannelAlternateAction(label, playState, scrollState, listState, viewModel, channel, player, scope,
                        stateA, stateB, stateC, stateD, stateE, stateF, stateG, stateH, scrollHolder, stateI, stateJ, stateK, stateL, scrollHolderB, lazyFlag, focusHolder);
        }
    }
}
