/*
 * A thread factory whose kind picks the creator. Kind 0 hands the runnable to
 * HlsManifestWarmup.newWarmupThread, and any other value hands it to
 * HlsTsStartupProbe.createLookbackThread.
 */
package space.renlenia.player.data;

import java.util.concurrent.ThreadFactory;

public final class ProbeThreadFactory implements ThreadFactory {
    public final int kind;

    public ProbeThreadFactory(int i) {
        this.kind = i;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                return HlsManifestWarmup.newWarmupThread(runnable);
            default:
                return HlsTsStartupProbe.createLookbackThread(runnable);
        }
    }
}
