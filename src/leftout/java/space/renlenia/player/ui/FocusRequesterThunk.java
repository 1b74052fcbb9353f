/*
 * Holds a view model and two FocusRequester values. On invoke it passes them to Screens$lambda$45
 * for kind 0, or to Screens$lambda$46 for any other kind.
 */
package space.renlenia.player.ui;

import functions.ValueSupplier;

import androidx.compose.ui.focus.FocusRequester;

import space.renlenia.player.RenleNiaViewModel;

public final class FocusRequesterThunk implements ValueSupplier {
   public final int kind;
   public final RenleNiaViewModel viewModel;
   public final FocusRequester requesterA;
   public final FocusRequester requesterB;

   public FocusRequesterThunk(RenleNiaViewModel viewModel, FocusRequester requesterA, FocusRequester requesterB, int kind) {
      this.kind = kind;
      this.viewModel = viewModel;
      this.requesterA = requesterA;
      this.requesterB = requesterB;
   }

   @Override
   public final Object invoke() {
      int kind = this.kind;
      switch(kind) {
         case 0:
            // Both branches pass requesterA and then requesterB; only the target differs. Swapping
            // the constructor's requester arguments swaps them in the call as well.
            FocusRequester first = this.requesterB;
            return ScreensKt.Screens$lambda$45(this.viewModel, this.requesterA, first);
         default:
            FocusRequester second = this.requesterB;
            return ScreensKt.Screens$lambda$46(this.viewModel, this.requesterA, second);
      }
   }
}
