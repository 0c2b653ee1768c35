/*
 * Forwards UI visibility to the activity's uiCallback as the inverted hidden flag, and reports
 * status and navigation bar heights as the two flag values, or 0 when there is no uiCallback.
 */
package com.ralralio.media

class FullscreenUiCallback(private val activity: FSPlayerActivity) : MediaHotspotView.UiProfileRequestCallback {

    override fun setUiVisible(visible: Boolean) {
        activity.uiCallback?.setSystemUiHidden(!visible)
    }

    override fun getUiFlags(): Int {
        return activity.uiCallback?.statusBarHeight ?: 0
    }

    override fun getSystemUiFlags(): Int {
        return activity.uiCallback?.navigationBarHeight ?: 0
    }
}
