/*
 * Supplies a pager with zero pages, so no view ever matches a page object.
 */
package app.viewer.listeners

import android.view.View
import androidx.viewpager.widget.PagerAdapter

/**
 * An adapter with no pages.
 */
internal class NullPagerAdapter : PagerAdapter() {
    override fun getCount(): Int = 0

    override fun isViewFromObject(view: View, obj: Any): Boolean = false
}
