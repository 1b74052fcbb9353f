/*
 * Wraps one Compose state holder into a one-argument callback. invoke casts its argument to the
 * type the handler chosen by kind expects, then forwards it with the state. The same class thus
 * serves text changes, key handlers, a tap handler and a focus handler.
 */
package space.renlenia.player.ui;

import Q.c_2;

// One class for several callbacks on a single state; kind picks the target.
public final class DialogActionHandler implements A2.l_2 {
    public final int kind;
    public final androidx.compose.runtime.n0_2 state;

    public DialogActionHandler(androidx.compose.runtime.n0_2 state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    /**
     * The cast follows kind: kinds 1, 2, 12 and 13 need a String; kinds 3 to 7, 9 to 11 and the
     * default need a P.z_2; kind 0 needs a Q.c_2 and kind 8 a focus c_2. A value of another type
     * throws ClassCastException.
     */
    @Override public final Object invoke(Object value) {
        switch (kind) {
            case 0:
                return PlayerScreenKt$PlayerScreen$46$13$1.onOverlayTap(state, (c_2) value);
            case 1:
                return ScreensKt$ChannelRenameDialog$4.onNameChange(state, (String) value);
            case 2:
                return ScreensKt$GroupRenameDialog$5.onNameChange(state, (String) value);
            case 3:
                return ScreensKt$InfoOverlay$1.onKeyEvent(state, (P.z_2) value);
            case 4:
                return ScreensKt.onChannelListKey(state, (P.z_2) value);
            case 5:
                return ScreensKt.onGroupListKey(state, (P.z_2) value);
            case 6:
                return ScreensKt.onGuideKey(state, (P.z_2) value);
            case 7:
                return ScreensKt.onDialogKey(state, (P.z_2) value);
            case 8:
                return ScreensKt.onFocusChanged(state, (androidx.compose.ui.focus.c_2) value);
            case 9:
                return ScreensKt.onMenuKey(state, (P.z_2) value);
            case 10:
                return ScreensKt.onSearchKey(state, (P.z_2) value);
            case 11:
                return ScreensKt.onSettingsKey(state, (P.z_2) value);
            case 12:
                return ScreensKt.onQueryChange(state, (String) value);
            case 13:
                return ScreensKt.onTextChange(state, (String) value);
            // Any kind not listed above, such as 14 or a negative number, reaches onGridKey.
            default:
                return ScreensKt.onGridKey(state, (P.z_2) value);
        }
    }
}
