/*
 * Packs a target and an extra object into a one-argument callback. invoke casts target, extra and
 * its argument to the types required by the handler that kind selects. Kinds 0 and 1 are tap
 * handlers, 2 and 3 disposable effects, 4 to 6 view model actions, 7 a permission result and the
 * default a key handler. Types are checked only when invoke runs, so a mismatched target or extra
 * is found only when the callback fires.
 */
package space.renlenia.player.ui;

import A2.a_2;

import Q.c_2;

import android.content.Intent;

import androidx.media3.exoplayer.ExoPlayer;

import space.renlenia.player.FavFolderUi;
import space.renlenia.player.MainActivity;
import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;
import space.renlenia.player.data.Programme;

// One class for several one-argument callbacks; kind picks the target and the types of target and extra.
public final class PlayerEventHandler implements A2.l_2 {
    public final int kind;
    public final Object extra;
    /**
     * Both fields are Object because the target may be an ExoPlayer, a k0_2 holder, MainActivity,
     * RenleNiaViewModel, e.g_2 or a_2. The extra may be a state holder, Channel, FavFolderUi value
     * or Intent.
     */
    public final Object target;

    public PlayerEventHandler(Object target, int kind, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override public final Object invoke(Object value) {
        switch (kind) {
            case 0:
                {
                    c_2 offset = (c_2) value;
                    return PlayerScreenKt$PlayerScreen$46$13$1.onPlayerTap((ExoPlayer) target, (androidx.compose.runtime.n0_2) extra, offset);
                }
            case 1:
                {
                    c_2 offset = (c_2) value;
                    return PlayerScreenKt$PlayerScreen$46$13$1.onSeekTap((androidx.compose.runtime.k0_2) target, (androidx.compose.runtime.n0_2) extra, offset);
                }
            case 2:
                // Kinds 2 and 3 take an androidx.compose.runtime.N_2 argument instead of an input
                // event.
                return PlayerScreenKt.playerDisposableEffect((ExoPlayer) target, (androidx.compose.runtime.l0_2) extra, (androidx.compose.runtime.N_2) value);
            case 3:
                return PlayerScreenKt.activityDisposableEffect((MainActivity) target, (RenleNiaViewModel) extra, (androidx.compose.runtime.N_2) value);
            case 4:
                return PlayerScreenKt.onProgrammeSelected((RenleNiaViewModel) target, (Channel) extra, (Programme) value);
            case 5:
                return ScreensKt.createFavFolder((RenleNiaViewModel) target, (FavFolderUi.Create) extra, (String) value);
            case 6:
                return ScreensKt.renameFavFolder((RenleNiaViewModel) target, (FavFolderUi.Rename) extra, (String) value);
            case 7:
                // A null result passes the Boolean cast and reaches onPermissionResult as null.
                return ScreensKt.onPermissionResult((e.g_2) target, (Intent) extra, (Boolean) value);
            default:
                return ScreensKt.handleKeyWithCallback((a_2) target, (androidx.compose.runtime.n0_2) extra, (P.z_2) value);
        }
    }
}
