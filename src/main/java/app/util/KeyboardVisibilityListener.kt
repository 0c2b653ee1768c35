/*
 * Guesses soft keyboard visibility on each layout pass from the gap between the root view's bottom
 * and the visible window frame, and invokes the callback only when the state flips.
 */
package app.util

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

class KeyboardVisibilityListener : ViewTreeObserver.OnGlobalLayoutListener {
    var rootView: View? = null
    var onKeyboardVisibilityChanged: ((open: Boolean, heightDelta: Int) -> Unit)? = null
    var previousHeight = 0
    var isKeyboardOpen = false
    val visibleFrame = Rect()
    var density = 1f

    override fun onGlobalLayout() {
        val view = rootView ?: return
        view.getWindowVisibleDisplayFrame(visibleFrame)
        val heightDiff = view.bottom - visibleFrame.bottom
        // The threshold scales with density: at 2.0, a gap over 200 px counts as open.
        if (heightDiff > 100 * density) {
            // if more than 100 pixels, its probably a keyboard...
            if (!isKeyboardOpen) {
                isKeyboardOpen = true
                onKeyboardVisibilityChanged?.invoke(true, heightDiff - previousHeight)
            }
        } else {
            // The closed-state gap is the baseline, so a gap of 900 over a baseline of 100 reports
            // 800.
            previousHeight = heightDiff
            if (isKeyboardOpen) {
                isKeyboardOpen = false
                onKeyboardVisibilityChanged?.invoke(false, 0)
            }
        }
    }
}
