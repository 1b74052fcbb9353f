/*
 * Supplies the content of a lazy list. invoke casts its argument to LazyListScope and passes it,
 * after the sixteen stored values, to ScreensKt.lazyItemsContent. Those values include the item
 * and group lists, the query, two focus requesters, a Context, a click callback, the selected
 * index and a list state holder. None of them is read or changed here.
 */
package space.renlenia.player.ui;

import A2.a_2;

import android.content.Context;

import androidx.compose.foundation.lazy.LazyListScope;
import androidx.compose.ui.focus.FocusRequester;

import java.util.ArrayList;

import space.renlenia.player.RenleNiaViewModel;

public final class LazyItemsContent implements A2.l_2 {
    public final RenleNiaViewModel viewModel;
    /**
     * Both lists are kept by reference, so entries added to items or groups before invoke show up
     * in that call.
     */
    public final ArrayList items;
    public final boolean showHeader;
    public final ArrayList groups;
    public final String query;
    public final FocusRequester focusRequester;
    public final boolean isLoading;
    public final boolean isEmpty;
    public final Context context;
    public final a_2 onItemClick;
    public final String title;
    public final FocusRequester nextFocusRequester;
    /**
     * selectedIndex is an int captured at construction and does not follow later selection
     * changes; a different index needs a new instance.
     */
    public final int selectedIndex;
    public final String category;
    public final androidx.compose.runtime.n0_2 listState;
    public final String emptyText;

    /**
     * focusRequester and nextFocusRequester share a type, as do the four Strings query, title,
     * category and emptyText. Swapping two of them compiles but routes focus or text wrongly.
     */
    public LazyItemsContent(RenleNiaViewModel viewModel, ArrayList items, boolean showHeader, ArrayList groups, String query, FocusRequester focusRequester, boolean isLoading, boolean isEmpty, Context context, a_2 onItemClick, String title, FocusRequester nextFocusRequester, int selectedIndex, String category, androidx.compose.runtime.n0_2 listState, String emptyText) {
        this.viewModel = viewModel;
        this.items = items;
        this.showHeader = showHeader;
        this.groups = groups;
        this.query = query;
        this.focusRequester = focusRequester;
        this.isLoading = isLoading;
        this.isEmpty = isEmpty;
        this.context = context;
        this.onItemClick = onItemClick;
        this.title = title;
        this.nextFocusRequester = nextFocusRequester;
        this.selectedIndex = selectedIndex;
        this.category = category;
        this.listState = listState;
        this.emptyText = emptyText;
    }

    @Override public final Object invoke(Object value) {
        LazyListScope scope = (LazyListScope) value;
        ArrayList items = this.items;
        ArrayList groups = this.groups;
        String category = this.category;
        androidx.compose.runtime.n0_2 listState = this.listState;
        return ScreensKt.lazyItemsContent(viewModel, items, showHeader, groups, query, focusRequester, isLoading, isEmpty, context, onItemClick, title, this.nextFocusRequester, selectedIndex, category, listState, emptyText, scope);
    }
}
