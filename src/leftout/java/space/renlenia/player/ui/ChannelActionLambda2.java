/*
 * Bundles either a channel, a view model and compose state holders, or two lists, so that a later
 * invoke can hand them to one of four PlayerScreenKt functions. The first constructor takes kind
 * from the caller and fills the slots for the three channel handlers, while the second fixes kind
 * at 3 for programmeList. The field slot is declared n0_2 but receives an l0_2 from the first
 * constructor and a k0_2 from the second, and invoke casts it back according to kind, as it also
 * does for extraState in kind 3.
 */
package space.renlenia.player.ui;

import callbacks.ValueSupplier;

import java.util.List;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

// Kinds 0-2 act on a channel with the view model; kind 3 works on two lists.
public final class ChannelActionLambda2 implements ValueSupplier {
    /**
     * kind decides what first and second hold: a Channel and a RenleNiaViewModel for kinds 0-2, two
     * Lists for kind 3. invoke casts on that assumption, so a mismatched pair fails with
     * ClassCastException only when invoked.
     */
    public final int kind;
    public final androidx.compose.runtime.n0_2 state;
    public final Object first;
    public final Object second;
    public final androidx.compose.runtime.k0_2 holder;
    public final androidx.compose.runtime.n0_2 extraState;
    public final androidx.compose.runtime.n0_2 slot;

    /**
     * kind must be 0, 1 or 2 here, because any other value takes the default branch, whose List
     * casts these Channel and view model arguments cannot satisfy.
     */
    public ChannelActionLambda2(Channel channel, RenleNiaViewModel viewModel, androidx.compose.runtime.k0_2 holder, androidx.compose.runtime.n0_2 state, androidx.compose.runtime.l0_2 slot, androidx.compose.runtime.n0_2 extraState, int kind) {
      this.kind = kind;
      this.first = channel;
      this.second = viewModel;
      this.holder = holder;
      this.state = state;
      this.slot = slot;
      this.extraState = extraState;
   }

   /**
    * Fills the same fields as the first constructor, but here holder, extraState and slot are all
    * k0_2, and the default branch of invoke recovers them with that cast.
    */
   public ChannelActionLambda2(androidx.compose.runtime.n0_2 state, List first, List second, androidx.compose.runtime.k0_2 holder, androidx.compose.runtime.k0_2 extraState, androidx.compose.runtime.k0_2 slot) {
      this.kind = 3;
      this.state = state;
      this.first = first;
      this.second = second;
      this.holder = holder;
      this.extraState = extraState;
      this.slot = slot;
   }

   @Override
   public final Object invoke() {
      switch(this.kind) {
      case 0:
         // Kinds 0 to 2 pass the same six arguments in the same order and differ only in the
         // function called.
         return PlayerScreenKt.channelPanel((Channel)this.first, (RenleNiaViewModel)this.second, this.holder, this.state, (androidx.compose.runtime.l0_2)this.slot, this.extraState);
      case 1:
         return PlayerScreenKt.channelRow((Channel)this.first, (RenleNiaViewModel)this.second, this.holder, this.state, (androidx.compose.runtime.l0_2)this.slot, this.extraState);
      case 2:
         return PlayerScreenKt.channelDetail((Channel)this.first, (RenleNiaViewModel)this.second, this.holder, this.state, (androidx.compose.runtime.l0_2)this.slot, this.extraState);
      default:
         return PlayerScreenKt.programmeList(this.state, (List)this.first, (List)this.second, this.holder, (androidx.compose.runtime.k0_2)this.extraState, (androidx.compose.runtime.k0_2)this.slot);
      }
   }
}
