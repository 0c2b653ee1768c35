/*
 * Runs one of four click actions chosen by kind, casting the two bound objects to the types that
 * kind needs: opening a URL through an activity, showing an activity's menu actions, passing the
 * clicked view and its holder to an item listener, or removing two views from layout. Each branch
 * checks its objects for null before use, so a listener built with a null or wrong-typed object
 * fails only when clicked.
 */
package app.listener;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;


import com.ralralio.cotg.AboutActivity;
import com.ralralio.cotg.library.LibraryBaseActivity;
import com.ralralio.cotg.library.LibraryItemViewHolder;

import kotlin.jvm.internal.Intrinsics;

/**
 * Listener with a pair of objects bound to it (e.g. Activity/Drawer).
 */
public final class PairClickListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick (1, 3, 4 or 5; other values do nothing), so first and second
     * must match that kind's types.
     */
    public final int kind;
    /**
     * Bound object whose role depends on kind: an activity, an item listener or a view.
     */
    public final Object first;
    public final Object second;

    /**
     * Stores the arguments without checking them, so a mismatch with kind surfaces as a
     * ClassCastException at click time.
     */
    public PairClickListener(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 1: {
                AboutActivity activity = (AboutActivity) this.first;
                String url = (String) this.second;
                // Throws if either bound object is null, before any intent is built.
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(url, "$url");
                activity.startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            }

            case 3: {
                LibraryBaseActivity activity = (LibraryBaseActivity) this.first;
                Menu menu = (Menu) this.second;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(menu, "$menu");
                activity.setActionsVisible(menu, true);
                return;
            }

            case 4: {
                LibraryItemViewHolder.ItemActionListener itemListener = (LibraryItemViewHolder.ItemActionListener) this.first;
                LibraryItemViewHolder holder = (LibraryItemViewHolder) this.second;
                Intrinsics.checkNotNullParameter(itemListener, "$itemListener");
                Intrinsics.checkNotNullParameter(holder, "this$0");
                // The clicked view itself is forwarded, so it must be non-null too.
                Intrinsics.checkNotNullExpressionValue(view, "view");
                itemListener.onInfoClick(view, holder);
                return;
            }

            case 5: {
                View titleView = (View) this.first;
                View spacerView = (View) this.second;
                Intrinsics.checkNotNullParameter(titleView, "$titleView");
                Intrinsics.checkNotNullParameter(spacerView, "$spacerView");
                // GONE, so both views stop taking layout space rather than just being hidden.
                titleView.setVisibility(View.GONE);
                spacerView.setVisibility(View.GONE);
                return;
            }
        }
    }
}
