/*
 * A stateless single-argument function that routes its input to one of eight builders by kind,
 * from the ScreensKt$ menu helpers through PlayerScreenKt.buildPlayerPanel to
 * ScreensKt.buildCloseIcon. Only kind is stored, so instances capture no other values.
 */
package space.renlenia.player.ui;

import android.content.Context;

import androidx.compose.ui.focus.c_2;

import space.renlenia.player.data.FavFolder;

public final class MenuItemLambda implements A2.l_2 {
    public final int kind;

    public MenuItemLambda(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kind 4 alone expects a Context and kind 6 a FavFolder. Every other kind, including any
        // value outside 0..7, casts its input to c_2.
        switch (this.kind) {
            case 0:
                return ScreensKt$FavFolderItemMenu$4.apply((c_2) obj);
            case 1:
                return ScreensKt$FavFolderPickSheet$3.apply((c_2) obj);
            case 2:
                return ScreensKt$InfoOverlay$1.apply((c_2) obj);
            case 3:
                return PlayerScreenKt.buildPlayerPanel((c_2) obj);
            case 4:
                return ScreensKt.contextBanner((Context) obj);
            case 5:
                return ScreensKt.buildTitle((c_2) obj);
            case 6:
                return ScreensKt.buildTip((FavFolder) obj);
            default:
                return ScreensKt.buildCloseIcon((c_2) obj);
        }
    }
}
