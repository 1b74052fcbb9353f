/*
 * Holds the arguments for FocusSafeKt.retryFocusEffect, namely a kind, a Handler, two long
 * durations, a holder and a FocusRequester. It supplies them when invoked with a scope argument,
 * which is cast to N_2, so passing any other type throws ClassCastException.
 */
package space.renlenia.player.ui;

import android.os.Handler;

import androidx.compose.ui.focus.FocusRequester;

public final class FocusLambda implements callbacks.ValueCallback {
    public final int kind;
    public final Handler handler;
    public final long delayMillis;
    public final androidx.compose.runtime.n0_2 holder;
    public final long timeout;
    public final FocusRequester focusRequester;

    /**
     * Values are stored as given, and nothing here checks the range of delayMillis or timeout.
     */
    public FocusLambda(int kind, Handler handler, long delayMillis, androidx.compose.runtime.n0_2 holder, long timeout, FocusRequester focusRequester) {
      this.kind = kind;
      this.handler = handler;
      this.delayMillis = delayMillis;
      this.holder = holder;
      this.timeout = timeout;
      this.focusRequester = focusRequester;
   }

   @Override
   public final Object invoke(Object scope) {
      return FocusSafeKt.retryFocusEffect(this.kind, this.handler, this.delayMillis, this.holder, this.timeout, this.focusRequester, (androidx.compose.runtime.N_2)scope);
   }
}
