/*
 * Stores three untyped values and a variant. On a no-argument invoke it casts them to the
 * parameter types of one of five static calls and runs that call. Nothing is checked at
 * construction, so callers must place values that match the chosen variant's casts. For example,
 * variant 3 expects a Channel in target and n0_2 values in argument and state.
 */
package space.renlenia.player.ui;

import A2.a_2;
import A2.l_2;

import android.content.Context;

import androidx.compose.runtime.n0_2;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class MultiActionThunk implements a_2 {
    /** Selects which call {@link #invoke} makes. */
    public final int variant;
    public final Object target;
    public final Object argument;
    public final Object state;

    public MultiActionThunk(Object target, Object argument, Object state, int variant) {
        this.variant = variant;
        this.target = target;
        this.argument = argument;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                // Variant 0 needs a RenleNiaViewModel, a String item id and an a_2 action, in that
                // slot order.
                return ScreensKt$FavFolderItemMenu$4.onFolderOptionApplied((RenleNiaViewModel) this.target, (String) this.argument, (a_2) this.state);
            case 1:
                return ScreensKt$FavFolderNameDialog$1.submitFolderName((l_2) this.target, (n0_2) this.argument, (n0_2) this.state);
            case 2:
                return ScreensKt$GroupRenameDialog$2.submitGroupRename((RenleNiaViewModel) this.target, (String) this.argument, (n0_2) this.state);
            case 3:
                return PlayerScreenKt.channelStateAction((Channel) this.target, (n0_2) this.argument, (n0_2) this.state);
            // Variants 4 and above, and negative values, land here and need a Context in target.
            default:
                return ScreensKt.contextStateAction((Context) this.target, (n0_2) this.argument, (n0_2) this.state);
        }
    }
}
