/*
 * A deferred no-argument call chosen by kind. Kinds 0 and 1 pass arg as a Context to
 * CrashReporter's manual-send or stats-flush task. Any other kind uploads arg as a JSONObject
 * through PlaybackLog.uploadSingleEvent.
 */
package space.renlenia.player.data;

import A2.a_2;

import android.content.Context;

import org.json.JSONObject;

public final class ReporterThunk implements a_2 {
    public final int kind;
    public final Object arg;

    public ReporterThunk(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return CrashReporter.sendManualTask((Context) this.arg);
            case 1:
                return CrashReporter.flushStatsTask((Context) this.arg);
            default:
                return PlaybackLog.uploadSingleEvent((JSONObject) this.arg);
        }
    }
}
