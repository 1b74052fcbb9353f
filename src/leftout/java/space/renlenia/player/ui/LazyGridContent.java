/*
 * Supplies the content of a lazy grid. invoke receives a LazyGridScope and passes it, after the
 * stored items, view model, header flag, texts, loading and empty flags and three state holders,
 * to ScreensKt.lazyGridContent. The list is kept by reference and not copied here, so changes made
 * to it before invoke are seen by that call.
 */
package space.renlenia.player.ui;

import java.util.List;

import space.renlenia.player.RenleNiaViewModel;

public final class LazyGridContent implements A2.l_2 {
    public final List items;
    public final RenleNiaViewModel viewModel;
    public final boolean showHeader;
    public final String title;
    public final String subtitle;
    public final boolean isLoading;
    public final boolean isEmpty;
    public final androidx.compose.runtime.k0_2 gridState;
    public final androidx.compose.runtime.n0_2 selectedState;
    public final androidx.compose.runtime.n0_2 focusState;

    /**
     * isLoading and isEmpty are stored as given; this class does not check them against each other
     * or against the size of items.
     */
    public LazyGridContent(List items, RenleNiaViewModel viewModel, boolean showHeader, String title, String subtitle, boolean isLoading, boolean isEmpty, androidx.compose.runtime.k0_2 gridState, androidx.compose.runtime.n0_2 selectedState, androidx.compose.runtime.n0_2 focusState) {
        this.items = items;
        this.viewModel = viewModel;
        this.showHeader = showHeader;
        this.title = title;
        this.subtitle = subtitle;
        this.isLoading = isLoading;
        this.isEmpty = isEmpty;
        this.gridState = gridState;
        this.selectedState = selectedState;
        this.focusState = focusState;
    }

    @Override public final Object invoke(Object value) {
        // A scope of another type throws ClassCastException before any content is built.
        androidx.compose.foundation.lazy.grid.LazyGridScope scope = (androidx.compose.foundation.lazy.grid.LazyGridScope) value;
        List items = this.items;
        String title = this.title;
        androidx.compose.runtime.k0_2 gridState = this.gridState;
        androidx.compose.runtime.n0_2 selectedState = this.selectedState;
        return ScreensKt.lazyGridContent(items, viewModel, showHeader, title, subtitle, isLoading, isEmpty, gridState, selectedState, focusState, scope);
    }
}
