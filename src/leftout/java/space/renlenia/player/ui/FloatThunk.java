/*
 * Captures one float and on invoke hands it to one of three static methods. Kind 0 goes to
 * PlayerScreen$lambda$3, kind 1 to Screens$lambda$3, and any other kind to Screens$lambda$4.
 */
package space.renlenia.player.ui;

import functions.ValueSupplier;

public final class FloatThunk implements ValueSupplier {
   public final int kind;
   public final float size;

   public FloatThunk(float size, int kind) {
      this.kind = kind;
      this.size = size;
   }

   @Override
   public final Object invoke() {
      int kind = this.kind;
      switch(kind) {
         case 0:
            return PlayerScreenKt.PlayerScreen$lambda$3(this.size);
         case 1:
            return ScreensKt.Screens$lambda$3(this.size);
         default:
            return ScreensKt.Screens$lambda$4(this.size);
      }
   }
}
