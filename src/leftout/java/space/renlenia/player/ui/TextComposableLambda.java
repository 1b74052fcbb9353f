/*
 * Captures a string, a boolean, a content value and two int flag values, and on invoke forwards
 * them with its two arguments cast to k_2 and Integer. content is cast to ValueSupplier for kind
 * 0, which calls PlayerScreen$lambda$11. For any other kind it is cast to i_2, which calls
 * Screens$lambda$12. The Object passed to the constructor must therefore match the kind passed
 * with it.
 */
package space.renlenia.player.ui;

import functions.ValueCallback2;
import functions.ValueSupplier;

import androidx.compose.runtime.k_2;
import androidx.compose.ui.i_2;

public final class TextComposableLambda implements ValueCallback2 {
   public final int kind;
   public final Object content;
   public final boolean enabled;
   public final String text;
   public final int changedFlags;
   public final int defaultFlags;

   public TextComposableLambda(String text, boolean enabled, Object content, int changedFlags, int defaultFlags, int kind) {
      this.kind = kind;
      this.text = text;
      this.enabled = enabled;
      this.content = content;
      this.changedFlags = changedFlags;
      this.defaultFlags = defaultFlags;
   }

   @Override
   public final Object invoke(Object composer, Object changed) {
      switch(this.kind) {
         case 0:
            return PlayerScreenKt.PlayerScreen$lambda$11(this.text, this.enabled, (ValueSupplier)this.content, this.changedFlags, this.defaultFlags, (k_2)composer, (Integer)changed);
         // Any kind other than 0 lands here, so a ValueSupplier stored as content with such a kind
         // fails the i_2 cast.
         default:
            return ScreensKt.Screens$lambda$12(this.text, this.enabled, (i_2)this.content, this.changedFlags, this.defaultFlags, (k_2)composer, (Integer)changed);
      }
   }
}
