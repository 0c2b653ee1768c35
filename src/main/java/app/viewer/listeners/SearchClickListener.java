/*
 * Click listener for one search result: it selects the result at the stored index on the panel,
 * then clears focus from the panel's search view when one exists.
 */
package app.viewer.listeners;

import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.ralralio.cotg.viewer.SearchPanel;
import kotlin.jvm.internal.Intrinsics;

public final class SearchClickListener implements View.OnClickListener {
    public final int index;
    public final SearchPanel panel;

    public SearchClickListener(SearchPanel searchPanel, int i) {
        this.panel = searchPanel;
        // The index is fixed at construction, so each result needs its own listener.
        this.index = i;
    }

    @Override
    public final void onClick(View view) {
        SearchPanel searchPanel = this.panel;
        int i = this.index;
        Intrinsics.checkNotNullParameter(searchPanel, "");
        searchPanel.selectResult(i);
        SearchView searchView = searchPanel.searchView;
        // searchView may be null, in which case only the selection happens.
        if (searchView != null) {
            searchView.clearFocus();
        }
    }
}
