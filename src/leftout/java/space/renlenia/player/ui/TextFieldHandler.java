/*
 * Forwards a P_2 value, together with the stored view model and query holder, to
 * ScreensKt.onSearchAction when kind is 0, or to onSubmitAction otherwise.
 */
package space.renlenia.player.ui;

import space.renlenia.player.RenleNiaViewModel;

public final class TextFieldHandler implements A2.l_2 {
    public final int kind;
    public final RenleNiaViewModel viewModel;
    public final androidx.compose.runtime.n0_2 queryState;

    public TextFieldHandler(RenleNiaViewModel viewModel, androidx.compose.runtime.n0_2 queryState, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
        this.queryState = queryState;
    }

    @Override
    public final Object invoke(Object value) {
        int kind = this.kind;
        // The cast runs before the switch, so both branches need a P_2 argument, and any other
        // type throws ClassCastException.
        androidx.compose.foundation.text.P_2 textValue = (androidx.compose.foundation.text.P_2) value;
        switch (kind) {
            case 0:
                return ScreensKt.onSearchAction(viewModel, queryState, textValue);
            default:
                return ScreensKt.onSubmitAction(viewModel, queryState, textValue);
        }
    }
}
