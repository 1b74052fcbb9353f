/*
 * Captures the arguments of one of three deferred calls and runs that call on a no-argument
 * invoke. Each constructor fixes the variant and stores its arguments in the shared slots subject,
 * detail, flag and extra. invoke casts those slots back to the types that constructor took. The
 * slot arrangement differs per variant, so the casts in invoke must stay in step with the
 * constructors.
 */
package space.renlenia.player.ui;

import A2.a_2;
import A2.l_2;

import androidx.compose.runtime.j0_2;
import androidx.compose.runtime.n0_2;

import space.renlenia.player.RenleNiaViewModel;

public final class DialogActionThunk implements a_2 {
    /** Selects which call {@link #invoke} makes. */
    public final int variant;
    public final Object subject;
    public final Object detail;
    public final boolean flag;
    public final Object extra;

    /**
     * Variant 0 stores the view model in subject, the item id in detail and the label in extra.
     */
    public DialogActionThunk(RenleNiaViewModel viewModel, String itemId, boolean flag, String label) {
        this.variant = 0;
        this.subject = viewModel;
        this.detail = itemId;
        this.flag = flag;
        this.extra = label;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return ScreensKt$FavFolderPickSheet$3.applyFolderPick((RenleNiaViewModel) this.subject, (String) this.detail, this.flag, (String) this.extra);
            case 1:
                // Variant 1 keeps the callback in subject, the n0_2 state in detail and the j0_2
                // state in extra, and passes the flag first.
                return PlayerScreenKt.applySelection(this.flag, (l_2) this.subject, (n0_2) this.detail, (j0_2) this.extra);
            // Only variant 2 reaches this branch, because the three constructors set only 0, 1 and
            // 2. Here detail holds the e.g_2 launcher and extra the n0_2 state.
            default:
                return ScreensKt.launchModelRequest((RenleNiaViewModel) this.subject, this.flag, (e.g_2) this.detail, (n0_2) this.extra);
        }
    }

    public DialogActionThunk(boolean flag, l_2 callback, n0_2 state, j0_2 intState) {
        this.variant = 1;
        this.flag = flag;
        this.subject = callback;
        this.detail = state;
        this.extra = intState;
    }

    public DialogActionThunk(RenleNiaViewModel viewModel, boolean flag, e.g_2 launcher, n0_2 state) {
        this.variant = 2;
        this.subject = viewModel;
        this.flag = flag;
        this.detail = launcher;
        this.extra = state;
    }
}
