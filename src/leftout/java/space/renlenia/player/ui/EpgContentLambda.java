/*
 * Holds the captured arguments for one of three composable content calls in ScreensKt. When
 * invoked with a Composer and a boxed int, it forwards them together with those two values to the
 * chosen call. The general constructor takes the variant from its caller and accepts untyped
 * slots. The second constructor fixes variant 2 for the channel EPG case. invoke casts each slot
 * back according to the variant.
 */
package space.renlenia.player.ui;

import A2.a_2;
import A2.l_2;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.focus.FocusRequester;

import o2.f_2;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;
import space.renlenia.player.data.EpgIndex;

public final class EpgContentLambda implements A2.p_2 {
    /** Selects which call {@link #invoke} makes. */
    public final int variant;
    public final Object subject;
    public final Object detail;
    public final boolean flag;
    public final Object extra;
    public final Object payload;
    public final int changedFlags;
    public final int defaultFlags;

    /**
     * payload is declared f_2 here, but invoke casts it to a_2 for variant 0 and to l_2 for
     * variant 1, so the object passed must also be of that type. The other slots likewise must
     * hold what invoke casts for the given variant, or a ClassCastException is thrown at invoke
     * rather than here.
     */
    public EpgContentLambda(Object subject, Object detail, boolean flag, Object extra, f_2 payload, int changedFlags, int defaultFlags, int variant) {
        this.variant = variant;
        this.subject = subject;
        this.detail = detail;
        this.flag = flag;
        this.extra = extra;
        this.payload = payload;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                // The second argument is unboxed from Integer, so a null there throws
                // NullPointerException, and a wrong type in either argument throws
                // ClassCastException.
                return ScreensKt.modelPanelContent((RenleNiaViewModel) this.subject, (Modifier) this.detail, this.flag, (a_2) this.extra, (a_2) this.payload, this.changedFlags, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
            case 1:
                return ScreensKt.textFieldContent((String) this.subject, (String) this.detail, this.flag, (FocusRequester) this.extra, (l_2) this.payload, this.changedFlags, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
            default:
                // In the EPG case extra holds the EpgIndex and detail the Modifier, so
                // channelEpgContent receives them in a different order from the slot names.
                return ScreensKt.channelEpgContent((Channel) this.subject, (EpgIndex) this.extra, (Modifier) this.detail, (String) this.payload, this.flag, this.changedFlags, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
        }
    }

    public EpgContentLambda(Channel channel, EpgIndex epgIndex, Modifier modifier, String text, boolean flag, int changedFlags, int defaultFlags) {
        this.variant = 2;
        this.subject = channel;
        this.extra = epgIndex;
        this.detail = modifier;
        this.payload = text;
        this.flag = flag;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }
}
