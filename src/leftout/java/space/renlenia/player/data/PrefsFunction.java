/*
 * A single-argument function chosen by kind. Kind 0 runs the stream-edge call with the Request arg
 * and the OkHttpClient input. Any other kind matches the String arg against a String input through
 * Prefs.matchesFavChannel.
 */
package space.renlenia.player.data;

import A2.l_2;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class PrefsFunction implements l_2 {
    public final int kind;
    public final Object arg;

    public PrefsFunction(int i, Object obj) {
        this.kind = i;
        this.arg = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return PlaylistApi$setStreamEdge$2.executeStreamEdgeCall((Request) this.arg, (OkHttpClient) obj);
            default:
                return Prefs.matchesFavChannel((String) this.arg, (String) obj);
        }
    }
}
