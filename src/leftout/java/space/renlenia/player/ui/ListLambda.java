package space.renlenia.player.ui;

import androidx.compose.foundation.lazy.A_2;
import androidx.compose.runtime.j0_2;
import androidx.compose.runtime.k0_2;
import androidx.compose.runtime.n0_2;

import functions.ValueCallback;

import java.util.List;

import space.renlenia.player.RenleNiaViewModel;

/**
 * The field named viewModel holds an n0_2 for kind 0 and a RenleNiaViewModel for kind 1. state is a
 * j0_2 or a k0_2 in the same way, and the casts in invoke rely on this.
 */
public final class ListLambda implements ValueCallback {
   public final Object list;
   public final int kind;
   public final boolean enabled;
   public final Object viewModel;
   public final n0_2 state;

   public ListLambda(boolean enabled, ValueCallback list, n0_2 viewModel, j0_2 state) {
      this.kind = 0;
      this.enabled = enabled;
      this.list = list;
      this.viewModel = viewModel;
      this.state = state;
   }

   public ListLambda(List list, RenleNiaViewModel viewModel, boolean enabled, k0_2 state) {
      this.kind = 1;
      this.list = list;
      this.viewModel = viewModel;
      this.enabled = enabled;
      this.state = state;
   }

   @Override
   public final Object invoke(Object arg) {
      switch(this.kind) {
         case 0:
            // Kind 0 requires a Float argument. A null throws NullPointerException on unboxing.
            float fraction = (Float)arg;
            return PlayerScreenKt.PlayerScreen$lambda$12(this.enabled, (ValueCallback)this.list, (n0_2)this.viewModel, (j0_2)this.state, fraction);
         default:
            return ScreensKt.Screens$lambda$13((List)this.list, (RenleNiaViewModel)this.viewModel, this.enabled, (k0_2)this.state, (A_2)arg);
      }
   }
}
