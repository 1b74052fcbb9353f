/*
 * Holds a view model, a boolean and an int index. On invoke it casts its two arguments to k_2 and
 * Integer and passes everything to Screens$lambda$20 for kind 0, or to Screens$lambda$21
 * otherwise.
 */
package space.renlenia.player.ui;

import functions.ValueCallback2;

import androidx.compose.runtime.k_2;

import space.renlenia.player.RenleNiaViewModel;

public final class ScreenContentComposable implements ValueCallback2 {
   public final boolean enabled;
   public final int kind;
   public final int index;
   public final RenleNiaViewModel viewModel;

   public ScreenContentComposable(RenleNiaViewModel viewModel, boolean enabled, int index, int kind) {
      this.kind = kind;
      this.viewModel = viewModel;
      this.enabled = enabled;
      this.index = index;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      int kind = this.kind;
      k_2 composer = (k_2)composerArg;
      // The unboxing happens before the switch, so a null second argument throws
      // NullPointerException whatever the kind.
      int changed = (Integer)changedArg;
      switch(kind) {
         case 0:
            int index = this.index;
            return ScreensKt.Screens$lambda$20(this.viewModel, this.enabled, index, composer, changed);
         default:
            // index is declared in case 0 and only reassigned here, because switch cases share one
            // scope.
            index = this.index;
            return ScreensKt.Screens$lambda$21(this.viewModel, this.enabled, index, composer, changed);
      }
   }
}
