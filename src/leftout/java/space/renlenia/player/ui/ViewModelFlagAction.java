/*
 * Holds the view model and a boolean, and on each call passes both to ScreensKt.onFlagApply,
 * onFlagToggle, onFlagSave or onFlagConfirm, chosen by kind.
 */
package space.renlenia.player.ui;

import callbacks.ValueSupplier;

import space.renlenia.player.RenleNiaViewModel;

public final class ViewModelFlagAction
    implements ValueSupplier
{
    public final int kind;

    public final boolean flag;

    public final RenleNiaViewModel viewModel;

    /**
     * The two-argument constructor fixes kind 1, so its instances always go to onFlagToggle.
     */
    public ViewModelFlagAction(RenleNiaViewModel taptvviewmodel, boolean flag1)
    {
        kind = 1;
        flag = flag1;
        viewModel = taptvviewmodel;
    }

    public ViewModelFlagAction(RenleNiaViewModel taptvviewmodel, boolean flag1, int i)
    {
        kind = i;
        viewModel = taptvviewmodel;
        flag = flag1;
    }

    @Override
    public final Object invoke()
    {
        // Kinds 0 to 2 have their own branches, and any other value, such as 3 or -1, goes to
        // onFlagConfirm.
        switch(kind)
        {
        case 0:
            return ScreensKt.onFlagApply(viewModel, flag);

        case 1:
            return ScreensKt.onFlagToggle(viewModel, flag);

        case 2:
            return ScreensKt.onFlagSave(viewModel, flag);

        default:
            return ScreensKt.onFlagConfirm(viewModel, flag);
        }
    }
}
