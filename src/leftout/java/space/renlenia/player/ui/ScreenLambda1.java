package space.renlenia.player.ui;

import N2.c_2;

import androidx.compose.foundation.lazy.A_2;
import androidx.compose.foundation.pager.b_2;

import java.util.List;
import java.util.Map;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

/**
 * Holds a list and four untyped values whose meaning depends on kind, and on a one-argument invoke
 * casts them for one of three targets. The list is always passed first.
 */
public final class ScreenLambda1 implements A2.l_2 {
    public final int kind;

    public final List items;

    public final Object model;

    public final Object channel;

    public final Object stateA;

    public final Object stateB;

    public ScreenLambda1(List items, Object model, Object channel, Object stateA, Object stateB, int kind) {
        this.kind = kind;
        this.items = items;
        this.model = model;
        this.channel = channel;
        this.stateA = stateA;
        this.stateB = stateB;
    }

    @Override
    public final Object invoke(Object value) {
        int position;
        // Kind 0 treats the argument as an A_2 scope and model as a view model; kind 1 unboxes the
        // argument as an int position and treats model as a List and the other three fields as
        // k0_2; any other kind reads channel as a Map, stateA as a pager b_2 and stateB as a c_2.
        switch (kind) {
            case 0:
                A_2 scope = (A_2) value;
                Channel channel = (Channel) this.channel;
                androidx.compose.runtime.n0_2 stateA = (androidx.compose.runtime.n0_2) this.stateA;
                return PlayerScreenKt.M(items, (RenleNiaViewModel) model, channel, stateA, (androidx.compose.runtime.n0_2) stateB, scope);
            case 1:
                // Unboxing a null argument here throws NullPointerException.
                position = (Integer) value;
                return PlayerScreenKt.g0(items, (List) model, (androidx.compose.runtime.k0_2) this.channel, (androidx.compose.runtime.k0_2) this.stateA, (androidx.compose.runtime.k0_2) stateB, position);
            default:
                c_2 stateB = (c_2) this.stateB;
                scope = (A_2) value;
                return ScreensKt.I5(items, (RenleNiaViewModel) model, (Map) this.channel, (b_2) this.stateA, stateB, scope);
        }
    }
}
