/*
 * Stores a label, two ints and a flag, and when invoked with a StateScope forwards them together
 * with that scope to ScreensKt.buildScreenState.
 */
package space.renlenia.player.ui;

import callbacks.ValueCallback;

import scopes.StateScope;

public final class ScreenStateLambda implements ValueCallback {
    public final int count;
    public final int index;
    public final String label;
    public final boolean enabled;

    /**
     * The constructor takes label first, while buildScreenState takes count, index, label and then
     * enabled, so invoke does the reordering.
     */
    public ScreenStateLambda(String label, int count, int index, boolean enabled) {
      this.count = count;
      this.index = index;
      this.label = label;
      this.enabled = enabled;
   }

   @Override
   public final Object invoke(Object value) {
      StateScope scope = (StateScope)value;
      return ScreensKt.buildScreenState(this.count, this.index, this.label, this.enabled, scope);
   }
}
