/*
 * Builds the paged views for an IBKDocument, either one page or a two-page spread, each wrapping a
 * PageSurfaceView inside an IBKPageView. attach must run first, because it stores the page size, a
 * weak handle to the UI scope and the screen metrics that every later view creation reads. Each
 * created view gets the stored size on its layout params and, when a search panel is set, the
 * current search results. The landscape page mode is kept in the document's settings under a
 * single key.
 */
package app.viewer

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.RectF
import androidx.viewpager.widget.ViewPager.LayoutParams as PageLayoutParams
import search.HighlightProvider
import app.util.DisplayUtils
import app.util.ImageUtils
import com.ralralio.nbkdoc.HotspotPage
import com.ralralio.nbkdoc.IBKDocument
import com.ralralio.pdfview.IBKPageView
import com.ralralio.pdfview.PageView
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope

class BookViewerController(override val document: IBKDocument): DocumentViewerController {
    private var pageWidth: Int = 0
    private var pageHeight: Int = 0
    private var searchPanel: HighlightProvider? = null
    /**
     * Held weakly, so this controller does not keep the scope reachable; it stays empty until
     * attach.
     */
    private var uiScope: WeakReference<CoroutineScope> = WeakReference(null)
    private var orientation: Int = 0
    private var statusBarSize: Int = 0
    private var windowWidth: Int = 0
    private var windowHeight: Int = 0
    private var navBarHeight: Int = 0

    /**
     * Outside landscape the ratio stays 1. In landscape it divides element 0 of the crop box
     * scaled into the page size by element 0 of the crop box scaled into the window with width and
     * height swapped, where the status and navigation bar heights are taken off the window width.
     * Both results depend on attach having run.
     */
    private fun computeZoomRatio(pageCrop: RectF): Float {
        var zoomRatio = 1f
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val aspectRatio = ImageUtils.scaleDimensionsFloat(
                pageCrop.width(),
                pageCrop.height(),
                windowHeight.toFloat(),
                (windowWidth - statusBarSize - navBarHeight).toFloat()
            )
            val scaleRatio = ImageUtils.scaleDimensionsFloat(
                pageCrop.width(),
                pageCrop.height(),
                pageWidth.toFloat(),
                pageHeight.toFloat()
            )
            zoomRatio = scaleRatio[0] / aspectRatio[0]
        }
        return zoomRatio
    }

    override fun setSearchPanel(searchPanel: HighlightProvider?) {
        this.searchPanel = searchPanel
    }

    override fun destroyPage(page: PageView) {
        page.destroy()
    }

    override fun createPageView(
        context: Context,
        position: Int,
        landscape: Boolean,
        lp: PageLayoutParams,
    ): IBKPageView? {
        // A page that fails to render yields null and leaves the layout params untouched.
        document.renderPage(position)?.let { page ->
            val pageRect = page.cropBoxRect
            val zoomRatio = computeZoomRatio(pageRect)
            val pageView = PageSurfaceView(context, document.bookDir, page, landscape)
            val pages = arrayOf<HotspotPage?>(page)
            val pageViews = IBKPageView(context, uiScope, pages, pageView, zoomRatio)
            lp.width = pageWidth
            lp.height = pageHeight
            pageViews.layoutParams = lp

            // Old results are cleared before the panel's results for this page are shown, so
            // highlights do not pile up.
            searchPanel?.let {
                pageViews.clearSearchResults()
                pageViews.showSearchResults(it.getResultsForPage(pageViews))
            }

            return pageViews
        }
        return null
    }

    /**
     * A stored mode wins. Otherwise the result is 4 when spreads are allowed and the book has more
     * than one page, else 2; e.g. a one-page book gives 2 even with allowSpread true.
     */
    override fun getLandPageMode(allowSpread: Boolean): Int {
        return document.settingsPrefs.getInt(
            "LandPageMode.book",
            if (allowSpread && document.pageCount > 1) {
                4
            } else {
                2
            }
        )
    }

    override fun setLandPageMode(mode: Int) {
        document.settingsPrefs.edit().putInt("LandPageMode.book", mode).apply()
    }

    override fun createSpreadView(context: Context, position: Int, lp: PageLayoutParams): IBKPageView? {
        val left = document.renderPage(position)
        val right = document.renderPage(position + 1)

        if (left == null && right == null) {
            return null
        }

        // Either page may be missing. The left page, if present, supplies the crop box for the
        // zoom ratio, and the throw cannot be reached after the check above.
        val pageRef = left ?: right ?: throw Exception()

        val pageRect = pageRef.cropBoxRect

        val zoomRatio = computeZoomRatio(pageRect)

        // Create page view for these pages
        val pages = arrayOf(left, right)
        val pageView = PageSurfaceView(context, document.bookDir, left, right)
        val pageViews = IBKPageView(context, uiScope, pages, pageView, zoomRatio)
        lp.width = pageWidth
        lp.height = pageHeight
        pageViews.layoutParams = lp

        // Check for highlights of both pages
        searchPanel?.let {
            pageViews.clearSearchResults()
            // Each surrogate is asked separately, so each side receives the results for its own
            // page.
            for (surrogate in pageViews.surrogates) {
                pageViews.showSearchResults(it.getResultsForPage(surrogate))
            }
        }
        return pageViews
    }

    /**
     * The values stored here stay unchanged until the next attach, so views built after a rotation
     * keep the old orientation and sizes unless attach is called again.
     */
    override fun attach(context: Activity, scope: CoroutineScope, width: Int, height: Int) {
        pageWidth = width
        pageHeight = height
        uiScope = WeakReference(scope)
        orientation = context.resources.configuration.orientation
        statusBarSize = DisplayUtils.getStatusBarHeight(context)

        with(DisplayUtils.getScreenSize(context)) {
            windowWidth = this.width
            windowHeight = this.height
        }
        with(DisplayUtils.getNavigationBarSize(context, 1)) {
            navBarHeight = this.height
        }
    }
}
