/*
 * Defers one of seven ScreensKt calls, picked by kind, each taking the captured receiver and
 * argument. invoke supplies nothing of its own and returns the called function's result.
 */
package space.renlenia.player.ui;

import callbacks.ValueCallback;
import callbacks.ValueSupplier;

import androidx.compose.ui.focus.FocusRequester;

import space.renlenia.player.FavFolderUi;
import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.BlockedDevice;
import space.renlenia.player.data.Group;
import space.renlenia.player.data.StreamEdgeInfo;

/**
 * receiver and argument are untyped, and kind fixes their types. A RenleNiaViewModel receiver is
 * expected except for kind 4 (ValueCallback) and kinds 6 and up (ValueSupplier with an n0_2
 * argument). A wrong pairing fails only when invoked.
 */
public final class ViewModelActionLambda implements ValueSupplier {
    public final int kind;
    public final Object receiver;
    public final Object argument;

    /**
     * receiver comes before kind and argument after it. Swapping receiver and argument compiles,
     * since both are Object, but fails at the cast in invoke.
     */
    public ViewModelActionLambda(Object receiver, int kind, Object argument) {
      this.kind = kind;
      this.receiver = receiver;
      this.argument = argument;
   }

   @Override
   public final Object invoke() {
      Object result;
      switch(this.kind) {
      case 0:
         result = ScreensKt.selectStreamEdge((RenleNiaViewModel)this.receiver, (StreamEdgeInfo)this.argument);
         break;
      case 1:
         result = ScreensKt.selectBlockedDevice((RenleNiaViewModel)this.receiver, (BlockedDevice)this.argument);
         break;
      case 2:
         result = ScreensKt.requestFocusFor((RenleNiaViewModel)this.receiver, (FocusRequester)this.argument);
         break;
      case 3:
         result = ScreensKt.createFavFolder((RenleNiaViewModel)this.receiver, (FavFolderUi.Create)this.argument);
         break;
      case 4:
         // Kind 4 passes argument through without a cast, so its type is whatever the
         // ValueCallback receiver accepts.
         result = ScreensKt.invokeCallback((ValueCallback)this.receiver, this.argument);
         break;
      case 5:
         result = ScreensKt.selectGroup((RenleNiaViewModel)this.receiver, (Group)this.argument);
         break;
      // Every kind above 5, and any negative kind, lands here.
      default:
         result = ScreensKt.observeState((ValueSupplier)this.receiver, (androidx.compose.runtime.n0_2)this.argument);
      }

      return result;
   }
}
