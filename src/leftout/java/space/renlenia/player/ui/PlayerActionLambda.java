/*
 * Captures a view model, an ExoPlayer and six compose state holders, and on invoke passes all
 * eight to one of two PlayerScreenKt functions chosen by kind: bindPlayer for 0 and releasePlayer
 * for anything else. Both calls receive identical arguments in identical order.
 */
package space.renlenia.player.ui;

import callbacks.ValueSupplier;

import androidx.media3.exoplayer.ExoPlayer;

import space.renlenia.player.RenleNiaViewModel;

public final class PlayerActionLambda implements ValueSupplier {
    public final int kind;
    public final RenleNiaViewModel viewModel;
    public final ExoPlayer player;
    /**
     * This class never reads the six n0_2 fields and only forwards them by position, so their
     * order must match the parameter order of bindPlayer and releasePlayer.
     */
    public final androidx.compose.runtime.n0_2 firstState;
    public final androidx.compose.runtime.n0_2 secondState;
    public final androidx.compose.runtime.n0_2 thirdState;
    public final androidx.compose.runtime.n0_2 fourthState;
    public final androidx.compose.runtime.n0_2 fifthState;
    public final androidx.compose.runtime.n0_2 sixthState;

    /**
     * kind comes last, after the eight captured values, and is stored without any check.
     */
    public PlayerActionLambda(RenleNiaViewModel viewModel, ExoPlayer player, androidx.compose.runtime.n0_2 firstState, androidx.compose.runtime.n0_2 secondState, androidx.compose.runtime.n0_2 thirdState, androidx.compose.runtime.n0_2 fourthState, androidx.compose.runtime.n0_2 fifthState, androidx.compose.runtime.n0_2 sixthState, int kind) {
      this.kind = kind;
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
      switch(this.kind) {
      case 0:
         return PlayerScreenKt.bindPlayer(this.viewModel, this.player, this.firstState, this.secondState, this.thirdState, this.fourthState, this.fifthState, this.sixthState);
      // Every kind other than 0, negatives included, reaches releasePlayer.
      default:
         return PlayerScreenKt.releasePlayer(this.viewModel, this.player, this.firstState, this.secondState, this.thirdState, this.fourthState, this.fifthState, this.sixthState);
      }
   }
}
