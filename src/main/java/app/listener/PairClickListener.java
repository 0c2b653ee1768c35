package app.listener;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.ralralio.cordova.graphicannot.EditAnnotationHandler;
import com.ralralio.cordova.graphicannot.EditableDrawView;
import com.ralralio.cordova.graphicannot.EditablePageAdapter;
import com.ralralio.cotg.AboutActivity;
import com.ralralio.cotg.MainActivity;
import com.ralralio.cotg.library.LibraryBaseActivity;
import com.ralralio.cotg.library.LibraryItemViewHolder;
import com.ralralio.cotg.store.CategoryViewFragment;
import com.ralralio.cotg.store.DepotAdapter;

import kotlin.jvm.internal.Intrinsics;

/**
 * Listener with a pair of objects bound to it (e.g. Activity/Drawer).
 */
public final class PairClickListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick; values other than 0 to 5 fall to the DepotAdapter branch, so
     * first and second must match that kind's types.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public PairClickListener(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                EditAnnotationHandler annotationHandler = (EditAnnotationHandler) this.first;
                androidx.appcompat.view.ActionMode mode = (androidx.appcompat.view.ActionMode) this.second;
                Intrinsics.checkNotNullParameter(annotationHandler, "this$0");
                ViewGroup container = annotationHandler.pageContainer;
                EditableDrawView drawView;
                // Short-circuits: with no container, no draw view or an active tool that declines,
                // mode.c() runs; the container is assumed to be a PageView2.
                boolean isActive = container != null && (drawView = ((EditablePageAdapter.PageView2) container).getDrawView()) != null && drawView.activeTool.handleClose();
                if (!isActive) {
                    mode.finish();
                }
                return;
            }

            case 1: {
                AboutActivity activity = (AboutActivity) this.first;
                String url = (String) this.second;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // The url is checked before Uri.parse and opened as an ACTION_VIEW intent.
                Intrinsics.checkNotNullParameter(url, "$url");
                activity.startActivitySafely(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                return;
            }

            case 2: {
                DrawerLayout drawer = (DrawerLayout) this.first;
                MainActivity activity = (MainActivity) this.second;
                MainActivity.onDrawerEntryClicked(view, drawer, activity);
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
                Intrinsics.checkNotNullExpressionValue(view, "view");
                itemListener.onInfoClick(view, holder);
                return;
            }

            case 5: {
                View titleView = (View) this.first;
                View spacerView = (View) this.second;
                Intrinsics.checkNotNullParameter(titleView, "$titleView");
                Intrinsics.checkNotNullParameter(spacerView, "$spacerView");
                // 8 is View.GONE, so both views stop taking layout space rather than just being
                // hidden.
                titleView.setVisibility(8);
                spacerView.setVisibility(8);
                return;
            }

            default: {
                DepotAdapter.ViewHolder holder = (DepotAdapter.ViewHolder) this.first;
                String title = (String) this.second;
                DepotAdapter.ViewHolder.startDownload(holder, title, view);
                return;
            }
        }
    }
}
