/*
 * Shows a paged document in a ViewPager and overlays it with a toolbar, a seek bar, page labels
 * and an optional thumbnail gallery; these appear on a tap and hide after ten seconds unless a
 * menu, popover, drawer or non-normal mode keeps them up. onCreate checks the incoming URI and
 * builds the IBKDocument. On the first onStart it attaches a BookViewerController at the measured
 * viewer size, picks a single- or dual-page scroll sequence from the orientation and landscape
 * page mode, and jumps to the saved or first page. onStop writes the current link and thumbnail
 * height back to the document's settings. Hotspot taps, menu items and broadcast intents lead to
 * followLink, setBookmark or a switch between NORMAL, SEARCH and GENERIC_TOOL modes, and page
 * jumps go into a back/forward history kept in the instance state. The lifecycleState counter
 * gates menu preparation, state saving and teardown, so the steps in onStart must keep their
 * order.
 */
package com.ralralio.cotg.viewer

import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.Gallery
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import androidx.core.content.res.ResourcesCompat
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.LocalFileProvider
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.viewer.navigation.BookNavigator
import toc.BookmarkMenuFactory
import com.ralralio.cotg.viewer.navigation.DualPageScrollSequence
import toc.BookmarkSource
import com.ralralio.cotg.viewer.navigation.SinglePageScrollSequence
import toc.ThumbnailAdapter
import toc.TocAdapter
import toc.ZoomGestureListener
import com.ralralio.media.FSPlayerActivity
import com.ralralio.media.GenericPlayer
import com.ralralio.media.Hyperlink
import com.ralralio.media.MediaHotspot
import com.ralralio.media.PlayerActivity
import com.ralralio.media.PlayerPopup
import com.ralralio.nbkdoc.IBKDocument
import com.ralralio.pdfview.IBKPageView
import com.ralralio.pdfview.PageActionListener
import com.ralralio.pdfview.PageView
import com.objectiflune.captureonthego.R
import app.viewer.BookViewerController
import app.viewer.DocumentViewerController
import app.common.CoroutineHelpers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.links.Hotspot
import app.links.PageLink
import app.links.SavedLink
import playback.UriChecks
import search.DocumentSearch
import search.SearchResult
import app.model.HashtagParser
import app.util.AppPrefs
import app.util.AutoDownloadSettings
import kotlinx.coroutines.CoroutineName
import app.util.DisplayInsets
import app.util.DisplayUtils
import app.util.PopoverWindow
import app.util.setAlphaAnimated
import app.viewer.listeners.BaseViewerActivity
import app.viewer.listeners.DismissAction
import app.viewer.listeners.NullPagerAdapter
import app.viewer.listeners.ViewerSeekListener
import app.viewer.listeners.ViewerSpinnerListener
import app.viewer.listeners.ZoomTouchListener
import com.ralralio.cotg.viewer.notifyPageBecomeCurrent as showCurrentPages

/**
 * The activity registers itself with the pager in onStart, with each new page sequence when it is
 * rebuilt, and with the app preferences between onStart and onStop, so these callbacks only arrive
 * while those registrations hold.
 */
