/*
 * Binds a RenleNiaViewModel and an n0_2, and on invoke calls one of seventeen static methods with
 * that same pair, chosen by kind. Kinds 0 to 5 target nested ScreensKt$AppHeader classes, 6 to 11
 * target PlayerScreenKt and 12 upward target ScreensKt. ScreenActionThunk maps the same pair
 * through a different table, so a kind number only has meaning with the class it was given to.
 */
package space.renlenia.player.ui;

import functions.ValueSupplier;

import androidx.compose.runtime.n0_2;

import space.renlenia.player.RenleNiaViewModel;

public final class HeaderActionThunk implements ValueSupplier {
   public final int kind;
   public final RenleNiaViewModel viewModel;
   public final n0_2 state;

   public HeaderActionThunk(RenleNiaViewModel viewModel, n0_2 state, int kind) {
      this.kind = kind;
      this.viewModel = viewModel;
      this.state = state;
   }

   @Override
   public final Object invoke() {
      int kind = this.kind;
      switch(kind) {
         // Kinds 0 to 3 call $4, $6, $2 and $3 of ScreensKt$AppHeader$1$6$4, not in suffix order.
         // That class's $0, $1, $5 and $7 are reached through ScreenActionThunk instead.
         case 0:
            return ScreensKt$AppHeader$1$6$4.invoke$lambda$4(this.viewModel, this.state);
         case 1:
            return ScreensKt$AppHeader$1$6$4.invoke$lambda$6(this.viewModel, this.state);
         case 2:
            return ScreensKt$AppHeader$1$6$4.invoke$lambda$2(this.viewModel, this.state);
         case 3:
            return ScreensKt$AppHeader$1$6$4.invoke$lambda$3(this.viewModel, this.state);
         case 4:
            return ScreensKt$AppHeader$1$7$4.invoke$lambda$3(this.viewModel, this.state);
         case 5:
            return ScreensKt$AppHeader$1$7$4.invoke$lambda$1(this.viewModel, this.state);
         case 6:
            // Kinds 6 to 11 reach PlayerScreen$lambda$5 through $10 in order, so the suffix is the
            // kind minus 1.
            return PlayerScreenKt.PlayerScreen$lambda$5(this.viewModel, this.state);
         case 7:
            return PlayerScreenKt.PlayerScreen$lambda$6(this.viewModel, this.state);
         case 8:
            return PlayerScreenKt.PlayerScreen$lambda$7(this.viewModel, this.state);
         case 9:
            return PlayerScreenKt.PlayerScreen$lambda$8(this.viewModel, this.state);
         case 10:
            return PlayerScreenKt.PlayerScreen$lambda$9(this.viewModel, this.state);
         case 11:
            return PlayerScreenKt.PlayerScreen$lambda$10(this.viewModel, this.state);
         case 12:
            return ScreensKt.Screens$lambda$7(this.viewModel, this.state);
         case 13:
            return ScreensKt.Screens$lambda$8(this.viewModel, this.state);
         case 14:
            return ScreensKt.Screens$lambda$9(this.viewModel, this.state);
         case 15:
            return ScreensKt.Screens$lambda$10(this.viewModel, this.state);
         // Kind 16 and any out-of-range value, negative or above 16, call Screens$lambda$11.
         default:
            return ScreensKt.Screens$lambda$11(this.viewModel, this.state);
      }
   }
}
