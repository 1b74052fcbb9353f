/*
 * Supplies one of three single-argument ScreensKt handlers through callbacks.ValueCallback,
 * passing each the captured flag and target along with the value given to invoke.
 */
package space.renlenia.player.ui;

import android.net.Uri;

import androidx.compose.ui.focus.c_2;

import space.renlenia.player.RenleNiaViewModel;

// Kinds 0 and 1 handle a Uri with the view model; kind 2 handles a focus change.
public final class UriHandlerLambda implements callbacks.ValueCallback {
    public final int kind;
    public final boolean flag;
    public final Object target;

    /**
     * Fixes kind at 2, the focus case, which casts target to n0_2 and the invoked value to c_2.
     */
    public UriHandlerLambda(androidx.compose.runtime.n0_2 target, boolean flag) {
      this.kind = 2;
      this.flag = flag;
      this.target = target;
   }

    /**
     * kind must be 0 or 1 here, because the default branch casts target to n0_2, and a view model
     * does not pass that cast.
     */
    public UriHandlerLambda(RenleNiaViewModel viewModel, boolean flag, int kind) {
      this.kind = kind;
      this.target = viewModel;
      this.flag = flag;
   }

   @Override
   public final Object invoke(Object value) {
      switch(this.kind) {
      case 0:
         return ScreensKt.openUri((RenleNiaViewModel)this.target, this.flag, (Uri)value);
      case 1:
         return ScreensKt.resolveUri((RenleNiaViewModel)this.target, this.flag, (Uri)value);
      default:
         return ScreensKt.updateFocus(this.flag, (androidx.compose.runtime.n0_2)this.target, (c_2)value);
      }
   }
}
