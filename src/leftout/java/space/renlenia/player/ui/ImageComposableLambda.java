/*
 * Carries a long, an i_2 and two int flag values. When invoked with two arguments it forwards
 * them, casting the first to k_2 and the second to Integer. Kinds 0 and 1 target
 * PlayerScreen$lambda$22 and $23, and any other kind targets Screens$lambda$44.
 */
package space.renlenia.player.ui;

import functions.ValueCallback2;

import androidx.compose.runtime.k_2;
import androidx.compose.ui.i_2;

public final class ImageComposableLambda implements ValueCallback2 {
   public final long value;
   public final int kind;
   public final i_2 modifier;
   public final int changedFlags;
   public final int defaultFlags;

   public ImageComposableLambda(i_2 modifier, long value, int changedFlags, int defaultFlags, int kind) {
      this.kind = kind;
      this.modifier = modifier;
      this.value = value;
      this.changedFlags = changedFlags;
      this.defaultFlags = defaultFlags;
   }

   /**
    * This constructor takes the long first and fixes kind at 2, so invoke reaches
    * Screens$lambda$44. The other constructor takes the i_2 first and the kind explicitly.
    */
   public ImageComposableLambda(long value, i_2 modifier, int changedFlags, int defaultFlags) {
      this.kind = 2;
      this.value = value;
      this.modifier = modifier;
      this.changedFlags = changedFlags;
      this.defaultFlags = defaultFlags;
   }

   @Override
   public final Object invoke(Object composer, Object changed) {
      int kind = this.kind;
      switch(kind) {
         case 0:
            int changedMask = this.changedFlags;
            int defaultMask = this.defaultFlags;
            // A non-null second argument that is not an Integer throws ClassCastException before
            // the call.
            return PlayerScreenKt.PlayerScreen$lambda$22(this.value, this.modifier, changedMask, defaultMask, (k_2)composer, (Integer)changed);
         case 1:
            // changedMask and defaultMask are declared in case 0 and reused here, because all
            // cases of a switch share one scope. Each case assigns them before use.
            changedMask = this.changedFlags;
            defaultMask = this.defaultFlags;
            return PlayerScreenKt.PlayerScreen$lambda$23(this.value, this.modifier, changedMask, defaultMask, (k_2)composer, (Integer)changed);
         default:
            changedMask = this.changedFlags;
            defaultMask = this.defaultFlags;
            return ScreensKt.Screens$lambda$44(this.value, this.modifier, changedMask, defaultMask, (k_2)composer, (Integer)changed);
      }
   }
}
