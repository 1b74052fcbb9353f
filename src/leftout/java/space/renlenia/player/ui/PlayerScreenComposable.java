/*
 * Stores the full argument set of a player overlay composable so its body can be run again with
 * exactly those values. The thirty-one values run from the view model, channel and programme
 * through timing, playback flags, callbacks and lists to the width and height in pixels. invoke
 * appends a Composer and a changed bit mask after them in its call to
 * PlayerScreenKt.playerOverlayRestart. Every field is final and none is altered between
 * construction and that call.
 */
package space.renlenia.player.ui;

import A2.a_2;

import java.util.List;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;
import space.renlenia.player.data.Programme;

public final class PlayerScreenComposable implements A2.p_2 {
    public final RenleNiaViewModel viewModel;
    public final Channel channel;
    public final Programme programme;
    /**
     * timeMillis, positionMs and durationMs are separate long values. Nothing here ties position
     * to duration, so a position past the duration is passed on as it is.
     */
    public final long timeMillis;
    public final boolean fullscreen;
    public final boolean muted;
    public final String url;
    /**
     * The eight a_2 callbacks and the four A2.l_2 callbacks are different types, so mixing the two
     * groups fails to compile. Swapping two in the same group, such as onPlay and onPause,
     * compiles and silently exchanges their roles.
     */
    public final a_2 onBack;
    public final float aspectRatio;
    public final List tracks;
    public final a_2 onPlay;
    public final a_2 onPause;
    public final a_2 onSeek;
    public final a_2 onRetry;
    public final long positionMs;
    public final long durationMs;
    public final float volume;
    public final A2.l_2 onSelectChannel;
    public final A2.l_2 onSelectProgramme;
    public final A2.l_2 onToggleFavorite;
    public final A2.l_2 onOpenGuide;
    /**
     * channels, programmes and groups are raw Lists kept by reference, so their element types are
     * not checked here.
     */
    public final List channels;
    public final List programmes;
    public final List groups;
    public final a_2 onDismissInfo;
    public final a_2 onShowMenu;
    public final a_2 onHideMenu;
    public final int selectedIndex;
    public final int focusIndex;
    public final int widthPx;
    public final int heightPx;

    public PlayerScreenComposable(RenleNiaViewModel viewModel, Channel channel, Programme programme, long timeMillis, boolean fullscreen, boolean muted, String url, a_2 onBack, float aspectRatio, List tracks, a_2 onPlay, a_2 onPause, a_2 onSeek, a_2 onRetry, long positionMs, long durationMs, float volume, A2.l_2 onSelectChannel, A2.l_2 onSelectProgramme, A2.l_2 onToggleFavorite, A2.l_2 onOpenGuide, List channels, List programmes, List groups, a_2 onDismissInfo, a_2 onShowMenu, a_2 onHideMenu, int selectedIndex, int focusIndex, int widthPx, int heightPx) {
        this.viewModel = viewModel;
        this.channel = channel;
        this.programme = programme;
        this.timeMillis = timeMillis;
        this.fullscreen = fullscreen;
        this.muted = muted;
        this.url = url;
        this.onBack = onBack;
        this.aspectRatio = aspectRatio;
        this.tracks = tracks;
        this.onPlay = onPlay;
        this.onPause = onPause;
        this.onSeek = onSeek;
        this.onRetry = onRetry;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.volume = volume;
        this.onSelectChannel = onSelectChannel;
        this.onSelectProgramme = onSelectProgramme;
        this.onToggleFavorite = onToggleFavorite;
        this.onOpenGuide = onOpenGuide;
        this.channels = channels;
        this.programmes = programmes;
        this.groups = groups;
        this.onDismissInfo = onDismissInfo;
        this.onShowMenu = onShowMenu;
        this.onHideMenu = onHideMenu;
        this.selectedIndex = selectedIndex;
        this.focusIndex = focusIndex;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
    }

    @Override public final Object invoke(Object composer, Object changedBits) {
        androidx.compose.runtime.Composer composer_ = (androidx.compose.runtime.Composer) composer;
        // A null or non-Integer mask throws before the overlay body runs.
        int changed = (Integer) changedBits;
        int widthPx = this.widthPx;
        int heightPx = this.heightPx;
        return PlayerScreenKt.playerOverlayRestart(viewModel, channel, programme, timeMillis, fullscreen, this.muted, url, onBack, aspectRatio, tracks, onPlay, this.onPause, onSeek, onRetry, positionMs, durationMs, volume, onSelectChannel, onSelectProgramme, onToggleFavorite, onOpenGuide, channels, programmes, groups, onDismissInfo, onShowMenu, onHideMenu, selectedIndex, focusIndex, widthPx, heightPx, composer_, changed);
    }
}
