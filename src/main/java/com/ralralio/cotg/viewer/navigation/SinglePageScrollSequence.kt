/*
 * Adapts a document to a ViewPager with one page view per position, and also serves as a bookmark
 * source and as the listener for page taps. Each page view gets the id 100 + position, and every
 * lookup here finds pages by that id: reuse in instantiateItem, currentPages, nearbyPages,
 * bookmarks, currentLink and the tap filter. setBookmark stores the link in flashLink and moves
 * the pager to the link's page. A page created later for the current item flashes that stored
 * link. Because getItemPosition returns POSITION_NONE, every data change makes the pager rebuild
 * all of its pages.
 */
package com.ralralio.cotg.viewer.navigation

import android.graphics.Point
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.viewer.DocumentViewerController
import com.ralralio.media.Hyperlink
import com.ralralio.pdfview.IBKPageView
import com.ralralio.pdfview.PageActionListener
import com.ralralio.pdfview.PageView
import app.common.exceptionReporter
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.links.Hotspot
import app.links.PageLink
import toc.BookmarkSource

class SinglePageScrollSequence(
	private val document: DocumentViewerController,
	private val pager: ViewPager,
	uiScope: CoroutineScope,
	private val fitToWidth: Boolean)
	: PagerAdapter(), BookmarkSource, PageActionListener {

	/**
	 * If the scope has been collected, the highlight launch in instantiateItem is skipped.
	 */
	private val uiScopeRef: WeakReference<CoroutineScope> = WeakReference(uiScope)
	private val listeners = ArrayList<PageActionListener>()
	private var recycleViews = true
	private var flashLink: Hyperlink? = null

	init {
		// While the adapter is being attached, any page that gets destroyed is destroyed directly
		// rather than passed to document.destroyPage.
		recycleViews = false
		pager.adapter = this
		pager.pageMargin = 2
		recycleViews = true
	}

	override fun addPageListener(handler: PageActionListener) {
		if (!listeners.contains(handler))
			listeners.add(handler)
	}

	override fun isBookmarkedAt(pageIndex: Int): Boolean {
		// With exact false, an index that cannot be resolved falls back to page 0, and the pager
		// moves there.
		return setBookmark(PageLink(pageIndex), false)
	}

	override val documentSource: DocumentViewerController
		get() = document

	override fun onPageTapped(pageView: PageView?, sender: View?, point: Point?, zone: PageView.TactileZone?) {
		// Only taps from the current item's view reach listeners, so taps on neighbouring pages
		// are ignored.
		if (sender?.id == 100 + pager.currentItem) {
			for (hnd in listeners)
				hnd.onPageTapped(pageView, sender, point, zone)
		}
	}

	override fun onPageDoubleTapped(pageView: PageView?, iBkPageView: IBKPageView?, point: Point?, zone: PageView.TactileZone?): Boolean {
		// the top right corner toggles the page's bookmark when the document's layout flags allow it
		return if (pageView != null && zone == PageView.TactileZone.TOP_RIGHT_CORNER && (document.document.layoutFlags and 0x10) == 0x10) {
			if (pageView.isBookmarked()) {
				val doc = document.document
				// Removal goes by resolved page index, while addBookmark takes the link itself.
				doc.removeBookmark(doc.getPageIndex(pageView.pageLink))
				pageView.setBookmarked(false)
			} else {
				document.document.addBookmark(pageView.pageLink)
				pageView.setBookmarked(true)
			}
			true
		} else {
			var handled = false
			for (hnd in listeners)
				// The call comes before the ||, so every listener receives the event even after an
				// earlier one has handled it.
				handled = hnd.onPageDoubleTapped(pageView, iBkPageView, point, zone) || handled
			handled
		}
	}

	override fun onHotspotTapped(hotspot: Hotspot?, pageView: PageView?) {
		for (hnd in listeners)
			hnd.onHotspotTapped(hotspot, pageView)
	}

	override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
		if (obj is PageView) {
			container.removeView(obj as View)
			if (recycleViews) {
				document.destroyPage(obj)
			} else {
				obj.destroy()
			}
		}
	}

	override fun finishUpdate(container: ViewGroup) {
	}

	override fun getCount(): Int {
		// 1000 pages are assumed while the document's page count is unknown
		val pageCount = document.document.pageCount
		return if (pageCount < 0) 1000 else pageCount
	}

	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		val id = 100 + position
		// A page view that already exists for this position is reused rather than created again.
		val destView = container.findViewById<View>(id)
		var page: PageView? = null

		if (destView is PageView) {
			page = destView

		} else {
			val newView = document.createPageView(container.context, position, fitToWidth, ViewPager.LayoutParams())

			if (newView != null) {
				newView.id = id
				container.addView(newView)

				newView.setPageActionListener(this)

				// highlight
				val highlightLink = flashLink
				if (highlightLink != null && position == pager.currentItem) {
					uiScopeRef.get()?.launch {
						newView.flashSearchResult(highlightLink)
					}
				}

				page = newView
			}
		}

		// If page creation fails, an empty View is returned, so isViewFromObject still matches by
		// identity and destroyItem skips it.
		return page ?: View(container.context)
	}

	override val pagesPerScreen: Int
		get() = 1

	override fun getItemPosition(obj: Any): Int {
		return POSITION_NONE
	}

	override fun startUpdate(container: ViewGroup) {
	}

	override fun isViewFromObject(view: View, obj: Any) = view === obj

	fun onAttachedToPager() {
	}

	fun onDetachedFromPager() {
	}

	override val pageCount: Int
		get() = count

	override val currentPages: List<PageView> get() {
		val list = ArrayList<PageView>(1)
		pager.findViewById<View>(100 + pager.currentItem)?.let { list += (it as PageView) }
		return list
	}

	override val nearbyPages: ArrayList<PageView> get() {
		val list = ArrayList<PageView>(3)
		val index = pager.currentItem
		val v0 = pager.findViewById<View>(100 + index + 0)
		val v1 = pager.findViewById<View>(100 + index + 1)
		// Pages are added in the order current, next, previous, and any that are not instantiated
		// are left out.
		val v2 = pager.findViewById<View>(100 + index - 1)
		if (v0 != null) list += (v0 as PageView)
		if (v1 != null) list += (v1 as PageView)
		if (v2 != null) list += (v2 as PageView)
		return list
	}

	override val bookmarks: List<Hyperlink> get() {
		return (pager.findViewById<View>(100 + pager.currentItem) as? PageView)?.let { listOf(it.pageLink) } ?: listOf()
	}

	override val currentLink: Hyperlink? get() {
		return (pager.findViewById<View>(100 + pager.currentItem) as? PageView)?.pageLink
	}

	override fun setBookmark(link: Hyperlink, exact: Boolean): Boolean {
		var jumpPageIndex: Int

		// The link is stored before the jump, so a page that instantiateItem creates for the
		// target flashes it.
		flashLink = link
		jumpPageIndex = document.document.getPageIndex(link)
		if (jumpPageIndex < 0) {
			// For example, if getPageIndex returns -1, an exact non-PageLink link returns false,
			// and any other link jumps to page 0.
			if (exact && link !is PageLink) {
				return false
			} else {
				jumpPageIndex = 0
			}
		}

		// highlight
		pager.findViewById<View>(100 + jumpPageIndex)?.let { (it as PageView).flashSearchResult(link) }

		try {
			// The jump happens without smooth scrolling, and a failure is reported and logged, but
			// the method still returns true.
			pager.setCurrentItem(jumpPageIndex, false)
		} catch (e: CancellationException) {
			throw e
		} catch (t: Throwable) {
			exceptionReporter?.invoke(t)
			Log.w("SinglePageScrollSequence", t.message ?: t.javaClass.name)
		}

		return true
	}
}
