/*
 * Makes a ViewPager with no page margin defer horizontal drags to PageView children: canScroll
 * asks the page whether it can scroll by dx, so the pager takes the swipe only when the page
 * cannot.
 */
package com.ralralio.cotg.viewer.navigation

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.ralralio.pdfview.PageView

/**
 * Extends the ViewPager to include checking for interior PageViews
 */
internal class ExViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    init {
        pageMargin = 0
    }

    override fun canScroll(v: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
        return when (v) {
            is PageView -> v.canScrollPage(dx)
            else        -> super.canScroll(v, checkV, dx, x, y)
        }
    }
}
