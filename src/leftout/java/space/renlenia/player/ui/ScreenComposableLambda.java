/*
 * Holds the arguments of one of two composable calls in ScreensKt, a palette item or a view-model
 * entry. It forwards them together with the Composer and boxed int passed to invoke. Each
 * constructor fixes its variant. subject, detail and extra change type between the two, while
 * text, flag, action and changedFlags keep the same role.
 */
package space.renlenia.player.ui;

import A2.a_2;

import androidx.compose.runtime.Composer;

import X.c_2;

import space.renlenia.player.RenleNiaViewModel;

public final class ScreenComposableLambda implements A2.p_2 {
    /** Selects which call {@link #invoke} makes. */
    public final int variant;
    public final Object subject;
    public final String text;
    public final Object detail;
    public final boolean flag;
    public final Object extra;
    public final a_2 action;
    public final int changedFlags;

    public ScreenComposableLambda(RenleNiaViewModel viewModel, String text, String detail, boolean flag, String extra, a_2 action, int changedFlags) {
        this.variant = 1;
        this.subject = viewModel;
        this.text = text;
        this.detail = detail;
        this.flag = flag;
        this.extra = extra;
        this.action = action;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                // Variant 0 reads subject as the t.P_2 scope, detail as the c_2 content and extra
                // as the TapPalette. It passes flag before text.
                return ScreensKt.paletteItemContent((t.P_2) this.subject, this.flag, this.text, (c_2) this.detail, (TapPalette) this.extra, this.action, this.changedFlags, (Composer) obj, ((Integer) obj2).intValue());
            default:
                // Variant 1 reads detail and extra as Strings and passes text before flag, the
                // reverse of variant 0.
                return ScreensKt.viewModelEntryContent((RenleNiaViewModel) this.subject, this.text, (String) this.detail, this.flag, (String) this.extra, this.action, this.changedFlags, (Composer) obj, ((Integer) obj2).intValue());
        }
    }

    public ScreenComposableLambda(t.P_2 scope, boolean flag, String text, c_2 content, TapPalette palette, a_2 action, int changedFlags) {
        this.variant = 0;
        this.subject = scope;
        this.flag = flag;
        this.text = text;
        this.detail = content;
        this.extra = palette;
        this.action = action;
        this.changedFlags = changedFlags;
    }
}
