package app.listener

import androidx.appcompat.view.ActionMode
import androidx.viewpager.widget.ViewPager

/** Refreshes the action mode's items (previous, next) when another page is shown. */
class PageChangeListener(private val mode: ActionMode) : ViewPager.SimpleOnPageChangeListener() {
  override fun onPageSelected(position: Int) = mode.invalidate()
}
