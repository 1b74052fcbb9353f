/*
 * Binds one RenleNiaViewModel and on invoke calls one of thirty static methods with it, selected
 * by kind. Kinds 0 to 4 target nested ScreensKt classes, 5 to 7 target PlayerScreen$lambda$19 to
 * $21, and 8 onward target Screens$lambda$22 to $43.
 */
package space.renlenia.player.ui;

import functions.ValueSupplier;

import space.renlenia.player.RenleNiaViewModel;

public final class ViewModelThunk2 implements ValueSupplier {
   public final int kind;
   public final RenleNiaViewModel viewModel;

   public ViewModelThunk2(RenleNiaViewModel viewModel, int kind) {
      this.kind = kind;
      this.viewModel = viewModel;
   }

   @Override
   public final Object invoke() {
      int kind = this.kind;
      switch(kind) {
         // Kinds 0 and 1 call invoke$lambda$3 and then invoke$lambda$0 of
         // ScreensKt$CategoryActionDialog$4, not in suffix order.
         case 0:
            return ScreensKt$CategoryActionDialog$4.invoke$lambda$3(this.viewModel);
         case 1:
            return ScreensKt$CategoryActionDialog$4.invoke$lambda$0(this.viewModel);
         case 2:
            // Kinds 2 and 3 both call an invoke$lambda$0, but of two different nested classes,
            // ScreensKt$FolderColumn$3$1$6 and ScreensKt$FolderColumn$4$1$6.
            return ScreensKt$FolderColumn$3$1$6.invoke$lambda$0(this.viewModel);
         case 3:
            return ScreensKt$FolderColumn$4$1$6.invoke$lambda$0(this.viewModel);
         case 4:
            return ScreensKt$GroupRenameDialog$3.invoke$lambda$0(this.viewModel);
         case 5:
            // Kinds 5 to 7 reach PlayerScreen$lambda$19, $20 and $21 in order.
            return PlayerScreenKt.PlayerScreen$lambda$19(this.viewModel);
         case 6:
            return PlayerScreenKt.PlayerScreen$lambda$20(this.viewModel);
         case 7:
            return PlayerScreenKt.PlayerScreen$lambda$21(this.viewModel);
         // From kind 8 on, the target suffix is the kind plus 14. For example, kind 8 calls
         // Screens$lambda$22, kind 20 calls Screens$lambda$34 and kind 28 calls Screens$lambda$42.
         case 8:
            return ScreensKt.Screens$lambda$22(this.viewModel);
         case 9:
            return ScreensKt.Screens$lambda$23(this.viewModel);
         case 10:
            return ScreensKt.Screens$lambda$24(this.viewModel);
         case 11:
            return ScreensKt.Screens$lambda$25(this.viewModel);
         case 12:
            return ScreensKt.Screens$lambda$26(this.viewModel);
         case 13:
            return ScreensKt.Screens$lambda$27(this.viewModel);
         case 14:
            return ScreensKt.Screens$lambda$28(this.viewModel);
         case 15:
            return ScreensKt.Screens$lambda$29(this.viewModel);
         case 16:
            return ScreensKt.Screens$lambda$30(this.viewModel);
         case 17:
            return ScreensKt.Screens$lambda$31(this.viewModel);
         case 18:
            return ScreensKt.Screens$lambda$32(this.viewModel);
         case 19:
            return ScreensKt.Screens$lambda$33(this.viewModel);
         case 20:
            return ScreensKt.Screens$lambda$34(this.viewModel);
         case 21:
            return ScreensKt.Screens$lambda$35(this.viewModel);
         case 22:
            return ScreensKt.Screens$lambda$36(this.viewModel);
         case 23:
            return ScreensKt.Screens$lambda$37(this.viewModel);
         case 24:
            return ScreensKt.Screens$lambda$38(this.viewModel);
         case 25:
            return ScreensKt.Screens$lambda$39(this.viewModel);
         case 26:
            return ScreensKt.Screens$lambda$40(this.viewModel);
         case 27:
            return ScreensKt.Screens$lambda$41(this.viewModel);
         case 28:
            return ScreensKt.Screens$lambda$42(this.viewModel);
         // Kind 29 follows the plus-14 rule and reaches Screens$lambda$43. So does any value
         // outside 0..28, such as -1 or 40, so an out-of-range kind runs this target without any
         // error.
         default:
            return ScreensKt.Screens$lambda$43(this.viewModel);
      }
   }
}
