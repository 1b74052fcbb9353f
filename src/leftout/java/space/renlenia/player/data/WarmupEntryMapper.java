/*
 * A single-argument function capturing a long key. Kind 0 tests a Map.Entry with
 * HlsManifestWarmup.isStaleEntry, and any other kind hands a d_2 to ScreensKt.bindLongItem. The
 * constructor takes the key before the kind.
 */
package space.renlenia.player.data;

import A2.l_2;

import java.util.Map;

import space.renlenia.player.ui.ScreensKt;

import T.d_2;

public final class WarmupEntryMapper implements l_2 {
    public final int kind;
    public final long key;

    public WarmupEntryMapper(long j, int i) {
        this.kind = i;
        this.key = j;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return HlsManifestWarmup.isStaleEntry(this.key, (Map.Entry) obj);
            default:
                return ScreensKt.bindLongItem(this.key, (d_2) obj);
        }
    }
}
