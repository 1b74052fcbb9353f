/*
 * Stores sixteen values for a list screen. When invoked with a lazy list scope, it forwards them
 * with that scope to ScreensKt.buildScreenListContent and returns the result. Apart from that one
 * forwarding call, no field is read, checked or changed.
 */
package space.renlenia.player.ui;

import A2.a_2;

import android.content.Context;

import java.util.ArrayList;

import space.renlenia.player.RenleNiaViewModel;

public final class FocusScreenAction implements A2.l_2 {
    public final RenleNiaViewModel viewModel;
    public final ArrayList items;
    public final boolean isEnabled;
    public final ArrayList groups;
    public final String title;
    public final androidx.compose.ui.focus.FocusRequester focusRequester;
    public final boolean isSelected;
    public final boolean isVisible;
    public final Context context;
    /**
     * onClick is only passed along; this class never calls it.
     */
    public final a_2 onClick;
    public final String subtitle;
    /**
     * Two FocusRequester fields are held, and each goes to its own argument slot. Swapping them at
     * construction would still compile, but each requester would reach the other's slot.
     */
    public final androidx.compose.ui.focus.FocusRequester focusRequesterB;
    public final int count;
    public final String query;
    public final androidx.compose.runtime.n0_2 state;
    public final String heading;

    /**
     * title, subtitle, query and heading are all Strings, and isEnabled, isSelected and isVisible
     * are all booleans. The compiler cannot catch a change of order within either group, so
     * callers must keep the declared order.
     */
    public FocusScreenAction(RenleNiaViewModel viewModel, ArrayList items, boolean isEnabled,
            ArrayList groups, String title, androidx.compose.ui.focus.FocusRequester focusRequester,
            boolean isSelected, boolean isVisible, Context context, a_2 onClick,
            String subtitle, androidx.compose.ui.focus.FocusRequester focusRequesterB, int count,
            String query, androidx.compose.runtime.n0_2 state, String heading) {
        this.viewModel = viewModel;
        this.items = items;
        this.isEnabled = isEnabled;
        this.groups = groups;
        this.title = title;
        this.focusRequester = focusRequester;
        this.isSelected = isSelected;
        this.isVisible = isVisible;
        this.context = context;
        this.onClick = onClick;
        this.subtitle = subtitle;
        this.focusRequesterB = focusRequesterB;
        this.count = count;
        this.query = query;
        this.state = state;
        this.heading = heading;
    }

    @Override
    public final Object invoke(Object scope) {
        // An argument of any other type throws ClassCastException here, before
        // buildScreenListContent runs.
        androidx.compose.foundation.lazy.A_2 lazyScope = (androidx.compose.foundation.lazy.A_2) scope;
        ArrayList items = this.items;
        ArrayList groups = this.groups;
        String query = this.query;
        androidx.compose.runtime.n0_2 state = this.state;
        return ScreensKt.buildScreenListContent(viewModel, items, isEnabled, groups, title, focusRequester, isSelected, isVisible,
                context, onClick, subtitle, focusRequesterB, count, query, state, heading, lazyScope);
    }
}
