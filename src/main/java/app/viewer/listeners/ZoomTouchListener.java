/*
 * Touch listener that passes every event to the scale detector, then drives the book viewer's
 * toolbars and the thumbnail gallery. ACTION_DOWN cancels toolbar auto-hide, fades the gallery to
 * full opacity and marks thumbBrowserShown; ACTION_UP or ACTION_CANCEL restarts auto-hide.
 */
package app.viewer.listeners;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Gallery;

import com.ralralio.cotg.viewer.BookViewer;

import app.util.ViewUtilsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ZoomTouchListener implements View.OnTouchListener {
    public final BookViewer viewer;
    public final Gallery thumbBrowser;
    public final ScaleGestureDetector zoomDetector;

    public ZoomTouchListener(ScaleGestureDetector scaleGestureDetector, BookViewer bookViewer, Gallery gallery) {
        this.zoomDetector = scaleGestureDetector;
        this.viewer = bookViewer;
        this.thumbBrowser = gallery;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        ScaleGestureDetector scaleGestureDetector = this.zoomDetector;
        BookViewer bookViewer = this.viewer;
        Gallery gallery = this.thumbBrowser;
        Intrinsics.checkNotNullParameter(scaleGestureDetector, "$zoomDetector");
        Intrinsics.checkNotNullParameter(bookViewer, "");
        Intrinsics.checkNotNullParameter(gallery, "$thumbBrowser");
        // The detector sees every event, moves included, before any branching, so pinch gestures
        // are tracked regardless of action.
        scaleGestureDetector.onTouchEvent(motionEvent);
        int actionMasked = motionEvent.getActionMasked();
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            // A secondary finger lifting sends ACTION_POINTER_UP, which does not restart
            // auto-hide; only the final UP or a CANCEL does.
            if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                bookViewer.startAutoHideToolbars();
            }
        } else {
            bookViewer.cancelAutoHideToolbars();
            ViewUtilsKt.setAlphaAnimated(gallery, 1.0f, 0, null);
            bookViewer.thumbBrowserShown = true;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
