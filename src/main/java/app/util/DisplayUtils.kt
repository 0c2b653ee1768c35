/*
 * Reads the screen size and the system bar sizes for an activity, using the API available on each
 * Android version. Bar sizes come from the platform's dimension resources, looked up by name, and
 * any name that cannot be found yields 0. getNavigationBarSize combines the width and height, and
 * reports zero unless hasSoftKeys finds that the back or home key is missing.
 */
package app.util

import android.app.Activity
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.Surface
import kotlin.math.min

object DisplayUtils
{
    fun getScreenSize(activity: Activity): DisplayInsets {
        val point = Point()
        // From Android R, the size is the current window's bounds; earlier it is the display's
        // real size. If no display is available, the point stays 0 by 0.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
            activity.windowManager.currentWindowMetrics.run {
                point.x = bounds.width()
                point.y = bounds.height()
            }
        }
        else
            @Suppress( "deprecation" )
            getDisplayCompat(activity)?.getRealSize( point )

        return DisplayInsets( point.x, point.y )
    }

    fun getDisplayCompat(activity: Activity): Display? =
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.R )
            @Suppress( "deprecation" ) activity.windowManager?.defaultDisplay
        else activity.display

    fun getNavigationBarSize(activity: Activity, rotation: Int ) =
        if ( hasSoftKeys() )
            DisplayInsets(
                getNavigationBarWidth( activity, rotation ),
                getNavigationBarHeight( activity, rotation )
            )
        else DisplayInsets( 0, 0 )

    fun getNavigationBarWidth(activity: Activity, rotation: Int): Int
    {
        val resources = activity.resources

        // A width is looked up only when rotation is not ROTATION_90 and the screen is not large;
        // every other case gives 0.
        val id = if ( rotation != Surface.ROTATION_90 && !isLargeScreen( activity ) )
            resources.getIdentifier( "navigation_bar_width", "dimen", "android" )
        else
            0

        return if ( id > 0 ) resources.getDimensionPixelSize( id ) else 0
    }

    fun getNavigationBarHeight(activity: Activity, rotation: Int): Int {
        val resources = activity.resources

        // ROTATION_90 uses navigation_bar_height. A large screen in any other rotation uses the
        // landscape variant, and everything else gets 0.
        val id = if ( rotation == Surface.ROTATION_90 )
            resources.getIdentifier( "navigation_bar_height", "dimen", "android" )
        else if ( isLargeScreen( activity ) )
            resources.getIdentifier( "navigation_bar_height_landscape", "dimen", "android" )
        else
            0

        return if ( id > 0 ) resources.getDimensionPixelSize( id ) else 0
    }

    fun getStatusBarHeight(activity: Activity): Int {
        val resources = activity.resources

        val id = resources.getIdentifier( "status_bar_height", "dimen", "android" )
        return if ( id > 0 ) resources.getDimensionPixelSize( id ) else 0
    }

    fun hasSoftKeys(): Boolean {
        val hasBackKey = KeyCharacterMap.deviceHasKey( KeyEvent.KEYCODE_BACK )
        val hasHomeKey = KeyCharacterMap.deviceHasKey( KeyEvent.KEYCODE_HOME )

        return !hasBackKey || !hasHomeKey
    }

    fun isLargeScreen( activity: Activity ): Boolean {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getRealMetrics( metrics )

        // Smallest side in dp. For example, 1080 by 2340 pixels at density 2.625 gives about 411
        // dp, below 550, so the screen is not large.
        val smallestWidthDp = min(
            (metrics.widthPixels / metrics.density),
            (metrics.heightPixels / metrics.density)
        )

        return smallestWidthDp >= 550
    }
}
