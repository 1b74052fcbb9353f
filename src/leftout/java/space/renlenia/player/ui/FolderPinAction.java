package space.renlenia.player.ui;

import A2.a_2;

import android.content.Context;

import space.renlenia.player.FolderSel;
import space.renlenia.player.RenleNiaViewModel;

/**
 * Serves two call shapes through one set of fields: folder actions that take a selection, a
 * context and a callback, and a parental PIN action that takes three state holders. The fields are
 * typed Object so that either constructor can fill them, and invoke casts them back according to
 * kind.
 */
public final class FolderPinAction implements a_2 {
    public final int kind;

    public final Object primary;

    public final boolean flag;

    public final Object context;

    public final RenleNiaViewModel viewModel;

    public final Object callback;

    /**
     * For this form, the casts in invoke succeed only with kinds 0 and 1; any other kind takes the
     * default branch, which casts these fields to n0_2.
     */
    public FolderPinAction(FolderSel primary, boolean flag, Context context, RenleNiaViewModel viewModel, a_2 callback, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.flag = flag;
        this.context = context;
        this.viewModel = viewModel;
        this.callback = callback;
    }

    /**
     * Fixes kind at 2 and stores the three state holders in primary, context and callback, so
     * invoke passes them to ParentalPinDialog$2 in that order.
     */
    public FolderPinAction(RenleNiaViewModel viewModel, boolean flag, androidx.compose.runtime.n0_2 primary, androidx.compose.runtime.n0_2 context, androidx.compose.runtime.n0_2 callback) {
        this.kind = 2;
        this.viewModel = viewModel;
        this.flag = flag;
        this.primary = primary;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // The flag and the view model are typed fields and never need a cast; only the three
        // Object fields are cast, and the cast type depends on the branch.
        switch (kind) {
            case 0: return ScreensKt$FolderColumn$3$1$2.b((FolderSel) primary, flag, (Context) context, viewModel, (a_2) callback);
            case 1: return ScreensKt$FolderColumn$4$1$2.b((FolderSel) primary, flag, (Context) context, viewModel, (a_2) callback);
            default: return ScreensKt$ParentalPinDialog$2.b(viewModel, flag, (androidx.compose.runtime.n0_2) primary, (androidx.compose.runtime.n0_2) context, (androidx.compose.runtime.n0_2) callback);
        }
    }
}
