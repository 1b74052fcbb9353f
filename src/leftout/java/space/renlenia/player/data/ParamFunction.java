package space.renlenia.player.data;

import A2.l_2;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The kind fixes both types. 0 takes a Request arg with an OkHttpClient input, 1 a String arg with
 * a String input, and others a RenleNiaRenderersFactory arg with a List input.
 */
public final class ParamFunction implements l_2 {
    public final int kind;
    public final Object arg;

    public ParamFunction(int i, Object obj) {
        this.kind = i;
        this.arg = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return PlaylistApi$devicesRequest$2.executeDevicesCall((Request) this.arg, (OkHttpClient) obj);
            case 1:
                return Prefs.matchesFolderChannel((String) this.arg, (String) obj);
            default:
                return RenleNiaRenderersFactory.sortDecoders((RenleNiaRenderersFactory) this.arg, (List) obj);
        }
    }
}
