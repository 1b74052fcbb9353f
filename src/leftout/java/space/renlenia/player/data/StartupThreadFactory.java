/*
 * A thread factory that picks by kind. Kind 0 builds threads with
 * HlsTsStartupProbe.createProbeThread, and any other kind uses MultiAudioBootstrap.createThread,
 * passing the runnable straight through.
 */
package space.renlenia.player.data;

import java.util.concurrent.ThreadFactory;

public final class StartupThreadFactory implements ThreadFactory {
    public final int kind;

    public StartupThreadFactory(int i) {
        this.kind = i;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                return HlsTsStartupProbe.createProbeThread(runnable);
            default:
                return MultiAudioBootstrap.createThread(runnable);
        }
    }
}
