/*
 * Captures a folder selection, an expanded flag, an Android Context, a view model and a callback,
 * and on invoke forwards all five, in that order, to the b function of one of four
 * ScreensKt$FolderColumn classes.
 */
package space.renlenia.player.ui;

import A2.a_2;

import android.content.Context;

import space.renlenia.player.FolderSel;
import space.renlenia.player.RenleNiaViewModel;

public final class FolderColumnAction implements a_2 {
    public final int kind;
    public final FolderSel folderSel;
    public final boolean expanded;
    public final Context context;
    public final RenleNiaViewModel viewModel;
    public final a_2 callback;

    public FolderColumnAction(FolderSel folderSel, boolean expanded, Context context, RenleNiaViewModel viewModel, a_2 callback, int kind) {
        this.kind = kind;
        this.folderSel = folderSel;
        this.expanded = expanded;
        this.context = context;
        this.viewModel = viewModel;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 and 1 go to the FolderColumn$3 classes and 2 to FolderColumn$4$1$1; any other
        // value, such as 3 or 7, reaches FolderColumn$4$1$3.
        switch (this.kind) {
            case 0: return ScreensKt$FolderColumn$3$1$1.b(this.folderSel, this.expanded, this.context, this.viewModel, this.callback);
            case 1: return ScreensKt$FolderColumn$3$1$3.b(this.folderSel, this.expanded, this.context, this.viewModel, this.callback);
            case 2: return ScreensKt$FolderColumn$4$1$1.b(this.folderSel, this.expanded, this.context, this.viewModel, this.callback);
            default: return ScreensKt$FolderColumn$4$1$3.b(this.folderSel, this.expanded, this.context, this.viewModel, this.callback);
        }
    }
}
