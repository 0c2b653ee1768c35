/*
 * One popup-dismiss listener serving two targets chosen by id: 0 treats the target as a BookViewer
 * and restarts toolbar auto-hiding, and any other id treats it as a MediaHotspotView and runs its
 * pending actions.
 */
package app.viewer.listeners;

import android.view.KeyEvent;
import android.widget.PopupWindow;

import com.ralralio.cotg.viewer.BookViewer;
import com.ralralio.media.MediaHotspotView;
import kotlin.jvm.internal.Intrinsics;

public final class DismissAction implements PopupWindow.OnDismissListener {
    public final int id;
    public final KeyEvent.Callback target;

    public DismissAction(KeyEvent.Callback callback, int i) {
        // The id must match the target's runtime class, or the cast in onDismiss throws
        // ClassCastException.
        this.id = i;
        this.target = callback;
    }

    @Override
    public final void onDismiss() {
        switch (this.id) {
            case 0:
                BookViewer bookViewer = (BookViewer) this.target;
                Intrinsics.checkNotNullParameter(bookViewer, "");
                bookViewer.startAutoHideToolbars();
                return;
            default:
                ((MediaHotspotView) this.target).runPendingActions();
                return;
        }
    }
}
