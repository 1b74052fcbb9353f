/*
 * Packs the arguments of one of three composable calls: the diagnostics HUD, a labeled field or a
 * palette button. When invoked with a Composer and a boxed int, it forwards them. Each constructor
 * fixes its own variant and spreads its arguments over the shared slots primary, secondary, detail
 * and extra in a different arrangement. label, flag and the two trailing ints keep the same role
 * across all three. invoke must cast each slot back exactly as its constructor filled it.
 */
package space.renlenia.player.ui;

import A2.a_2;
import A2.l_2;

import X.c_2;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.focus.FocusRequester;
import androidx.media3.exoplayer.ExoPlayer;

import space.renlenia.player.data.PlaybackDiagHud;

public final class PlayerDiagContentLambda implements A2.p_2 {
    /** Selects which call {@link #invoke} makes. */
    public final int variant;
    public final Object primary;
    public final Object secondary;
    public final String label;
    public final Object detail;
    public final boolean flag;
    public final Object extra;
    public final int changedFlags;
    public final int defaultFlags;

    /**
     * Variant 2 puts the palette in primary, the action in secondary, the Modifier in extra and
     * the FocusRequester in detail.
     */
    public PlayerDiagContentLambda(TapPalette palette, boolean flag, String label, a_2 action, Modifier modifier, FocusRequester focusRequester, int changedFlags, int defaultFlags) {
        this.variant = 2;
        this.primary = palette;
        this.flag = flag;
        this.label = label;
        this.secondary = action;
        this.extra = modifier;
        this.detail = focusRequester;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                // Variant 0 reads detail as a String, whereas variant 2 keeps a FocusRequester in
                // the same slot.
                return PlayerScreenKt.diagHudContent((ExoPlayer) this.primary, (PlaybackDiagHud) this.secondary, this.label, (String) this.detail, this.flag, (Modifier) this.extra, this.changedFlags, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
            case 1:
                // Variant 1 keeps the c_2 content in primary and the l_2 callback in extra, so
                // labeledFieldContent receives them in a different order from the slots.
                return ScreensKt.labeledFieldContent(this.label, (String) this.detail, this.flag, (c_2) this.primary, (FocusRequester) this.secondary, (l_2) this.extra, this.changedFlags, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
            // Only variant 2 reaches the default branch, since the three constructors set only 0,
            // 1 and 2.
            default:
                return ScreensKt.paletteButtonContent((TapPalette) this.primary, this.flag, this.label, (a_2) this.secondary, (Modifier) this.extra, (FocusRequester) this.detail, this.changedFlags, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
        }
    }

    /**
     * Variant 0 puts the ExoPlayer in primary and the PlaybackDiagHud in secondary.
     */
    public PlayerDiagContentLambda(ExoPlayer player, PlaybackDiagHud hud, String label, String detail, boolean flag, Modifier modifier, int changedFlags, int defaultFlags) {
        this.variant = 0;
        this.primary = player;
        this.secondary = hud;
        this.label = label;
        this.detail = detail;
        this.flag = flag;
        this.extra = modifier;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    public PlayerDiagContentLambda(String label, String detail, boolean flag, c_2 content, FocusRequester focusRequester, l_2 callback, int changedFlags, int defaultFlags) {
        this.variant = 1;
        this.label = label;
        this.detail = detail;
        this.flag = flag;
        this.primary = content;
        this.secondary = focusRequester;
        this.extra = callback;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }
}
