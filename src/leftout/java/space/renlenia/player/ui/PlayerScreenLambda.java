/*
 * A single-argument callback for the player screen with two forms chosen by constructor. Kind 0
 * keeps a Channel in owner and a RenleNiaViewModel in viewModel, and on a String input calls
 * PlayerScreenKt$PlayerScreen$10$1.apply. Kind 1 keeps a lifecycle owner and a MainActivity in
 * those same slots, and on an N_2 input calls PlayerScreenKt.buildPlayerScreen.
 */
package space.renlenia.player.ui;

import androidx.compose.runtime.N_2;
import androidx.compose.runtime.l0_2;
import androidx.compose.runtime.n0_2;
import androidx.media3.exoplayer.ExoPlayer;

import space.renlenia.player.MainActivity;
import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class PlayerScreenLambda implements A2.l_2 {
    public final ExoPlayer player;
    public final Object owner;
    public final Object viewModel;
    public final n0_2 channelState;
    public final n0_2 stateB;
    public final n0_2 stateC;
    public final int kind;

    public PlayerScreenLambda(ExoPlayer exoPlayer, Channel channel, RenleNiaViewModel renleNiaViewModel, n0_2 mutableStateB, n0_2 mutableStateB2, n0_2 mutableStateB3) {
        this.kind = 0;
        this.player = exoPlayer;
        this.owner = channel;
        this.viewModel = renleNiaViewModel;
        this.channelState = mutableStateB;
        this.stateB = mutableStateB2;
        this.stateC = mutableStateB3;
    }

    /**
     * Here the player comes third and stateC receives an l0_2. The n0_2 field accepts it, and
     * invoke casts it back to l0_2, so each kind needs its own constructor to keep the casts
     * valid.
     */
    public PlayerScreenLambda(androidx.lifecycle.p_2 lifecycleOwner, n0_2 mutableStateB, ExoPlayer exoPlayer, MainActivity mainActivity, n0_2 mutableStateB2, l0_2 mutableStateC) {
        this.kind = 1;
        this.owner = lifecycleOwner;
        this.channelState = mutableStateB;
        this.player = exoPlayer;
        this.viewModel = mainActivity;
        this.stateB = mutableStateB2;
        this.stateC = mutableStateC;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                // The String input is passed last, after the player, channel, view model and the
                // three states.
                return PlayerScreenKt$PlayerScreen$10$1.apply(this.player, (Channel) this.owner, (RenleNiaViewModel) this.viewModel, this.channelState, this.stateB, this.stateC, str);
            default:
                return PlayerScreenKt.buildPlayerScreen((androidx.lifecycle.p_2) this.owner, this.channelState, this.player, (MainActivity) this.viewModel, this.stateB, (l0_2) this.stateC, (N_2) obj);
        }
    }
}
