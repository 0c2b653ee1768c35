package app.viewer

import android.app.Activity
import android.content.Context
import androidx.viewpager.widget.ViewPager.LayoutParams as PageLayoutParams
import search.HighlightProvider
import com.ralralio.nbkdoc.IBKDocument
import com.ralralio.pdfview.IBKPageView
import com.ralralio.pdfview.PageView
import kotlinx.coroutines.CoroutineScope

/**
 * BookViewerController needs attach before creating views, because page sizes, bar sizes and the
 * UI scope come from it.
 */
interface DocumentViewerController {
    val document: IBKDocument
    /**
     * The spread covers position and position + 1. In BookViewerController it is null only when
     * neither page renders.
     */
    fun createSpreadView(context: Context, position: Int, lp: PageLayoutParams): IBKPageView?
    fun attach(context: Activity, scope: CoroutineScope, width: Int, height: Int)

    /**
     * Create the view for the page at the specified position (page index), with its
     * LayoutParams set.
     * @param context Context to render on
     * @param position Position to load
     * @param landscape Flag passed on to the page surface view
     * @param lp Layout parameters to set on the view
     * @return Present and configured view, or null if the page could not be loaded
     */
    fun createPageView(context: Context, position: Int, landscape: Boolean, lp: PageLayoutParams): IBKPageView?
    fun getLandPageMode(allowSpread: Boolean): Int
    /**
     * BookViewerController stores this per document, and getLandPageMode then returns it instead
     * of its default.
     */
    fun setLandPageMode(mode: Int)
    fun setSearchPanel(searchPanel: HighlightProvider?)
    fun destroyPage(page: PageView)
}
