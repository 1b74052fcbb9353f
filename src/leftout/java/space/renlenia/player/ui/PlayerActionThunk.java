/*
 * A deferred no-argument action whose three constructors each set kind (0, 1 or 2) and fill the
 * shared fields differently. arg and channel are untyped slots: kind 0 stores an a_2 and a
 * Channel, kind 1 a Context and a Channel, and kind 2 two more n0_2 states. invoke casts them back
 * per kind, so the constructor used decides which call runs.
 */
package space.renlenia.player.ui;

import A2.a_2;

import android.content.Context;

import androidx.compose.runtime.n0_2;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class PlayerActionThunk implements a_2 {
    public final Object arg;
    public final Object channel;
    public final n0_2 state;
    public final RenleNiaViewModel viewModel;
    public final int kind;

    /**
     * The rename form keeps the supplier in arg and later hands it, with the view model, channel
     * and state, to ScreensKt$ChannelRenameDialog$1.apply.
     */
    public PlayerActionThunk(RenleNiaViewModel renleNiaViewModel, Channel channel, a_2 valueSupplier, n0_2 mutableStateB) {
        this.kind = 0;
        this.viewModel = renleNiaViewModel;
        this.channel = channel;
        this.arg = valueSupplier;
        this.state = mutableStateB;
    }

    /**
     * The overlay form stores the Context in arg, so arg has a different type here than in the
     * other two forms.
     */
    public PlayerActionThunk(Context context, RenleNiaViewModel renleNiaViewModel, Channel channel, n0_2 mutableStateB) {
        this.kind = 1;
        this.arg = context;
        this.viewModel = renleNiaViewModel;
        this.channel = channel;
        this.state = mutableStateB;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return ScreensKt$ChannelRenameDialog$1.apply(this.viewModel, (Channel) this.channel, (a_2) this.arg, this.state);
            case 1:
                Context context = (Context) this.arg;
                RenleNiaViewModel renleNiaViewModel = this.viewModel;
                Channel channel = (Channel) this.channel;
                return PlayerScreenKt.buildPlayerOverlay(context, renleNiaViewModel, channel, this.state);
            default:
                // Passes state, channel and arg in the same order the third constructor received
                // its three n0_2 states, so buildCombo sees mutableStateB, mutableStateB2 and
                // mutableStateB3 in turn.
                return ScreensKt.buildCombo(this.viewModel, this.state, (n0_2) this.channel, (n0_2) this.arg);
        }
    }

    public PlayerActionThunk(RenleNiaViewModel renleNiaViewModel, n0_2 mutableStateB, n0_2 mutableStateB2, n0_2 mutableStateB3) {
        this.kind = 2;
        this.viewModel = renleNiaViewModel;
        this.state = mutableStateB;
        this.channel = mutableStateB2;
        this.arg = mutableStateB3;
    }
}
