/*
 * Holds two n0_2 state objects. When invoked with a String, it passes both states and the string
 * to an updater chosen by variant: the folder name dialog, the parental PIN dialog or a generic
 * text input in ScreensKt.
 */
package space.renlenia.player.ui;

import androidx.compose.runtime.n0_2;

public final class StringInputHandler implements A2.l_2 {
    /** Selects which call {@link #invoke} makes. */
    public final int variant;
    public final n0_2 inputState;
    public final n0_2 relatedState;

    public StringInputHandler(n0_2 inputState, n0_2 relatedState, int variant) {
        this.variant = variant;
        this.inputState = inputState;
        this.relatedState = relatedState;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument is cast to String in every branch, so a non-String value throws
        // ClassCastException before any update.
        switch (this.variant) {
            case 0:
                return ScreensKt$FavFolderNameDialog$4.updateFolderName(this.inputState, this.relatedState, (String) obj);
            case 1:
                return ScreensKt$ParentalPinDialog$5.updatePinInput(this.inputState, this.relatedState, (String) obj);
            // Any variant other than 0 or 1 uses the generic updateTextInput.
            default:
                return ScreensKt.updateTextInput(this.inputState, this.relatedState, (String) obj);
        }
    }
}
