/*
 * Captures the state for one of two ScreensKt row builders and runs it when invoked with an A_2
 * argument. Each constructor sets kind itself: the channel-row form sets 0 and the group-row form
 * sets 1. owner and subject are untyped slots whose contents depend on kind, and invoke casts them
 * back.
 */
package space.renlenia.player.ui;

import android.content.Context;

import androidx.compose.foundation.lazy.A_2;
import androidx.compose.runtime.k0_2;
import androidx.compose.runtime.n0_2;

import java.util.List;
import java.util.Map;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class ListRowLambda implements A2.l_2 {
    public final Object owner;
    public final Object subject;
    public final RenleNiaViewModel viewModel;
    public final List items;
    public final k0_2 state;
    public final boolean flag;
    public final n0_2 scope;
    public final int kind;

    /**
     * Group-row form: subject holds the Map and owner holds the Context. Unlike the other
     * constructor, flag comes second here, so the two are not interchangeable by position.
     */
    public ListRowLambda(List list, boolean z, RenleNiaViewModel renleNiaViewModel, Map map, Context context, k0_2 mutableStateA, n0_2 mutableStateB) {
        this.kind = 1;
        this.items = list;
        this.flag = z;
        this.viewModel = renleNiaViewModel;
        this.subject = map;
        this.owner = context;
        this.state = mutableStateA;
        this.scope = mutableStateB;
    }

    /**
     * Channel-row form: subject holds the Channel and owner holds the TapPalette, matching the
     * casts made for kind 0 in invoke.
     */
    public ListRowLambda(List items, RenleNiaViewModel viewModel, Channel channel, TapPalette palette, boolean z, k0_2 state, n0_2 scope) {
        this.kind = 0;
        this.items = items;
        this.viewModel = viewModel;
        this.subject = channel;
        this.owner = palette;
        this.flag = z;
        this.state = state;
        this.scope = scope;
    }

    @Override
    public final Object invoke(Object obj) {
        // Both branches pass items, viewModel, state and scope, but in different positions:
        // buildGroupRow receives flag second, while buildChannelRow receives it fifth.
        switch (this.kind) {
            case 0:
                return ScreensKt.buildChannelRow(this.items, this.viewModel, (Channel) this.subject, (TapPalette) this.owner, this.flag, this.state, this.scope, (A_2) obj);
            default:
                return ScreensKt.buildGroupRow(this.items, this.flag, this.viewModel, (Map) this.subject, (Context) this.owner, this.state, this.scope, (A_2) obj);
        }
    }
}
