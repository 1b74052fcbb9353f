/*
 * Binds a RenleNiaViewModel and an n0_2, and on invoke calls one of thirteen static methods with
 * that pair, chosen by kind. It works like HeaderActionThunk but uses its own table of targets.
 */
package space.renlenia.player.ui;

import functions.ValueSupplier;

import androidx.compose.runtime.n0_2;

import space.renlenia.player.RenleNiaViewModel;

public final class ScreenActionThunk implements ValueSupplier {
   public final int kind;
   public final RenleNiaViewModel viewModel;
   public final n0_2 state;

   public ScreenActionThunk(RenleNiaViewModel viewModel, n0_2 state, int kind) {
      this.kind = kind;
      this.viewModel = viewModel;
      this.state = state;
   }

   @Override
   public final Object invoke() {
      int kind = this.kind;
      switch(kind) {
         // Kinds 0 to 3 cover suffixes $0, $1, $5 and $7 of ScreensKt$AppHeader$1$6$4, and kinds 4
         // to 6 cover $0, $4 and $2 of ScreensKt$AppHeader$1$7$4. HeaderActionThunk reaches the
         // remaining suffixes of both classes.
         case 0:
            return ScreensKt$AppHeader$1$6$4.invoke$lambda$0(this.viewModel, this.state);
         case 1:
            return ScreensKt$AppHeader$1$6$4.invoke$lambda$1(this.viewModel, this.state);
         case 2:
            return ScreensKt$AppHeader$1$6$4.invoke$lambda$5(this.viewModel, this.state);
         case 3:
            return ScreensKt$AppHeader$1$6$4.invoke$lambda$7(this.viewModel, this.state);
         case 4:
            return ScreensKt$AppHeader$1$7$4.invoke$lambda$0(this.viewModel, this.state);
         case 5:
            return ScreensKt$AppHeader$1$7$4.invoke$lambda$4(this.viewModel, this.state);
         case 6:
            return ScreensKt$AppHeader$1$7$4.invoke$lambda$2(this.viewModel, this.state);
         case 7:
            // Kinds 7 to 9 reach PlayerScreen$lambda$0 to $2 in order, and kinds 10 and 11 reach
            // Screens$lambda$0 and $1.
            return PlayerScreenKt.PlayerScreen$lambda$0(this.viewModel, this.state);
         case 8:
            return PlayerScreenKt.PlayerScreen$lambda$1(this.viewModel, this.state);
         case 9:
            return PlayerScreenKt.PlayerScreen$lambda$2(this.viewModel, this.state);
         case 10:
            return ScreensKt.Screens$lambda$0(this.viewModel, this.state);
         case 11:
            return ScreensKt.Screens$lambda$1(this.viewModel, this.state);
         // Kind 12 and any value outside 0..11 call Screens$lambda$2.
         default:
            return ScreensKt.Screens$lambda$2(this.viewModel, this.state);
      }
   }
}
