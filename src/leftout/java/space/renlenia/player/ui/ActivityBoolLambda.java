/*
 * Wraps one of two single-argument handlers behind callbacks.ValueCallback, and the constructor
 * used decides which: the MainActivity constructor routes invoke to
 * PlayerScreenKt.enterFullscreen, and the n0_2 constructor routes it to ScreensKt.setFocusFlag,
 * each with the captured flag.
 */
package space.renlenia.player.ui;

import androidx.compose.ui.focus.c_2;

import space.renlenia.player.MainActivity;

// Kind 0 works on the activity; kind 1 handles a focus change for a state holder.
public final class ActivityBoolLambda implements callbacks.ValueCallback {
    public final int kind;
    public final boolean flag;
    /**
     * Holds a MainActivity when kind is 0 and an n0_2 when kind is 1, and invoke casts it to
     * match.
     */
    public final Object target;

    public ActivityBoolLambda(MainActivity target, boolean flag) {
      this.kind = 0;
      this.target = target;
      this.flag = flag;
   }

   @Override
   public final Object invoke(Object value) {
      switch(this.kind) {
      case 0:
         androidx.compose.runtime.N_2 scope = (androidx.compose.runtime.N_2)value;
         return PlayerScreenKt.enterFullscreen((MainActivity)this.target, this.flag, scope);
      default:
         // Only the n0_2 constructor sets a kind other than 0, so this branch always sees an n0_2
         // target.
         c_2 focusState = (c_2)value;
         return ScreensKt.setFocusFlag(this.flag, (androidx.compose.runtime.n0_2)this.target, focusState);
      }
   }

   public ActivityBoolLambda(androidx.compose.runtime.n0_2 target, boolean flag) {
      this.kind = 1;
      this.flag = flag;
      this.target = target;
   }
}
