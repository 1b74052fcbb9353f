/*
 * Defers one of three calls behind a_2's no-argument invoke. Kinds 0 and 1 pass arg as a Context
 * to CrashReporter or PlaybackLog, and any other kind passes arg as a b0_2 to
 * EpgXmltvStore.isNotCancelled.
 */
package space.renlenia.player.data;

import A2.a_2;

import android.content.Context;

import kotlinx.coroutines.b0_2;

public final class LoaderThunk implements a_2 {
    public final int kind;
    public final Object arg;

    public LoaderThunk(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return CrashReporter.flushPendingCrashesTask((Context) this.arg);
            case 1:
                return PlaybackLog.flushPendingLogs((Context) this.arg);
            default:
                return EpgXmltvStore.isNotCancelled((b0_2) this.arg);
        }
    }
}
