/*
 * Book info activity whose window, on large screens, is made square at start and after each
 * configuration change; back simply finishes it.
 */
package com.ralralio.cotg.store

import android.content.res.Configuration
import android.graphics.Rect
import android.view.ViewTreeObserver
import app.util.DisplayUtils
import kotlin.math.min

class BundleInfoViewDialog : BundleInfoViewActivity() {
    override fun onBackPressed() {
        finish()
    }

    /**
     * Subtracts the navigation bar from the visible frame and uses the smaller side: 1200×800 with
     * a 0×48 bar gives 1200×752, so a 752×752 window.
     */
    fun fitSquareWindow(orientation: Int) {
        val rect = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rect)
        val navBar = DisplayUtils.getNavigationBarSize(this, orientation)
        rect.right -= navBar.width
        rect.bottom -= navBar.height

        val smallerSide = min(rect.width(), rect.height())
        window.setLayout(smallerSide, smallerSide)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (DisplayUtils.isLargeScreen(this)) {
            val decorView = window.decorView
            decorView.viewTreeObserver.run {
                addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener removes itself, so it resizes once, on the first layout
                        // after the change, when the frame reflects the new orientation.
                        removeOnGlobalLayoutListener(this)
                        fitSquareWindow(newConfig.orientation)
                    }
                })
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (DisplayUtils.isLargeScreen(this)) {
            fitSquareWindow(resources.configuration.orientation)
        }
    }
}
