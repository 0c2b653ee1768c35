/*
 * Callbacks through which a page view reports taps, hotspot taps and double taps.
 */
package com.ralralio.pdfview

import android.graphics.Point
import android.view.View
import app.links.Hotspot

interface PageActionListener {
    fun onPageTapped(
        page: PageView?,
        view: View?,
        location: Point?,
        tactileZone: PageView.TactileZone?
    )
    fun onHotspotTapped(link: Hotspot?, pageView: PageView?)
    /**
     * Returning true marks the double tap as handled.
     */
    fun onPageDoubleTapped(
        page: PageView?,
        view: IBKPageView?,
        location: Point?,
        tactileZone: PageView.TactileZone?
    ): Boolean
}
