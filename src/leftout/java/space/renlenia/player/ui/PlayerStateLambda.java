/*
 * Captures a view model, an ExoPlayer and six compose state holders, and on invoke passes them in
 * that order to PlayerScreenKt.initPlayer and returns that call's result. It holds the same eight
 * values, in the same order, that PlayerActionLambda forwards to bindPlayer or releasePlayer, but
 * it has no kind and so always calls one function.
 */
package space.renlenia.player.ui;

import callbacks.ValueSupplier;

import androidx.media3.exoplayer.ExoPlayer;

import space.renlenia.player.RenleNiaViewModel;

public final class PlayerStateLambda implements ValueSupplier {
    public final RenleNiaViewModel viewModel;
    public final ExoPlayer player;
    public final androidx.compose.runtime.n0_2 firstState;
    public final androidx.compose.runtime.n0_2 secondState;
    public final androidx.compose.runtime.n0_2 thirdState;
    public final androidx.compose.runtime.n0_2 fourthState;

    public final androidx.compose.runtime.n0_2 fifthState;
    public final androidx.compose.runtime.n0_2 sixthState;

    /**
     * No argument is checked, and the values are stored as given and read only by invoke.
     */
    public PlayerStateLambda(RenleNiaViewModel viewModel, ExoPlayer player, androidx.compose.runtime.n0_2 firstState, androidx.compose.runtime.n0_2 secondState, androidx.compose.runtime.n0_2 thirdState, androidx.compose.runtime.n0_2 fourthState, androidx.compose.runtime.n0_2 fifthState, androidx.compose.runtime.n0_2 sixthState) {
      this.viewModel = viewModel;
      this.player = player;
      this.firstState = firstState;
      this.secondState = secondState;
      this.thirdState = thirdState;
      this.fourthState = fourthState;
      this.fifthState = fifthState;
      this.sixthState = sixthState;
   }

   @Override
   public final Object invoke() {
      return PlayerScreenKt.initPlayer(this.viewModel, this.player, this.firstState, this.secondState, this.thirdState, this.fourthState, this.fifthState, this.sixthState);
   }
}