class BookViewer : BaseViewerActivity(), BookNavigator, PageActionListener,
    SharedPreferences.OnSharedPreferenceChangeListener, ViewPager.OnPageChangeListener,
    SearchOptionsFragment.OnSearchOptionListener {

    /**
     * Content frame found in onCreate. It anchors the drop-down popover and the centered media
     * popup, and its width and height fix the drop-down offsets.
     */
    private lateinit var myContainer: ViewGroup
    /**
     * Set in onCreate after the layout is inflated. onDestroy only touches it when lifecycleState
     * is above 1, because onCreate can return before this assignment.
     */
    internal lateinit var pager: ViewPager
    /**
     * True only when onCreate received a non-null bundle. onStart then restores the last page even
     * if the RestoreLastPage preference is off, and takes toolbar visibility from the bundle.
     */
    private var hasSavedState = false

    /**
     * Built in onCreate only after the URI and document id pass their checks, so reading it before
     * lifecycleState reaches 2 would throw.
     */
    override lateinit var document: IBKDocument
    /**
     * Taken from the "owner" intent extra, empty when absent. It is passed on to the document, the
     * thumbnail folder, embedded content and every player intent.
     */
    internal var owner: String = ""
    /**
     * Replaced on every reset of the page sequence. currentState casts it to BookmarkSource, so
     * each sequence stored here must implement that interface.
     */
    private lateinit var pageSequence: PagerAdapter
    internal var thumbHelper: ViewerSpinnerListener? = null
    /**
     * Stays null unless the document's layout flag 0x40 is set and the device is in landscape at
     * the time of a reset.
     */
    private var thumbBrowser: Gallery? = null
    /**
     * Exists only when the page widgets were inflated, which happens unless the document reports
     * exactly one page.
     */
    private var seekBar: SeekBar? = null
    private var pageLabel: TextView? = null
    private var outlineLabel: TextView? = null
    /**
     * Its nullness also picks which drawer toggle createDrawerToggle builds.
     */
    private var pageWidgets: View? = null
    /**
     * Recorded in onStop and saved in the bundle. restoreViewerMode receives it when the activity
     * restarts.
     */
    private var toolbarVisible: Boolean = true

    // 1: views created, 2: document opened, 3: started, 4: attaching, 5: ready
    private var lifecycleState: Int = 0

    /**
     * Saved by enum name under "mode". Auto-hide only hides widgets while this is NORMAL.
     */
    private var viewerMode: BookNavigator.ViewerMode = BookNavigator.ViewerMode.NORMAL
    /**
     * Copied from document.layoutFlags in onStart, with bit 1 cleared when there is no table of
     * contents. Bits 1, 2, 0x10 and 0x100 show the TOC, search, bookmark and share menu items.
     */
    private var featureFlags: Int = 0
    /**
     * Set to 7 for documents with more than one page and to 3 otherwise. Bits 1, 2 and 4 show the
     * single-page, fit-page and double-page items, and only in landscape.
     */
    private var pageModeFlags: Int = 0
    /**
     * Bit 1 means a back entry exists and bit 2 a forward entry. onPageSelected compares against
     * it so the menu is invalidated only when that availability changes.
     */
    private var lastMenuState: Int = 0
    /**
     * Set once the label fade-out job has run, so the next showPageLabels animates the labels back
     * in.
     */
    private var labelsFadedOut: Boolean = false

    /**
     * Created on the first search, or in onCreate from the saved bundle when the saved mode was
     * SEARCH.
     */
    internal var searchPanel: SearchPanel? = null
    /**
     * One popover is reused for bookmarks, the table of contents and search. It is created in
     * onStart, so code that runs earlier finds it null and does nothing.
     */
    private var popupWindow: PopoverWindow? = null

    /**
     * Recorded on the first start. onStop marks the bundle installed only after the viewer has
     * been up for at least 3000 ms.
     */
    private var startUptime: Long = 0
    /**
     * The pending delayed page change. A new schedule or any link jump cancels it, so an older
     * target cannot override the newer one.
     */
    internal var pageChangeJob: Job? = null
    /**
     * Hash codes of the menus that are open. While the set is non-empty, auto-hide keeps waiting.
     * Two menus with equal hash codes count once.
     */
    private val openMenus = HashSet<Int>()

    /**
     * Fades the labels out one second after they are shown. schedulePageChange cancels it before
     * it shows labels again.
     */
    private var labelJob: Job? = null

    override val viewer: BookViewer
        get() = this

    /**
     * Builds one label per page and joins them with " - ". For example, pages 3 and 4 labelled
     * "iv" and "v" read "iv - v". When every label is empty, the view is hidden at once instead.
     */
    private fun showPageLabels(pages: IntArray) {
        pageLabel?.let { view ->
            val labels = List<String>(pages.size, { i ->
                document.getPageLabel(pages[i])
            })
            if (labels.any { it.isNotEmpty() }) {
                view.text = labels.joinToString(" - ")
                if (labelsFadedOut || view.visibility != View.VISIBLE) {
                    view.setAlphaAnimated(1f)
                }
            } else {
                view.setAlphaAnimated(0f, 0)
            }
        }

        // The outline label shows the title of the first page only. A null title hides it
        // immediately.
        outlineLabel?.let {
            val text = document.getPageTitle(pages[0])
            it.text = text
            if (text != null) {
                if (labelsFadedOut || it.visibility != View.VISIBLE) {
                    it.setAlphaAnimated(1f)
                }
            } else {
                it.setAlphaAnimated(0f, 0)
            }
        }
        // The flag is cleared before the fade job is launched, and only that job sets it back to
        // true one second later.
        labelsFadedOut = false
        labelJob = launch {
            delay(1000L)
            labelsFadedOut = true
            pageLabel?.setAlphaAnimated(0f)
            outlineLabel?.setAlphaAnimated(0f)
        }
    }

    /**
     * Labels update immediately. The page change itself goes through changePageAfterDelay in a new
     * job, and any earlier pending job is cancelled first, so only the last of a quick run of
     * calls changes the page.
     */
    fun schedulePageChange(pageModel: Int) {
        if (pageLabel != null) {
            labelJob?.cancel()
            // With one page per screen, the pager item index is the page index.
            if (currentState.pagesPerScreen == 1) {
                showPageLabels(intArrayOf(pageModel))
            } else {
                // In dual-page mode, item k shows pages 2k-1 and 2k. Item 0 gives -1, so only page
                // 0 is labelled. Item 3 gives pages 5 and 6. With n = 6, item 3 fails 6 < 6 and
                // shows page 5 alone. A negative n is treated as an unknown count, and the pair is
                // shown.
                val previousPage = (pageModel * 2) - 1
                val n = document.pageCount
                if (previousPage >= 0 && (n < 0 || previousPage + 1 < n)) {
                    showPageLabels(intArrayOf(previousPage, previousPage + 1))
                } else if (previousPage < 0) {
                    showPageLabels(intArrayOf(previousPage + 1))
                } else {
                    showPageLabels(intArrayOf(previousPage))
                }
            }
        }

        pageChangeJob?.cancel()
        pageChangeJob = launch {
            changePageAfterDelay(pageModel)
        }
    }

    /**
     * The two-second job started by notifyPageBecomeCurrent. onPageSelected and onStop cancel it.
     */
    private var pageVisitJob: Job? = null

    override val currentState: BookmarkSource
        get() = pageSequence as BookmarkSource

    /**
     * Uses the pager size once the pager is laid out. Before that, either dimension is 0, so it
     * estimates the size as the screen minus the navigation bar and status bar. For example, a
     * 1080x1920 screen with a 0x126 navigation bar and a 63 px status bar gives 1080x1731.
     */
    private val viewerSize: DisplayInsets
        get() {
            val width = pager.width
            val height = pager.height
            if (width > 0 && height > 0) {
                return DisplayInsets(width, height)
            } else {
                val size = DisplayUtils.getScreenSize(this)
                val navigationBar = DisplayUtils.getNavigationBarSize(this, resources.configuration.orientation)
                val statusBar: Int
                // The status bar height comes from the platform "android" dimension resource. When
                // the identifier is not found it counts as 0.
                val id = resources.getIdentifier("status_bar_height", "dimen", "android")
                statusBar = if (id > 0) resources.getDimensionPixelSize(id) else 0
                return DisplayInsets(size.width - navigationBar.width,
                        size.height - statusBar - navigationBar.height)
            }
        }

    /**
     * The base class rebuilds the toolbar, so the translucent primary background is applied again
     * afterwards.
     */
    override fun recreateToolbar() {
        super.recreateToolbar()
        toolbar?.let { setBarColorSource(it) }
    }

    override fun setupToolbarAndDrawer() {
        super.setupToolbarAndDrawer()
        toolbar?.let { setBarColorSource(it) }
    }

    /**
     * Keeps the primary color's RGB but sets alpha to 245 of 255. The seek bar gets the same
     * background in onStart.
     */
    private fun setBarColorSource(view: View) {
        val color = ResourcesCompat.getColor(resources, R.color.primary, null)
        view.setBackgroundColor(Color.argb(245, Color.red(color), Color.green(color), Color.blue(color)))
    }

    /**
     * In SEARCH mode the show argument is ignored, and GENERIC_TOOL mode changes nothing here.
     */
    fun restoreViewerMode(show: Boolean) {
        if (viewerMode == BookNavigator.ViewerMode.NORMAL) {
            if (show) {
                showWidgets(false, true)
                startAutoHideToolbars()
            } else {
                hideWidgets(false)
            }
        } else if (viewerMode == BookNavigator.ViewerMode.SEARCH) {
            val panel = searchPanel
            // With no panel or no search view yet, search mode is started from a coroutine.
            if (panel == null || panel.searchView == null) {
                launch {
                    startSearchMode()
                }
            } else if (panel.results.isNotEmpty()) {
                val searchView = panel.searchView
                if (searchView != null && searchView.hasFocus()) {
                    val popover = panel.popover
                    if (popover != null && !popover.isShowing) {
                        panel.showPopover()
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the requested mode is already active. Otherwise the mode is stored, and a
     * coroutine rebuilds the pager contents while the auto-hide restart and menu refresh below run
     * at once.
     */
    private fun setLandscapePageMode(mode: Int) {
        if (currentState.documentSource.getLandPageMode(CoroutineHelpers.isLandscape(this)) != mode) {
            currentState.documentSource.setLandPageMode(mode)
            launch {
                // The link is captured before the adapter swap so the reader returns to the same
                // place after the rebuild.
                val link = currentState.currentLink
                // The pager is emptied before the source is attached again and a new sequence is
                // created.
                pager.adapter = NullPagerAdapter()
                val documentSource = currentState.documentSource
                val size = viewerSize
                val w = size.width
                val h = size.height
                // A wide viewer in mode 4 gets half the width per page. For example, 1920x1080 in
                // mode 4 attaches at 960x1080.
                documentSource.attach(this@BookViewer, this@BookViewer,
                        if (w > h && documentSource.getLandPageMode(CoroutineHelpers.isLandscape(this@BookViewer)) == 4) w / 2 else w,
                        h)
                resetPageSequenceAndRelatedWidgets(documentSource)
                if (link != null) {
                    jumpToLink(link)
                }
            }

            startAutoHideToolbars()
            invalidateOptionsMenu()
        }
    }

    /**
     * Cancels any delayed page change first so it cannot land after the jump. followLink passes
     * false to setBookmark, and this method passes true.
     */
    private fun jumpToLink(link: Hyperlink) {
        pageChangeJob?.cancel()
        pageChangeJob = null
        currentState.setBookmark(link, true)
    }

    /**
     * x right-aligns the popover with the container. y is the negated container height plus the
     * toolbar height. For example, a 1200 px container and a 112 px toolbar give y = -1088.
     */
    private fun showPopupAsDropDown() {
        popupWindow?.let {
            val x = myContainer.width - it.width
            val y = -myContainer.height + (toolbar?.height ?: 0)
            it.showAsDropDown(myContainer, x, y)
        }
    }

    private var autoHideJob: Job? = null

    /**
     * In search mode, a tap first clears focus from the search field. A tap within one second of
     * the panel's last update is also swallowed. After that, corner taps open the bookmark popover
     * and other taps toggle the widgets.
     */
    @SuppressLint("RtlHardcoded")
    override fun onPageTapped(page: PageView?, sender: View?, where: Point?, zone: PageView.TactileZone?) {
        if (viewerMode == BookNavigator.ViewerMode.SEARCH) {
            var exit = false
            searchPanel?.let { panel ->
                panel.searchView?.let {
                    if (it.hasFocus()) {
                        it.clearFocus()
                        exit = true
                    } else {
                        exit = SystemClock.uptimeMillis() - panel.lastUpdateTime < 1000L
                    }
                }
            }
            if (exit) {
                return
            }
        }
        // As grouped, the top-right corner needs a non-null page, and the top-left corner needs
        // more than one page per screen. BookmarkMenuFactory receives -1 for the left corner, 1
        // for the right and 0 from the menu item.
        if ((page != null) && zone == PageView.TactileZone.TOP_RIGHT_CORNER ||
                zone == PageView.TactileZone.TOP_LEFT_CORNER && currentState.pagesPerScreen > 1) {
            popupWindow?.let {
                if (zone == PageView.TactileZone.TOP_LEFT_CORNER) {
                    it.contentView = BookmarkMenuFactory.show(this, document.getBookmarkEntries(), -1)
                } else {
                    it.contentView = BookmarkMenuFactory.show(this, document.getBookmarkEntries(), 1)
                }
                it.showAtLocation(sender, Gravity.TOP or Gravity.LEFT, where!!.x, where.y)
            }
        } else if (toolbar?.visibility == View.VISIBLE) {
            hideWidgets(true)
        } else {
            showWidgets(true, true)
            startAutoHideToolbars()
        }
    }

    /**
     * The thumbnail gallery is dimmed to 0.15 rather than hidden, and the page labels are cleared
     * so they do not overlap the widgets. Setting systemUiVisibility to 0 undoes the low-profile
     * flag that hideWidgets sets.
     */
    private fun showWidgets(animate: Boolean, showPageWidgets: Boolean) {
        thumbBrowser?.let {
            it.setAlphaAnimated(0.15f, 0)
            thumbBrowserShown = false
        }
        if (showPageWidgets) {
            pageWidgets?.setAlphaAnimated(1f, if (animate) 300 else 0)
        } else {
            pageWidgets?.setAlphaAnimated(0f)
        }
        pageLabel?.setAlphaAnimated(0f, 0)
        outlineLabel?.setAlphaAnimated(0f, 0)
        toolbar?.setAlphaAnimated(1f)
        pager.requestLayout()
        window.decorView.systemUiVisibility = 0
    }

    /**
     * The aliased notifyPageBecomeCurrent runs on Dispatchers.Unconfined, so it starts in the
     * calling thread. The cleanup job is stored so that onPageSelected can cancel it when the page
     * changes again.
     */
    private fun notifyPageBecomeCurrent() {
        launch(Dispatchers.Unconfined) {
            showCurrentPages()
        }
        pageVisitJob = launch {
            // add a delay, this function will only execute in the future if the current page
            // doesn't change over this period
            delay(2000L) // 2 seconds

            val currentPages = currentState.currentPages

            // Pages still on screen request their removal, and the other nearby pages flush
            // theirs.
            for (page in currentState.nearbyPages) {
                if (currentPages.contains(page)) {
                    page.requestRemoval()
                } else {
                    page.flushPendingRemovals()
                }
            }
        }
    }

    /**
     * Orientation 2 is the platform's landscape value. In landscape, mode 4 gives a dual-page
     * sequence and mode 2 passes true to the single-page sequence. Portrait always uses a
     * single-page sequence with false.
     */
    private fun resetPageSequenceAndRelatedWidgets(documentSource: DocumentViewerController) {
        val dualPage: Boolean
        if (resources.configuration.orientation == 2) {
            val landPageMode = documentSource.getLandPageMode(CoroutineHelpers.isLandscape(this))
            dualPage = landPageMode == 4
            pageSequence = if (dualPage) {
                DualPageScrollSequence(documentSource, pager, this)
            } else {
                SinglePageScrollSequence(documentSource, pager, this, landPageMode == 2)
            }
        } else {
            pageSequence = SinglePageScrollSequence(documentSource, pager, this, false)
            dualPage = false
        }
        // Each new sequence needs this activity as a page listener, so the registration is
        // repeated on every reset.
        currentState.addPageListener(this)

        val widgets = pageWidgets
        if (widgets != null) {
            val browser = thumbBrowser
            // The gallery is built at most once, and only with layout flag 0x40 in landscape.
            // Later resets only update the adapter's page count and two-page mode.
            if (browser == null) {
                if (((document.layoutFlags and 0x40) == 0x40) &&
                        CoroutineHelpers.isLandscape(this)) {
                    thumbHelper = ViewerSpinnerListener(this)
                    val thumbStub = widgets.findViewById<View>(R.id.thumb_browser) as ViewStub
                    val gallery = thumbStub.inflate() as Gallery
                    this.thumbBrowser = gallery
                    val folder = BookItem.bookDirectory(document.documentId, owner)
                    val adapter = ThumbnailAdapter(this,
                            folder,
                            document.pageCount,
                            dualPage, ThumbnailLayoutParams)
                    val zoomListener = ZoomGestureListener(gallery, adapter)
                    val zoomDetector = ScaleGestureDetector(this, zoomListener)

                    // The height saved in onStop is reapplied. A value of 0 or a missing key keeps
                    // the height from the layout.
                    val fixedHeight = document.settingsPrefs.getInt("ThumbViewHeight.viewer", 0)
                    if (fixedHeight > 0) {
                        val layoutParams = gallery.layoutParams
                        layoutParams.height = fixedHeight
                        gallery.layoutParams = layoutParams
                    }

                    gallery.adapter = adapter
                    gallery.setCallbackDuringFling(true)
                    gallery.setUnselectedAlpha(1f)
                    gallery.setAlphaAnimated(0.15f, 0)
                    gallery.setOnTouchListener(ZoomTouchListener(zoomDetector, this, gallery))

                    // The selection is set to the current pager item before the thumbnail listener
                    // is attached.
                    launch {
                        gallery.setSelection(pager.currentItem)
                        attachThumbnailListener(gallery)
                    }
                }
            } else {
                // The selection listener is removed here. It is put back only in the item-0
                // branch, after the selection is set.
                browser.onItemSelectedListener = null
                if (pager.currentItem == 0) {
                    launch {
                        browser.setSelection(pager.currentItem)
                        restoreThumbListener(browser)
                    }
                }
                with (browser.adapter as ThumbnailAdapter) {
                    pageCount = document.pageCount
                    twoPageMode = dualPage
                    notifyDataSetChanged()
                }
            }
        }
        seekBar?.let {
            // The maximum is one less than the page count, so progress matches the zero-based page
            // model: 12 items give a maximum of 11. A count of 0 leaves the seek bar untouched.
            val max = currentState.pageCount - 1
            if (max >= 0) {
                it.max = max
                launch {
                    syncPageSeeker(it)
                }
            }
        }
    }

    fun showToolbarsForMenu() {
        val tbShowing = (toolbar?.visibility == View.VISIBLE)

        if (!tbShowing) {
            showWidgets(true, true)
        }
        // Prevent auto-hiding while this menu is shown
        cancelAutoHideToolbars()
    }

    /**
     * Runs only once the popover exists, which is from onStart on. The drawer is locked closed for
     * the duration of the search, and an existing panel is reused.
     */
    private fun startSearchMode() {
        popupWindow?.let {
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            showToolbarsForMenu()
            popupWindow?.dismiss()
            viewerMode = BookNavigator.ViewerMode.SEARCH
            val panel = searchPanel ?: SearchPanel(this).let {
                searchPanel = it
                it
            }
            currentState.documentSource.setSearchPanel(panel)
            val panelRef = panel

            // When which is 0, highlights on nearby pages are cleared. Otherwise each nearby page
            // gets the highlights of partialResult for that page, or an empty list when the panel
            // has no search task.
            val callback = object : SearchPanel.SearchCallback {
                override fun onSearchEnded() {
                    this@BookViewer.endSearchMode()
                }

                override fun onResultsChanged(which: Int, partialResult: List<SearchResult>) {
                    if (which == 0) {
                        for (page in currentState.nearbyPages) {
                            page.clearSearchResults()
                        }
                    } else {
                        for (page in currentState.nearbyPages) {
                            val highlights = panelRef.searchTask?.resultsFor(partialResult, page)
                                    ?: emptyList()
                            page.showSearchResults(highlights)
                        }
                    }
                }
            }

            // Only when the panel reports a successful start are its current results painted on
            // the nearby pages.
            if (panel.startSearchMode(it, myContainer, DocumentSearch(document), callback)) {
                for (page in currentState.nearbyPages) {
                    page.showSearchResults(panel.getResultsForPage(page))
                }
            }
        }
    }

    fun cancelAutoHideToolbars() {
        autoHideJob?.cancel()
    }

    /**
     * The drawer is unlocked again, or kept locked closed when the viewer is standalone.
     */
    private fun endSearchMode() {
        currentState.documentSource.setSearchPanel(null)
        popupWindow?.dismiss()
        viewerMode = BookNavigator.ViewerMode.NORMAL
        for (page in currentState.nearbyPages) {
            page.clearSearchResults()
        }
        startAutoHideToolbars()
        drawerLayout?.setDrawerLockMode(if (standalone) DrawerLayout.LOCK_MODE_LOCKED_CLOSED else DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    /**
     * Any pending auto-hide is cancelled first. The low-profile flag dims the system bars until
     * showWidgets clears it.
     */
    private fun hideWidgets(animate: Boolean) {
        cancelAutoHideToolbars()
        pageWidgets?.setAlphaAnimated(0f, if (animate) 300 else 0)
        toolbar?.setAlphaAnimated(0f, if (animate) 300 else 0)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
    }

    /**
     * For GOTO_PAGE hotspots, the sender page's link is offered to the history as the entry to
     * return to, before the link is followed.
     */
    override fun onHotspotTapped(hotspot: Hotspot?, page: PageView?) {
        if (page != null && hotspot!!.type == Hyperlink.Type.GOTO_PAGE) {
            pushBrowseHistory(hotspot, page.pageLink)
        }
        followLink(hotspot!!, page)
    }

    /**
     * Follows a link without touching the history. The back and forward actions use it so that
     * moving through the history does not add entries.
     */
    override fun goToHyperlink(link: Hyperlink) {
        followLink(link, null)
    }

    /**
     * Only records the link in the history, with the current link as the entry to return to. It
     * does not navigate.
     */
    override fun openHyperlink(link: Hyperlink) {
        pushBrowseHistory(link, currentState.currentLink)
    }

    private fun followLink(hyperlink: Hyperlink, page: PageView?) {
        pageChangeJob?.cancel()
        pageChangeJob = null
        // 0: page jump, 1: content shown inside the page, 2: media, 3: uri
        when (hyperlink.type.ordinal) {
            0 -> currentState.setBookmark(hyperlink, false)
            1 -> if (page != null) {
                page.showEmbeddedContent(document.documentId, owner, hyperlink)
            } else {
                Log.e("BookViewer", "This link needs a PageView as sender")
            }
            // A popup player is tried first. If none is created, landscape opens PlayerActivity,
            // and portrait opens FSPlayerActivity in full screen at position 0.
            2 -> if (hyperlink is MediaHotspot) {
                val popup = PlayerPopup.create(this, this, document.documentId, owner, hyperlink)
                if (popup != null) {
                    popup.showAtLocation(myContainer, Gravity.CENTER, 0, 0)
                } else if (CoroutineHelpers.isLandscape(this)) {
                    val intent = Intent(this, PlayerActivity::class.java)
                    intent.putExtra("bundleid", document.documentId)
                    intent.putExtra("owner", owner)
                    intent.putExtra("link", hyperlink)
                    startActivity(intent)
                } else {
                    val intent = Intent(this, FSPlayerActivity::class.java)
                    intent.putExtra("bundleid", document.documentId)
                    intent.putExtra("link", hyperlink)
                    intent.putExtra("owner", owner)
                    intent.putExtra("fullscr", true)
                    intent.putExtra("pos", 0)
                    startActivity(intent)
                }
            }
            // File URIs are acted on only for media hotspots. Other URIs try a GenericPlayer
            // intent, then the in-app player for media hotspots with a media URI, and finally a
            // chooser.
            3 -> {
                val uri = hyperlink.uri
                if (uri != null) {
                    if ("file" == uri.scheme) {
                        if (hyperlink is MediaHotspot) {
                            val intent = Intent(this, FSPlayerActivity::class.java)
                            intent.putExtra("bundleid", document.documentId)
                            intent.putExtra("link", hyperlink)
                            intent.putExtra("owner", owner)
                            intent.putExtra("fullscr", true)
                            intent.putExtra("pos", 0)
                            startActivity(intent)
                        }
                    } else {
                        val url = uri.toString()
                        val playerIntent = GenericPlayer.IntentFactory.createIntent(url)
                        if (playerIntent != null) {
                            startActivitySafely(playerIntent)
                        } else if (hyperlink is MediaHotspot && UriChecks.isMediaUri(Uri.parse(url))) {
                            val intent = Intent(this, FSPlayerActivity::class.java)
                            intent.putExtra("bundleid", document.documentId)
                            // Only media hotspots reach the player. A media URL from a plain
                            // Hyperlink is offered to other apps.
                            intent.putExtra("link", hyperlink as MediaHotspot)
                            intent.putExtra("owner", owner)
                            intent.putExtra("fullscr", true)
                            intent.putExtra("pos", 0)
                            startActivity(intent)
                        } else {
                            startChooserActivity(Intent(Intent.ACTION_VIEW, uri),
                                    getString(R.string.open_link_with))
                        }
                    }
                } else {
                    Log.w("BookViewer", "Uri is null")
                }
            }
        }
        // Every link type ends here, so a link picked from a showing popover also dismisses it.
        close()
    }

    /**
     * Iterates over a copy of the current pages. A page is marked bookmarked when any bookmark
     * resolves to the same page index. When the page's own index is negative, the links are
     * compared instead.
     */
    override fun refresh() {
        for (page in currentState.currentPages.toList()) {
            val pageLink = page.pageLink
            val index = document.getPageIndex(pageLink)
            val bookmarked = if (index < 0) {
                document.getBookmarkEntries().any { it.link == pageLink }
            } else {
                document.getBookmarkEntries().any { document.getPageIndex(it.link) == index }
            }
            page.setBookmarked(bookmarked)
        }
    }

    /**
     * Waits ten seconds, then checks again every ten seconds while a non-normal mode, an open
     * menu, a showing popover or an open drawer holds the widgets up. Each call cancels the
     * previous job, so a menu closed at 14 s restarts the count and hides the widgets at 24 s.
     */
    fun startAutoHideToolbars() {
        autoHideJob?.cancel()
        autoHideJob = launch {
            delay(10000L)
            while (viewerMode != BookNavigator.ViewerMode.NORMAL ||
                    openMenus.isNotEmpty() ||
                    (popupWindow?.isShowing ?: false) ||
                    (drawerLayout?.isOpen ?: false)) {
                delay(10000L)
            }
            hideWidgets(true)
        }
    }

    /**
     * Restarts auto-hide only when a showing popover was actually dismissed.
     */
    override fun close() {
        popupWindow?.let {
            if (it.isShowing) {
                it.dismiss()
                startAutoHideToolbars()
            }
        }
    }

    /**
     * Handles the two actions added in registerActions after the base class has handled the
     * intent.
     */
    override fun handleMessage(intent: Intent) {
        super.handleMessage(intent)

        val action = intent.action
        when (action) {
            "RequestMode.BookViewer" -> {
                // The mode extra is an ordinal of ViewerMode. A missing or negative value is
                // ignored.
                val mode = intent.getIntExtra("mode", -1)
                if (mode >= 0) {
                    when (BookNavigator.ViewerMode.values()[mode]) {
                        // Returning to NORMAL ends search, or leaves the generic tool by restoring
                        // the page widgets. A request while already in NORMAL does nothing.
                        BookNavigator.ViewerMode.NORMAL -> when (viewerMode) {
                            BookNavigator.ViewerMode.SEARCH -> endSearchMode()
                            BookNavigator.ViewerMode.GENERIC_TOOL -> if (viewerMode == BookNavigator.ViewerMode.GENERIC_TOOL) {
                                pageWidgets?.setAlphaAnimated(1f)
                                popupWindow?.dismiss()
                                viewerMode = BookNavigator.ViewerMode.NORMAL
                                startAutoHideToolbars()
                            } else {
                                Log.e("BookViewer", "The current mode is not GenericTool, the request is ignored")
                            }
                            else -> {
                            }
                        }
                        // The query extra is trimmed and put into the search view after search
                        // mode has been requested.
                        BookNavigator.ViewerMode.SEARCH -> {
                            onSearchRequested()
                            val searchSubject = intent.getStringExtra("query")
                            if (searchSubject != null) {
                                searchPanel?.let {
                                    val subject = searchSubject.trim()
                                    it.searchView?.setQuery(subject, true)
                                }
                            }
                        }
                        // Entering GENERIC_TOOL closes the popover, shows the toolbar, shows the
                        // page widgets only if widgetsVisible is true, and stops auto-hide. A
                        // repeated request while already in that mode is ignored.
                        BookNavigator.ViewerMode.GENERIC_TOOL -> if (viewerMode != BookNavigator.ViewerMode.GENERIC_TOOL) {
                            val widgetsVisible = intent.getBooleanExtra("widgetsVisible", false)
                            popupWindow?.dismiss()
                            viewerMode = BookNavigator.ViewerMode.GENERIC_TOOL
                            showWidgets(true, widgetsVisible)
                            cancelAutoHideToolbars()
                        }
                        else -> {
                        }
                    }
                }
            }
            "Updated.ThumbService" -> {
                // The gallery is refreshed only when the update names the document being shown.
                val bundleId = intent.getStringExtra("bundleid")
                thumbBrowser?.let {
                    if (document.documentId == bundleId) {
                        (it.adapter as BaseAdapter).notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Forward entries past the current index are dropped first. A link is added only if it
     * resolves to a page index different from the last entry's. For example, with [p3, p8] at
     * index 0, a jump from p3 to p12 truncates to [p3]; p3 matches the last entry and is not
     * pushed again, giving [p3, p12] at index 1.
     */
    private fun pushBrowseHistory(link: Hyperlink, top: Hyperlink?) {
        while (browseHistory.size > currentHistoryIndex + 1) {
            browseHistory.removeAt(browseHistory.size - 1)
        }
        val pageModel: Int = if (browseHistory.isEmpty()) {
            -1
        } else {
            document.getPageIndex(browseHistory[browseHistory.size - 1])
        }
        val i = document.getPageIndex(link)
        if (i >= 0 && pageModel != i) {
            if (top != null) {
                var pushTopLink: Boolean
                // With an empty history, the starting link is always pushed. Otherwise it is
                // pushed only when it resolves to a valid page that differs from the last entry.
                if (browseHistory.isNotEmpty()) {
                    val topModel = document.getPageIndex(top)
                    pushTopLink = topModel >= 0 && topModel != pageModel
                } else {
                    pushTopLink = true
                }
                if (pushTopLink) {
                    browseHistory.add(top)
                    currentHistoryIndex += 1
                }
            }
            browseHistory.add(link)
            currentHistoryIndex += 1
        }
    }

    override fun registerActions(filter: IntentFilter) {
        super.registerActions(filter)
        filter.addAction("RequestMode.BookViewer")
        filter.addAction("Updated.ThumbService")
    }

    /**
     * Is -1 while the history is empty. Otherwise it points at the entry for the page being shown.
     */
    private var currentHistoryIndex = -1

    /**
     * Saved and restored as a parcelable list together with the index.
     */
    private val browseHistory = ArrayList<Hyperlink>()

    /**
     * Steps back through the history before leaving the activity. Index 0 means there is nothing
     * earlier, so the base behavior applies.
     */
    override fun onBackPressed() {
        if (currentHistoryIndex > 0) {
            goToHyperlink(browseHistory[--currentHistoryIndex])
        } else {
            super.onBackPressed()
        }
    }

    /**
     * If the session check fails, the method returns with lifecycleState still 0, so onDestroy
     * skips the pager and document cleanup.
     */
    override fun onCreate(inState: Bundle?) {
        super.onCreate(inState)

        if (!requireValidSession(false)) {
            return
        }

        setContentView(R.layout.book_viewer)

        myContainer = findViewById(R.id.content_frame)
        pager = findViewById(R.id.pager)

        setupToolbarAndDrawer()
        lifecycleState = 1

        val documentUri = intent.data
        var isValidUri = false
        documentUri?.let {
            val app = Cotg.instance
            // The URI is accepted only when its scheme is one of the app's schemes and its host
            // equals hostViewForm. Its last path segment is the document id.
            if (app.schemes.contains(it.scheme) && it.host == app.hostViewForm) {
                isValidUri = true
            }
        }

        if (!isValidUri) {
            finish()
            return
        }

        val documentId = documentUri!!.lastPathSegment
        if (documentId == null) {
            finish()
            return
        }
        // The "title" extra, or an empty string, is handed to the document as notificationText.
        var notificationText = intent.getStringExtra("title") ?: ""
        owner = intent.getStringExtra("owner") ?: ""
        document = IBKDocument(this, documentId, owner,
                notificationText, BookItem.bookDirectory(documentId, owner),
                BookItem.formatFileName(1))

        lifecycleState = 2

        // A saved SEARCH mode forces the toolbar visible and gives a new panel the whole bundle.
        // Other modes restore the saved toolbar visibility, and the history list and index are
        // restored in both cases.
        inState?.let {
            hasSavedState = true
            val modeString = inState.getString("mode")
            if (modeString != null) {
                viewerMode = BookNavigator.ViewerMode.valueOf(modeString)
                if (viewerMode == BookNavigator.ViewerMode.SEARCH) {
                    toolbarVisible = true
                    searchPanel = SearchPanel(this).apply {
                        savedState = inState
                    }
                } else {
                    toolbarVisible = it.getBoolean("tb_visible")
                }
            }

            val plist = inState.getParcelableArrayList<Parcelable>("browsehistory")
            if (plist != null) {
                for (parcel in plist) {
                    browseHistory.add(parcel as Hyperlink)
                }
                currentHistoryIndex = inState.getInt("browseindex")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.book_viewer_normal, menu)
        return true
    }

    /**
     * A lifecycleState above 1 means both the pager and the document were initialized in onCreate.
     */
    override fun onDestroy() {
        if (lifecycleState > 1) {
            pager.clearOnPageChangeListeners()
            pager.adapter = null

            val app = Cotg.instance
            app.pendingBundles.remove(document.documentId)
        }
        super.onDestroy()
    }

    /**
     * Open menus are tracked by hash code so onPanelClosed can remove them and auto-hide can wait
     * for them.
     */
    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        showToolbarsForMenu()
        openMenus.add(menu.hashCode())
        return super.onMenuOpened(featureId, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val mItem: Boolean

        when (item.itemId) {
            R.id.mitem_search -> {
                onSearchRequested()
                mItem = true
            }
            R.id.mitem_share -> {
                // The document's page cache file is shared as a PDF through a LocalFileProvider
                // URI, with the title as the subject.
                val pdf_cache_file = document.pageCacheFile
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "application/pdf"
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, document.title)
                val streamUri = LocalFileProvider.UriFactory.uriFor(this, pdf_cache_file)
                sendIntent.putExtra(Intent.EXTRA_STREAM, streamUri)
                startChooserActivity(sendIntent, getString(R.string.share))
                mItem = true
            }
            // Without a table of contents nothing is shown, but the item is still reported as
            // handled.
            R.id.mitem_toc -> {
                val toc = document.getTableOfContent()
                if (toc != null) {
                    showToolbarsForMenu()
                    popupWindow?.let {
                        val inflater = LayoutInflater.from(this)
                        val adapter = TocAdapter(inflater, this, toc)
                        val animator = ViewAnimator(this)
                        animator.setAnimateFirstView(true)
                        animator.addView(adapter.createMenuView(animator))
                        it.contentView = animator
                    }
                    showPopupAsDropDown()
                }
                mItem = true
            }
            // Menu items map to landscape modes 1, 2 and 4. Choosing the mode already active
            // changes nothing.
            R.id.mitem_singlepage -> {
                setLandscapePageMode(1)
                mItem = true
            }
            R.id.mitem_fitpage -> {
                setLandscapePageMode(2)
                mItem = true
            }
            R.id.mitem_doublepage -> {
                setLandscapePageMode(4)
                mItem = true
            }
            // Back and forward move the index first and then follow the entry without recording
            // new history.
            R.id.mitem_backward -> {
                if (currentHistoryIndex > 0) {
                    goToHyperlink(browseHistory[--currentHistoryIndex])
                }
                mItem = true
            }
            R.id.mitem_forward -> {
                if (currentHistoryIndex + 1 < browseHistory.size) {
                    goToHyperlink(browseHistory[++currentHistoryIndex])
                }
                mItem = true
            }
            R.id.mitem_bookmark -> {
                showToolbarsForMenu()
                popupWindow?.let {
                    it.contentView = BookmarkMenuFactory.show(this, document.getBookmarkEntries(), 0)
                }
                showPopupAsDropDown()
                mItem = true
            }
            else -> mItem = super.onOptionsItemSelected(item)
        }

        // Auto-hide restarts after any item only in NORMAL mode.
        if (viewerMode == BookNavigator.ViewerMode.NORMAL) {
            startAutoHideToolbars()
        }
        return mItem
    }

    /**
     * Auto-hide restarts only when the last tracked menu closes.
     */
    override fun onPanelClosed(featureId: Int, menu: Menu) {
        openMenus.remove(menu.hashCode())
        if (openMenus.isEmpty()) {
            startAutoHideToolbars()
        }
        super.onPanelClosed(featureId, menu)
    }

    /**
     * Returning false before the viewer is ready (state 5) means the menu is not displayed.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (lifecycleState < 5) {
            return false
        }

        val tocItem = menu.findItem(R.id.mitem_toc)
        tocItem.isVisible = (featureFlags and 1) != 0

        menu.findItem(R.id.mitem_forward).isEnabled = currentHistoryIndex + 1 < browseHistory.size
        menu.findItem(R.id.mitem_backward).isEnabled = currentHistoryIndex > 0

        val bookmarkItem = menu.findItem(R.id.mitem_bookmark)
        bookmarkItem.isVisible = (featureFlags and 0x10) != 0

        val searchItem = menu.findItem(R.id.mitem_search)
        searchItem.isVisible = (featureFlags and 2) != 0

        val shareItem = menu.findItem(R.id.mitem_share)
        shareItem.isVisible = (featureFlags and 0x100) != 0

        // The page-mode items appear only in landscape, and the active mode's item is checked.
        if (resources.configuration.orientation == 2) {
            menu.findItem(R.id.mitem_singlepage).isVisible = ((pageModeFlags
                    and 1) != 0)

            menu.findItem(R.id.mitem_fitpage).isVisible = ((pageModeFlags
                    and 2) != 0)

            menu.findItem(R.id.mitem_doublepage).isVisible = ((pageModeFlags
                    and 4) != 0)

            menu.findItem(R.id.mitem_pagemode).isVisible = (pageModeFlags != 0)

            val pageModel = currentState.documentSource.getLandPageMode(CoroutineHelpers.isLandscape(this))
            when (pageModel) {
                1 -> menu.findItem(R.id.mitem_singlepage).isChecked = true
                2 -> menu.findItem(R.id.mitem_fitpage).isChecked = true
                4 -> menu.findItem(R.id.mitem_doublepage).isChecked = true
            }
        } else {
            menu.findItem(R.id.mitem_singlepage).isVisible = false
            menu.findItem(R.id.mitem_fitpage).isVisible = false
            menu.findItem(R.id.mitem_doublepage).isVisible = false
            menu.findItem(R.id.mitem_pagemode).isVisible = false
        }

        // The flags use the same bits that onPageSelected computes, so the two values can be
        // compared.
        var flags = 0
        if (currentHistoryIndex > 0) {
            flags = flags or 1
        }
        if (currentHistoryIndex + 1 < browseHistory.size) {
            flags = flags or 2
        }
        lastMenuState = flags

        return true
    }

    /**
     * Nothing viewer-specific is saved before the viewer is ready. In search mode the popover
     * state, the results, the progress (-1 when no search is running), the selected index and the
     * query text are stored.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (lifecycleState >= 5) {
            outState.putString("mode", viewerMode.toString())

            if (viewerMode == BookNavigator.ViewerMode.SEARCH) {
                outState.putBoolean("tb_visible", true)
                searchPanel?.let {
                    outState.putBoolean("search_popover", it.popover?.isShowing ?: false)
                    outState.putParcelableArrayList("search_results", it.results)
                    outState.putFloat("search_progress", if (it.searchTask?.isRunning() == true)
                        it.searchProgress else -1f)
                    outState.putInt("search_selected", it.selectedIndex)
                    outState.putString("search_subject", it.searchView?.query?.toString() ?: "")
                }
            } else {
                outState.putBoolean("tb_visible", toolbarVisible)
            }
            outState.putParcelableArrayList("browsehistory", browseHistory)
            outState.putInt("browseindex", currentHistoryIndex)
        }
    }

    /**
     * Starts search only outside SEARCH mode, and always reports the request as handled.
     */
    override fun onSearchRequested(): Boolean {
        if (viewerMode != BookNavigator.ViewerMode.SEARCH) {
            startSearchMode()
        }
        return true
    }

    /**
     * Keeps the screen on or lets it sleep whenever the no-sleep preference changes while the
     * activity is started.
     */
    override fun onSharedPreferenceChanged(pref: SharedPreferences, key: String) {
        if (key == AutoDownloadSettings.PrefKeys.noSleepKey) {
            if (pref.getBoolean(AutoDownloadSettings.PrefKeys.noSleepKey, false)) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    /**
     * The first start after onCreate builds the viewer. A later start only refreshes state and
     * resumes.
     */
    override fun onStart() {
        val isNewViewer: Boolean

        super.onStart()

        isNewViewer = lifecycleState < 3
        if (isNewViewer) {
            lifecycleState = 3
        }

        AppPrefs.get(this).registerOnSharedPreferenceChangeListener(this)

        if (isNewViewer) {
            startUptime = SystemClock.uptimeMillis()

            val app = Cotg.instance
            app.pendingBundles.put(document.documentId, true)

            val size = viewerSize

            title = HashtagParser.stripHashtag(document.title)

            // Page widgets are inflated unless the document reports exactly one page, and they
            // start fully transparent.
            if (document.pageCount != 1) {
                val widgetsViewStub = myContainer.findViewById<View>(R.id.page_widgets) as ViewStub
                pageWidgets = widgetsViewStub.inflate().apply {
                    val seekBar = findViewById<View>(R.id.seekbar) as SeekBar
                    this@BookViewer.seekBar = seekBar
                    setBarColorSource(seekBar)
                    seekBar.setOnSeekBarChangeListener(ViewerSeekListener(this@BookViewer))

                    pageLabel = findViewById<View>(R.id.label_page) as TextView
                    outlineLabel = findViewById<View>(R.id.label_outline) as TextView

                    setAlphaAnimated(0f, 0)
                }
            }

            featureFlags = document.layoutFlags
            if (document.getTableOfContent() == null) {
                featureFlags = featureFlags and 1.inv()
            }

            popupWindow = PopoverWindow(this).apply {
                setOnDismissListener(DismissAction(this@BookViewer, 0))
            }
            pager.addOnPageChangeListener(this)

            val documentSource = BookViewerController(document)
            // The page-mode flags are set before lifecycleState moves to 4, while the source is
            // attached.
            pageModeFlags = if (document.pageCount > 1) 7 else 3
            lifecycleState = 4

            // The pager holds an empty adapter until the source is attached and a sequence is
            // built.
            pager.adapter = NullPagerAdapter()
            if (AppPrefs.get(this).getBoolean(AutoDownloadSettings.PrefKeys.noSleepKey, false)) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }

            val viewerWidth = size.width
            val viewerHeight = size.height
            // As in setLandscapePageMode, a wide viewer in mode 4 attaches at half its width.
            documentSource.attach(this, this,
                    if (viewerWidth > viewerHeight &&
                            documentSource.getLandPageMode(CoroutineHelpers.isLandscape(this)) == 4)
                        viewerWidth / 2 else viewerWidth,
                    viewerHeight)
            resetPageSequenceAndRelatedWidgets(documentSource)
            lifecycleState = 5

            // The last page is restored when the activity has saved state or the RestoreLastPage
            // preference (default true) is on. Otherwise the viewer starts on page 0. A stored
            // string that fails to parse leads to no jump at all.
            val lastPage = if (!hasSavedState &&
                    !AppPrefs.get(this).getBoolean("RestoreLastPage.viewer", true)) {
                null
            } else {
                document.settingsPrefs.getString("LastViewedPage.viewer", null)
            }

            if (lastPage != null) {
                val link = SavedLink.Parser.parse(lastPage)
                if (link != null) {
                    jumpToLink(link)
                }
            } else {
                currentState.setBookmark(PageLink(0), false)
            }

            invalidateOptionsMenu()
            // The toolbar is shown unless the saved state recorded it as hidden.
            restoreViewerMode(if (hasSavedState && !toolbarVisible) false else true)
            // Selecting the item the pager already shows raises no page-selected callback, so the
            // page-visit work is started directly for item 0.
            if (pager.currentItem == 0) {
                notifyPageBecomeCurrent()
            }
        } else {
            // The keep-screen-on flag is reapplied because the preference may have changed while
            // the listener was unregistered.
            if (AppPrefs.get(this).getBoolean(AutoDownloadSettings.PrefKeys.noSleepKey, false)) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            restoreViewerMode(toolbarVisible)
            launch {
                val prefs = document.settingsPrefs
                // When pages per screen differ from the value stored at the last stop, the viewer
                // jumps back to the saved link. Otherwise the embedded content on nearby pages
                // resumes.
                if (prefs.getInt("LastOrientation.viewer", -1) != currentState.pagesPerScreen) {
                    val state = prefs.getString("LastViewedPage.viewer", null)
                    if (state != null) {
                        val link = SavedLink.Parser.parse(state)
                        if (link != null) {
                            jumpToLink(link)
                        }
                    }
                } else {
                    for (page in currentState.nearbyPages) {
                        page.resumeEmbeds()
                    }
                }
            }
        }
    }

    /**
     * The preference listener is removed on every stop, even before the viewer is ready.
     */
    override fun onStop() {
        AppPrefs.get(this).unregisterOnSharedPreferenceChangeListener(this)

        if (lifecycleState >= 5) {
            // Any non-normal mode counts as the toolbar being visible.
            toolbarVisible = viewerMode != BookNavigator.ViewerMode.NORMAL ||
                    (toolbar?.visibility == View.VISIBLE)

            pageVisitJob?.cancel()
            cancelAutoHideToolbars()

            for (page in currentState.nearbyPages) {
                page.pause()
            }

            val link = currentState.currentLink
            // Only a SavedLink is persisted. The write is skipped when the string is unchanged, so
            // the timestamp moves only when the position does.
            if (link is SavedLink) {
                val linkSave = link.toPrefString()
                if (linkSave != document.settingsPrefs.getString("LastViewedPage.viewer", null)) {
                    document.settingsPrefs.edit()
                            .putInt("LastOrientation.viewer", currentState.pagesPerScreen)
                            .putString("LastViewedPage.viewer", linkSave)
                            .putLong("BookStateModif.viewer", System.currentTimeMillis())
                            .apply()
                }
            }

            thumbBrowser?.let {
                document.settingsPrefs.edit().putInt("ThumbViewHeight.viewer", it.layoutParams.height).apply()
            }

            // The bundle is marked installed on the IO dispatcher, and only after at least 3000 ms
            // of viewing.
            if (SystemClock.uptimeMillis() - startUptime >= 3000L) {
                val bundleId = document.documentId
                launch(Dispatchers.IO + CoroutineName("BookViewer")) {
                    markBundleInstalled(bundleId)
                }
            }

            popupWindow?.dismiss()
        }

        // A running search is stopped and its popover closed on every stop.
        searchPanel?.let {
            it.searchTask?.stop()
            it.popover?.dismiss()
        }

        super.onStop()
    }

    /**
     * Auto-hide restarts when focus returns in NORMAL mode and pauses whenever the window loses
     * focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            if (viewerMode == BookNavigator.ViewerMode.NORMAL) {
                startAutoHideToolbars()
            }
        } else {
            cancelAutoHideToolbars()
        }
    }

    /**
     * Without page widgets, opening the drawer also shows the toolbars, and closing it restarts
     * auto-hide. Both re-layout the pager.
     */
    override fun createDrawerToggle(drawer: DrawerLayout, toolbar: Toolbar?): ActionBarDrawerToggle {
        if (pageWidgets == null) {
            return object : ActionBarDrawerToggle(this, drawer, toolbar, 0, 0) {
                override fun onDrawerOpened(drawerView: View) {
                    super.onDrawerOpened(drawerView)
                    pager.requestLayout()
                    showToolbarsForMenu()
                }

                override fun onDrawerClosed(drawView: View) {
                    super.onDrawerClosed(drawView)
                    pager.requestLayout()
                    startAutoHideToolbars()
                }
            }
        } else {
            return ActionBarDrawerToggle(this, drawer, toolbar, 0, 0)
        }
    }

    /**
     * A selection cancels the pending page-visit work and then starts it again for the new page,
     * after syncing the seek bar and the thumbnails.
     */
    override fun onPageSelected(pageModel: Int) {
        pageVisitJob?.cancel()
        seekBar?.progress = pageModel

        thumbBrowser?.let { thumbBrowser ->
            launch {
                fadeInSelectedPage(thumbBrowser, pageModel)
            }
        }

        var menuState = 0
        if (currentHistoryIndex > 0) {
            menuState = menuState or 1
        }
        if (currentHistoryIndex + 1 < browseHistory.size) {
            menuState = menuState or 2
        }
        if (menuState != lastMenuState) {
            invalidateOptionsMenu()
        }
        notifyPageBecomeCurrent()
    }

    override fun onDismissed() {
        searchPanel?.onDismissed()
    }

    /**
     * A plain field without accessors. showWidgets resets it to false when it dims the gallery.
     */
    @JvmField
    var thumbBrowserShown = false

    override fun onOptionChanged(flags: Int) {
        searchPanel?.onOptionChanged(flags)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Returns false, so double taps are not handled here.
     */
    override fun onPageDoubleTapped(page: PageView?, pageView: IBKPageView?,
            where: Point?, zone: PageView.TactileZone?): Boolean {
        return false
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
