/*
 * Returns a snapshot of its source on each invoke: kind 0 treats the source as a k0_2 state for
 * playbackSnapshot, and any other kind treats it as a List for itemsSnapshot.
 */
package space.renlenia.player.ui;

import A2.a_2;

import java.util.List;

public final class StateSnapshotGetter implements a_2 {
    public final int kind;
    public final Object source;

    public StateSnapshotGetter(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override public final Object invoke() {
        switch (kind) {
            case 0:
                return PlayerScreenKt.playbackSnapshot((androidx.compose.runtime.k0_2) source);
            default:
                return ScreensKt.itemsSnapshot((List) source);
        }
    }
}
