/*
 * Captures a channel, a view model and four compose state holders at construction. When invoked
 * with no argument, it passes them unchanged and in the same order to
 * PlayerScreenKt.showChannelInfo and returns that call's result. It never branches, unlike
 * ChannelActionLambda2, which picks between similar channel handlers by kind.
 */
package space.renlenia.player.ui;

import callbacks.ValueSupplier;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class ChannelPlayerAction implements ValueSupplier {
    public final Channel channel;
    public final RenleNiaViewModel viewModel;
    public final androidx.compose.runtime.k0_2 holder;
    public final androidx.compose.runtime.n0_2 state;
    /**
     * Declared l0_2, unlike the n0_2 fields around it, and showChannelInfo receives it at that
     * type.
     */
    public final androidx.compose.runtime.l0_2 slot;
    public final androidx.compose.runtime.n0_2 extraState;

    public ChannelPlayerAction(Channel channel, RenleNiaViewModel viewModel, androidx.compose.runtime.k0_2 holder, androidx.compose.runtime.n0_2 state, androidx.compose.runtime.l0_2 slot, androidx.compose.runtime.n0_2 extraState) {
      this.channel = channel;
      this.viewModel = viewModel;
      this.holder = holder;
      this.state = state;
      this.slot = slot;
      this.extraState = extraState;
   }

   @Override
   public final Object invoke() {
      return PlayerScreenKt.showChannelInfo(this.channel, this.viewModel, this.holder, this.state, this.slot, this.extraState);
   }
}
