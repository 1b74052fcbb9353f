/*
 * Holds a Context and three loosely typed values, and when invoked with no argument it forwards
 * them to one of three static methods chosen by kind. Kinds 0 and 1 treat the values as a
 * RenleNiaViewModel, a Channel and an n0_2. Any other kind treats them as two IntentLauncher
 * values and an Intent. The constructor arguments must match the kind, or a non-null value of the
 * wrong type makes invoke throw ClassCastException.
 */
package space.renlenia.player.ui;

import functions.ValueSupplier;

import android.content.Context;
import android.content.Intent;

import androidx.compose.runtime.n0_2;

import launcher.IntentLauncher;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class ChannelIntentThunk implements ValueSupplier {
   public final Object viewModel;
   public final Object channel;
   public final int kind;
   public final Context context;
   public final Object state;

   public ChannelIntentThunk(Context context, Object viewModel, Object channel, Object state, int kind) {
      this.kind = kind;
      this.context = context;
      this.viewModel = viewModel;
      this.channel = channel;
      this.state = state;
   }

   /**
    * Fixes kind at 1, so invoke reaches ScreensKt.Screens$lambda$18 with these typed values.
    */
   public ChannelIntentThunk(Context context, RenleNiaViewModel viewModel, Channel channel, n0_2 state) {
      this.kind = 1;
      this.channel = channel;
      this.context = context;
      this.viewModel = viewModel;
      this.state = state;
   }

   @Override
   public final Object invoke() {
      int kind = this.kind;
      switch(kind) {
         case 0:
            Channel playerChannel = (Channel)this.channel;
            return PlayerScreenKt.PlayerScreen$lambda$18(this.context, (RenleNiaViewModel)this.viewModel, playerChannel, (n0_2)this.state);
         case 1:
            Channel screenChannel = (Channel)this.channel;
            return ScreensKt.Screens$lambda$18(this.context, (RenleNiaViewModel)this.viewModel, screenChannel, (n0_2)this.state);
         // Every kind other than 0 and 1, including negatives, lands here, with viewModel and
         // channel cast to IntentLauncher and state to Intent.
         default:
            return ScreensKt.Screens$lambda$19(this.context, (IntentLauncher)this.viewModel, (IntentLauncher)this.channel, (Intent)this.state);
      }
   }
}
