/*
 * Wraps a Context and on invoke passes it to PlayerScreenKt.PlayerScreen$lambda$24 for kind 0, or
 * to TvNavDebug.onDebugAction for any other kind.
 */
package space.renlenia.player.ui;

import functions.ValueSupplier;

import android.content.Context;

public final class ContextThunk implements ValueSupplier {
   public final int kind;
   public final Context context;

   public ContextThunk(Context context, int kind) {
      this.kind = kind;
      this.context = context;
   }

   @Override
   public final Object invoke() {
      int kind = this.kind;
      switch(kind) {
         case 0:
            return PlayerScreenKt.PlayerScreen$lambda$24(this.context);
         // Any kind other than 0, such as 1 or -1, takes this branch.
         default:
            return TvNavDebug.onDebugAction(this.context);
      }
   }
}
