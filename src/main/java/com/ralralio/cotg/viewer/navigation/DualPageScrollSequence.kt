/*
 * Serves a document to a ViewPager as two-page spreads: spread p covers pages 2p-1 and 2p, so
 * spread 0 holds only page 0. instantiateItem builds each spread through the
 * DocumentViewerController and gives it the id position + 100, and setBookmark and
 * addPageSurrogates find spreads again by that same id. setBookmark maps a link to its spread,
 * scrolls there and stores the link so that a spread built later as the current item flashes it.
 * Taps and double taps from spreads go to the registered PageActionListeners, except corner double
 * taps that toggle bookmarks.
 */
package com.ralralio.cotg.viewer.navigation

import android.graphics.Point
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.links.Hotspot
import app.links.PageLink
import app.viewer.DocumentViewerController
import com.ralralio.media.Hyperlink
import com.ralralio.pdfview.IBKPageView
import com.ralralio.pdfview.PageActionListener
import com.ralralio.pdfview.PageView
import com.ralralio.pdfview.PageView.TactileZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import toc.BookmarkSource
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import app.common.exceptionReporter

class DualPageScrollSequence internal constructor(
    override val documentSource: DocumentViewerController,
    private val viewPager: ViewPager,
    scope: CoroutineScope
) : PagerAdapter(), BookmarkSource, PageActionListener {

    private val pageListeners = ArrayList<PageActionListener>()
    /**
     * Held weakly so the adapter does not keep the scope alive; once the scope is gone, the
     * delayed flash is skipped.
     */
    private val uiScope: WeakReference<CoroutineScope>
    private var recycleEnabled = true
    private var flashLink: Hyperlink? = null

    init {
        uiScope = WeakReference(scope)
        // Cleared while the adapter is attached, so any spread destroyed during that call is
        // destroyed directly instead of going to destroyPage.
        recycleEnabled = false
        viewPager.adapter = this
        viewPager.pageMargin = 2
        recycleEnabled = true
    }

    // Spread 0 holds the first page alone, every later spread holds two pages
    override fun getCount(): Int {
        var pageCount = this.documentSource.document.pageCount
        if (pageCount >= 0) {
            // Adds one for the lone first page, rounds up to even and halves: 5 pages give 6 and
            // then 3 spreads; 4 pages give 5, then 6, then 3, the last spread holding only page 3.
            // A negative page count yields a fixed 1000.
            pageCount++
            pageCount = (pageCount + pageCount % 2) / 2
        } else {
            pageCount = 1000
        }
        return pageCount
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Left page index of the spread, -1 for spread 0, which has no left page.
        val pi = position * 2 - 1
        val id = position + 100
        val obj: Any?
        val pageView = container.findViewById<View>(id)
        obj = if (pageView is PageView) pageView else null

        // An existing PageView with this id is reused; if creation returns null, a plain View is
        // returned so the adapter still has an object.
        return obj ?: let {
            val view = documentSource.createSpreadView(container.context, pi, ViewPager.LayoutParams())
            if (view != null) {
                view.id = id
                container.addView(view)
                view.setPageActionListener(this)
                val link = flashLink
                // Only the spread that is the current item flashes the stored link, launched in
                // the UI scope.
                if (link != null && position == viewPager.currentItem) {
                    uiScope.get()?.let { scope ->
                        scope.launch {
                            view.flashSearchResult(link)
                        }
                    }
                }
                view
            } else {
                null
            } ?: View(container.context)
        }
    }

    override val pageCount: Int
        get() = getCount()

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        if (obj is PageView) {
            container.removeView(obj as View)
            // Pages normally go back through destroyPage and are destroyed directly only while
            // recycleEnabled is off.
            if (recycleEnabled) {
                documentSource.destroyPage(obj)
            } else {
                obj.destroy()
            }
        }
    }

    fun onResetState() {
    }

    override fun isBookmarkedAt(pi: Int): Boolean {
        return setBookmark(PageLink(pi * 2 - 1), false)
    }

    override val bookmarks: List<Hyperlink>
        get() = currentPages.toMutableList().mapTo(ArrayList(), PageView::pageLink)

    override fun setBookmark(link: Hyperlink, strict: Boolean): Boolean {
        flashLink = link
        var pi = documentSource.document.getPageIndex(link)
        if (pi < 0) {
            if (strict && link !is PageLink) {
                return false
            }
            pi = 0
        }
        // Page to spread: page 0 gives 0, pages 1 and 2 give 1, page 3 gives 2. Unresolved links
        // land on spread 0 unless strict mode rejects a link that is not a PageLink.
        pi = (pi + 1) / 2

        val pageView = viewPager.findViewById<View>(pi + 100) as? PageView
        // A spread already on screen flashes at once; otherwise instantiateItem flashes it later
        // from flashLink.
        pageView?.flashSearchResult(link)
        try {
            viewPager.setCurrentItem(pi, false)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            exceptionReporter?.invoke(t)
            Log.w("DualPageScrollSequence", t.message ?: t.javaClass.name)
        }
        return true
    }

    override val currentPages: List<PageView>
        get() = ArrayList<PageView>().also {
            addPageSurrogates(viewPager.currentItem, it)
        }

    override val currentLink: Hyperlink?
        get() = currentPages.firstOrNull()?.pageLink

    override val pagesPerScreen: Int
        get() = 2

    override fun startUpdate(container: ViewGroup) {}

    override fun getItemPosition(obj: Any): Int {
        // Every item counts as changed, so a data set change rebuilds all spreads.
        return POSITION_NONE
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun finishUpdate(container: ViewGroup) {
    }

    override fun addPageListener(handler: PageActionListener) {
        if (!pageListeners.contains(handler)) {
            pageListeners.add(handler)
        }
    }

    override val nearbyPages: ArrayList<PageView> get() {
        val result = ArrayList<PageView>()
        val pageIndex = viewPager.currentItem
        // Collects the current, next and previous spreads, up to six pages.
        addPageSurrogates(pageIndex, result)
        addPageSurrogates(pageIndex + 1, result)
        addPageSurrogates(pageIndex - 1, result)
        return result
    }

    private fun addPageSurrogates(pageIndex: Int, result: ArrayList<PageView>) {
        val pane = viewPager.findViewById<View>(pageIndex + 100) as? PageView
        pane?.apply {
            val surrogates = surrogates
            // Null slots are skipped, and the second slot is read only when the array has one.
            surrogates[0]?.also {
                result.add(it)
            }
            if (surrogates.size > 1) {
                surrogates[1]?.also {
                    result.add(it)
                }
            }
        }
    }

    override fun onPageTapped(page: PageView?, source: View?, coordinates: Point?, region: TactileZone?) {
        pageListeners.forEach {
            it.onPageTapped(page, source, coordinates, region)
        }
    }

    override fun onHotspotTapped(hs: Hotspot?, pageView: PageView?) {
        pageListeners.forEach {
            it.onHotspotTapped(hs, pageView)
        }
    }

    override fun onPageDoubleTapped(
        page: PageView?,
        pageView: IBKPageView?,
        where: Point?,
        corner: TactileZone?
    ): Boolean {
        // Flag 0x10 of the layout flags enables the bookmark corners
        return if (page != null
                && (corner == TactileZone.TOP_RIGHT_CORNER
                    || corner == TactileZone.TOP_LEFT_CORNER)
                && (documentSource.document
                    .layoutFlags and 0x10) == 0x10) {
            // A corner double tap toggles the bookmark and consumes the event without reaching the
            // listeners.
            if (page.isBookmarked()) {
                documentSource.document.run {
                    val link = page.pageLink
                    removeBookmark(getPageIndex(link))
                }
                page.setBookmarked(false)
            } else {
                documentSource.document.addBookmark(page.pageLink)
                page.setBookmarked(true)
            }
            true
        } else {
            var result = false
            pageListeners.forEach {
                // The call comes before ||, so every listener is invoked even after an earlier one
                // returns true.
                result = it.onPageDoubleTapped(page, pageView, where, corner) || result
            }
            result
        }
    }

    fun onDetach() {
    }
}
