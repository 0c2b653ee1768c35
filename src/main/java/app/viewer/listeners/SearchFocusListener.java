/*
 * Reacts to focus changes on the search panel. On gaining focus it scrolls the result list to the
 * selected index when that index is in range, and shows the popover if there are results. On
 * losing focus it dismisses the popover and records the current uptime in lastUpdateTime.
 */
package app.viewer.listeners;

import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralralio.cotg.viewer.SearchPanel;
import com.objectiflune.captureonthego.R;

import app.util.PopoverWindow;
import kotlin.jvm.internal.Intrinsics;

public final class SearchFocusListener implements View.OnFocusChangeListener {
    public final SearchPanel panel;
    public final PopupWindow popover;

    public SearchFocusListener(SearchPanel searchPanel, PopoverWindow popoverWindow) {
        this.panel = searchPanel;
        this.popover = popoverWindow;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        SearchPanel searchPanel = this.panel;
        PopupWindow popupWindow = this.popover;
        Intrinsics.checkNotNullParameter(searchPanel, "");
        Intrinsics.checkNotNullParameter(popupWindow, "$popover");
        if (z) {
            // The range check skips scrolling for -1 or a stale index, for example selectedIndex 3
            // with only 2 results.
            if (searchPanel.selectedIndex >= 0 && searchPanel.selectedIndex < searchPanel.results.size()) {
                View view2 = searchPanel.panelView;
                Object findViewById = view2 != null ? view2.findViewById(R.id.list_result) : null;
                // If the panel view is null or the id does not resolve to a ListView, the scroll
                // is skipped.
                if (!(findViewById instanceof ListView)) {
                    findViewById = null;
                }
                ListView listView = (ListView) findViewById;
                if (listView != null) {
                    listView.smoothScrollToPosition(searchPanel.selectedIndex);
                }
            }
            // With no results the popover stays hidden even though focus was gained.
            if (!searchPanel.results.isEmpty()) {
                searchPanel.showPopover();
                return;
            }
            return;
        }
        popupWindow.dismiss();
        // SystemClock.uptimeMillis counts since boot excluding deep sleep, so lastUpdateTime is
        // not a wall-clock time.
        searchPanel.lastUpdateTime = SystemClock.uptimeMillis();
    }
}
