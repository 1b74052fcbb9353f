/*
 * Captures nine values at construction, and each invoke passes them to
 * PlayerScreenKt.PlayerScreen$lambda$4 together with its one argument cast to A_2.
 */
package space.renlenia.player.ui;

import androidx.compose.foundation.lazy.A_2;
import androidx.compose.runtime.k0_2;
import androidx.compose.runtime.n0_2;

import functions.ValueCallback;

import java.util.List;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class ChannelListContent2 implements ValueCallback {
   public final List channels;
   public final n0_2 favorites;
   public final n0_2 query;
   public final n0_2 selectedGroup;
   public final n0_2 scrollState;
   public final RenleNiaViewModel viewModel;
   public final Channel channel;
   public final k0_2 listState;
   public final boolean focused;

   public ChannelListContent2(List channels, RenleNiaViewModel viewModel, Channel channel, boolean focused, k0_2 listState, n0_2 selectedGroup, n0_2 favorites, n0_2 query, n0_2 scrollState) {
      this.channels = channels;
      this.viewModel = viewModel;
      this.channel = channel;
      this.focused = focused;
      this.listState = listState;
      this.selectedGroup = selectedGroup;
      this.favorites = favorites;
      this.query = query;
      this.scrollState = scrollState;
   }

   /**
    * Fields are declared in a different order from the constructor and the call, which both run
    * channels, viewModel, channel, focused, listState, selectedGroup, favorites, query,
    * scrollState. Keep that order when adding a value.
    */
   @Override
   public final Object invoke(Object arg) {
      // A non-null argument that is not an A_2 throws ClassCastException before the target runs.
      // The fields are final, so every call passes the same captured values.
      return PlayerScreenKt.PlayerScreen$lambda$4(this.channels, this.viewModel, this.channel, this.focused, this.listState, this.selectedGroup, this.favorites, this.query, this.scrollState, (A_2)arg);
   }
}
