/*
 * Feeds pinch gestures from a ScaleGestureDetector into a PageSurfaceView. Each event's scale
 * factor and the focus point's movement since the last event go into a single applyScale call.
 */
package app.viewer

import android.view.ScaleGestureDetector

class PinchZoomListener(
    private val view: PageSurfaceView
): ScaleGestureDetector.OnScaleGestureListener {
    private var lastFocusX: Float = 0f
    private var lastFocusY: Float = 0f
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val scaleFactor = detector.scaleFactor
        val focusX = detector.focusX
        val focusY = detector.focusY
        // Focus movement pans while scaling; e.g. focus going from (100, 200) to (110, 195) passes
        // a shift of (10, -5).
        if (view.applyScale(focusX, focusY, focusX - lastFocusX, focusY - lastFocusY, scaleFactor))
            view.onViewMatrixSettled()
        lastFocusX = focusX
        lastFocusY = focusY
        view.dragging = true
        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        lastFocusX = detector.focusX
        lastFocusY = detector.focusY
        return true
    }

    /**
     * Settling here and clearing dragging keeps the view's ACTION_UP handling from settling the
     * same gesture again.
     */
    override fun onScaleEnd(detector: ScaleGestureDetector) {
        if (view.dragging) {
            if (view.adjustAndRefresh())
                view.onViewMatrixSettled()
            view.dragging = false
        }
    }
}
