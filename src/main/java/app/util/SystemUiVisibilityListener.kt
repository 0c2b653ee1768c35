/*
 * setSystemUiHidden records the requested state and sets the view's flags; when the system brings
 * the bars back while they are meant to be hidden, onSystemUiVisibilityChange restores the shown
 * flags and calls back with false. Each height getter returns 0 unless its include flag is set,
 * the context is an Activity and DisplayUtils.hasSoftKeys returns true.
 */
package app.util

import android.app.Activity
import android.view.View

/**
 * Hides and shows the system bars of a view and reports when the user brings them back.
 */
class SystemUiVisibilityListener(
    val view: View,
    val onVisibilityChanged: ((hidden: Boolean) -> Unit)?,
    val includeStatusBar: Boolean,
    val includeNavigationBar: Boolean
) : View.OnSystemUiVisibilityChangeListener {
    val statusBarHeight: Int
        get() {
            val context = view.context
            val activity = context as? Activity ?: return 0
            return if (includeStatusBar && DisplayUtils.hasSoftKeys()) DisplayUtils.getStatusBarHeight(activity) else 0
        }
    val navigationBarHeight: Int
        get() {
            val context = view.context
            val activity = context as? Activity ?: return 0
            val orientation = activity.resources.configuration.orientation
            return if (includeNavigationBar && DisplayUtils.hasSoftKeys()) DisplayUtils.getNavigationBarHeight(activity, orientation) else 0
        }
    /**
     * Holds the last requested state, not what the system currently shows.
     */
    var isSystemUiHidden: Boolean = false
        private set


    fun setSystemUiHidden(hide: Boolean) {
        this.isSystemUiHidden = hide

        view.systemUiVisibility = when (hide) {
            // Both branches keep the stable, fullscreen-layout flags so content stays laid out
            // behind the bars; only hiding adds HIDE_NAVIGATION, FULLSCREEN and IMMERSIVE.
            true -> View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or                  // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN or                       // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE
            else   -> View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    override fun onSystemUiVisibilityChange(visibility: Int) {
        // the system bars were brought back while they were meant to be hidden
        if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 && isSystemUiHidden) {
            // Resets the flags and isSystemUiHidden before the callback runs.
            setSystemUiHidden(false)
            this.onVisibilityChanged?.invoke(false)
        }
    }
}
