/*
 * Captures a TapPalette, a ValueSupplier action, a flag, a FocusRequester, two flag ints and two
 * values whose types depend on kind. It forwards them with its two call arguments, cast to k_2 and
 * Integer. Kind 0 treats first and second as Strings and calls Screens$lambda$5. Kind 1 treats
 * them as a ValueSupplier and a ValueCallback2 and calls Screens$lambda$6.
 */
package space.renlenia.player.ui;

import functions.ValueCallback2;
import functions.ValueSupplier;

import androidx.compose.runtime.k_2;
import androidx.compose.ui.focus.FocusRequester;

public final class ScreenContentLambda3 implements ValueCallback2 {
   public final int kind;
   public final Object first;
   public final Object second;
   public final TapPalette palette;
   public final ValueSupplier action;
   public final boolean enabled;
   public final FocusRequester focusRequester;
   public final int changedFlags;
   public final int defaultFlags;

   /**
    * Sets kind 0 and stores two Strings in first and second, which the casts in the kind-0 branch
    * rely on.
    */
   public ScreenContentLambda3(String first, TapPalette palette, ValueSupplier action, boolean enabled, String second, FocusRequester focusRequester, int changedFlags, int defaultFlags) {
      this.kind = 0;
      this.first = first;
      this.palette = palette;
      this.action = action;
      this.enabled = enabled;
      this.second = second;
      this.focusRequester = focusRequester;
      this.changedFlags = changedFlags;
      this.defaultFlags = defaultFlags;
   }

   /**
    * Sets kind 1 and stores first as a ValueSupplier and second as a ValueCallback2. Its parameter
    * order matches Screens$lambda$6, not the kind-0 constructor.
    */
   public ScreenContentLambda3(TapPalette palette, boolean enabled, ValueSupplier action, FocusRequester focusRequester, ValueSupplier first, ValueCallback2 second, int changedFlags, int defaultFlags) {
      this.kind = 1;
      this.palette = palette;
      this.enabled = enabled;
      this.action = action;
      this.focusRequester = focusRequester;
      this.first = first;
      this.second = second;
      this.changedFlags = changedFlags;
      this.defaultFlags = defaultFlags;
   }

   @Override
   public final Object invoke(Object composer, Object changed) {
      // Both constructors fix kind at 0 or 1, so the default branch is reached only for kind 1.
      switch(this.kind) {
         case 0:
            return ScreensKt.Screens$lambda$5((String)this.first, this.palette, this.action, this.enabled, (String)this.second, this.focusRequester, this.changedFlags, this.defaultFlags, (k_2)composer, (Integer)changed);
         default:
            return ScreensKt.Screens$lambda$6(this.palette, this.enabled, this.action, this.focusRequester, (ValueSupplier)this.first, (ValueCallback2)this.second, this.changedFlags, this.defaultFlags, (k_2)composer, (Integer)changed);
      }
   }
}
