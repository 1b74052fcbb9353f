/*
 * Freezes a view model, an item id, a target FavFolder, a follow-up a_2 action, a label and two
 * flags at construction. On each no-argument invoke it passes all seven unchanged to
 * ScreensKt$FavFolderPickSheet$3.pickFolder and returns that result.
 */
package space.renlenia.player.ui;

import A2.a_2;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.FavFolder;

public final class FavFolderPickAction implements a_2 {
    public final boolean flag;
    public final boolean otherFlag;
    public final RenleNiaViewModel viewModel;
    public final String itemId;
    public final FavFolder folder;
    public final a_2 action;
    public final String label;

    public FavFolderPickAction(boolean flag, boolean otherFlag, RenleNiaViewModel viewModel, String itemId, FavFolder folder, a_2 action, String label) {
        this.flag = flag;
        this.otherFlag = otherFlag;
        this.viewModel = viewModel;
        this.itemId = itemId;
        this.folder = folder;
        this.action = action;
        this.label = label;
    }

    @Override
    public final Object invoke() {
        // Every field is final, so repeated invokes send the same values each time.
        return ScreensKt$FavFolderPickSheet$3.pickFolder(this.flag, this.otherFlag, this.viewModel, this.itemId, this.folder, this.action, this.label);
    }
}
