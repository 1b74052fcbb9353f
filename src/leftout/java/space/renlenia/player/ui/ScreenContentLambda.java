/*
 * Defers the rendering of one of four ScreensKt or ThemeKt content functions until the caller
 * supplies a composer and an Integer of flags through callbacks.TwoArgCallback, then returns that
 * function's result.
 */
package space.renlenia.player.ui;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

// Composable content chosen by kind; receives the composer and the changed flags.
public final class ScreenContentLambda implements callbacks.TwoArgCallback {
    public final int kind;
    public final Object second;
    public final Object first;
    public final int index;

    /**
     * The parameter order differs from the field order, with index first and kind second, so
     * callers must not swap these two ints.
     */
    public ScreenContentLambda(int index, int kind, Object first, Object second) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.index = index;
   }

   @Override
   public final Object invoke(Object composer, Object changed) {
      androidx.compose.runtime.k_2 currentComposer = (androidx.compose.runtime.k_2)composer;
      // Unboxes the Integer, so a null changed argument throws NullPointerException here, before
      // any branch runs.
      int changedFlags = (Integer)changed;
      // first and second change type with kind: a view model and a Channel for 0, a view model and
      // a String for 1, two Strings for 2, and a String and a TwoArgCallback for every other
      // value.
      switch(this.kind) {
      case 0:
         return ScreensKt.channelItem((RenleNiaViewModel)this.first, (Channel)this.second, this.index, currentComposer, changedFlags);
      case 1:
         return ScreensKt.stringItem((RenleNiaViewModel)this.first, (String)this.second, this.index, currentComposer, changedFlags);
      case 2:
         return ScreensKt.stringGroup((String)this.first, (String)this.second, this.index, currentComposer, changedFlags);
      default:
         return ThemeKt.themedBlock((String)this.first, (callbacks.TwoArgCallback)this.second, this.index, currentComposer, changedFlags);
      }
   }
}
