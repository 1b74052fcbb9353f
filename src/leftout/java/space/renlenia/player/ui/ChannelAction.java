/*
 * Defers one of four channel actions until invoke is called with no argument. It captures a view
 * model and a channel, and kind picks which of selectChannel, favoriteChannel, showChannelSheet or
 * hideChannelSheet receives them.
 */
package space.renlenia.player.ui;

import callbacks.ValueSupplier;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class ChannelAction implements ValueSupplier {
    public final int kind;
    public final RenleNiaViewModel viewModel;
    public final Channel channel;

    public ChannelAction(RenleNiaViewModel viewModel, Channel channel, int kind) {
      this.kind = kind;
      this.viewModel = viewModel;
      this.channel = channel;
   }

   @Override
   public final Object invoke() {
      Object result;
      switch(this.kind) {
      case 0:
         result = PlayerScreenKt.selectChannel(this.viewModel, this.channel);
         break;
      case 1:
         result = PlayerScreenKt.favoriteChannel(this.viewModel, this.channel);
         break;
      case 2:
         result = ScreensKt.showChannelSheet(this.viewModel, this.channel);
         break;
      // kind is never checked, so 3 and every other value outside 0 to 2, negatives included,
      // reach hideChannelSheet.
      default:
         result = ScreensKt.hideChannelSheet(this.viewModel, this.channel);
      }

      return result;
   }
}
