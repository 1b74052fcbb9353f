/*
 * Turns one invoke argument into a call on PlayerScreenKt or ScreensKt, choosing the target by
 * kind and recasting the two stored objects to suit it. Because the fields are untyped, whoever
 * creates the object must pair each kind with matching objects. For example, kind 1 needs a
 * RenleNiaViewModel and a Channel, and kind 2 needs a RenleNiaViewModel and a List. A mismatch
 * only shows up as a ClassCastException when invoke runs.
 */
package space.renlenia.player.ui;

import java.util.List;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;
import space.renlenia.player.data.Programme;

public final class ListItemAction implements A2.l_2 {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * The parameter order is first, kind, second, which differs from the order of the field
     * declarations.
     */
    public ListItemAction(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object item) {
        switch (kind) {
            case 0: {
                androidx.compose.foundation.lazy.A_2 lazyScope = (androidx.compose.foundation.lazy.A_2) item;
                return PlayerScreenKt.buildItemListContent((p2.b_2) first, (androidx.compose.runtime.k0_2) this.second, lazyScope);
            }
            case 1: {
                Programme programme = (Programme) item;
                return PlayerScreenKt.onProgrammeSelected((RenleNiaViewModel) first, (Channel) this.second, programme);
            }
            case 2: {
                int index = (Integer) item;
                List list = (List) this.second;
                return ScreensKt.onListItemSelected((RenleNiaViewModel) first, list, index);
            }
            // Kind 3, and any other unmatched value, expects two n0_2 holders and a String
            // argument.
            default: {
                String text = (String) item;
                return ScreensKt.onTextChanged((androidx.compose.runtime.n0_2) first, (androidx.compose.runtime.n0_2) this.second, text);
            }
        }
    }
}
