/*
 * Drives the library screens under Robolectric on bundles installed by LibraryFixture: searching,
 * filtering, sorting, refreshing, opening a template, the info panel and deleting. Screen work is
 * asynchronous, so every check goes through waitFor, which advances the main looper's clock and
 * polls a probe. Rows are reached through the adapter's items and their view holders, and dialogs
 * and option sheets through ShadowDialog and fragment tags. QueuedWork is installed as a shadow,
 * and runQueuedWork drains the deferred work that deletions leave behind.
 */
package com.ralralio.cotg.library

import android.content.DialogInterface
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.util.SortFragment
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.viewer.FormViewerActivity
import com.ralralio.utility.swipedismiss.SwipeDismissLayout
import com.ralralio.widget.RalralioSwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The library screens, on bundles installed from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [QueuedWork::class])
class LibraryActivityTest : LibraryFixture() {
    /**
     * Fetched on each access, so it always shadows the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Up to 300 rounds, each advancing the looper clock by 50 ms and sleeping 10 ms, so about 15 s
     * of looper time; the return inside let leaves waitFor itself, because repeat is inline.
     */
    private fun <T : Any> waitFor(what: String, probe: () -> T?): T {
        repeat(300) {
            looper.idleFor(Duration.ofMillis(50))
            probe()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** The user the bundle's files and state are kept under. */
    private fun owner(id: String) = ContentHelper.findBookItemByBundle(id, user)!!.user

    /**
     * Bundle ids in the adapter's current order, which is what sorting and filtering change.
     */
    private fun ids(a: LibraryBaseActivity) = a.contentAdapter.items.map { it.bundleId }

    /**
     * An id that is not yet listed gives position -1 and no holder, so the probe retries; takeIf
     * rejects a holder bound to another item.
     */
    private fun row(a: LibraryBaseActivity, id: String) = waitFor("row $id") {
        val position = a.contentAdapter.items.indexOfFirst { it.bundleId == id }
        (a.listView.findViewHolderForAdapterPosition(position) as? LibraryItemViewHolder)?.takeIf { it.bookItem.bundleId == id }
    }

    /**
     * Collects every TextView's text depth-first, including EditTexts, which are TextViews.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Depth-first in view order; a view that matches is returned without searching inside it.
     */
    private fun <T : View> views(v: View, type: Class<T>): List<T> = if (type.isInstance(v)) listOf(type.cast(v)!!)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } }.orEmpty()

    private fun confirm() {
        val dialog = waitFor("dialog") { ShadowDialog.getLatestDialog() as? AlertDialog }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Clears the dialog so a later waitFor cannot find this one again.
        ShadowDialog.reset()
    }

    /** The list, the debounced and folded search, the status filter, a tap opening the viewer. */
    @Test
    fun myLibrarySearchesFiltersAndOpens() {
        install("doc-1", "form-1")
        // Puts form-1 in status 4, the failed state the filter step hides.
        ContentHelper.setInstallState("form-1", owner("form-1"), 4, false, null, true)
        Robolectric.buildActivity(LibraryActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            waitFor("both documents") { ids(activity).takeIf { it.size == 2 } }

            val search = waitFor("search") { activity.toolbar?.menu?.findItem(R.id.mitem_search)?.actionView as? SearchView }
            // An upper-case, accented query that the test expects to match doc-1 alone once
            // folded.
            search.setQuery("GUIDÉ", false)
            looper.idleFor(Duration.ofMillis(300))
            // After 300 ms of looper time both rows are still listed, so the search has not run
            // yet; that is the debounce under test.
            assertEquals(2, ids(activity).size)
            waitFor("search result") { ids(activity).takeIf { it == listOf("doc-1") } }
            search.setQuery("", false)
            waitFor("whole list") { ids(activity).takeIf { it.size == 2 } }

            // the filter's "failed" row hides the failed form
            activity.onOptionsItemSelected(activity.toolbar!!.menu.findItem(R.id.mitem_filter))
            val filters = waitFor("filters") { activity.supportFragmentManager.findFragmentByTag("filters")?.view }
            views(filters, CheckBox::class.java)[3].performClick()
            waitFor("filtered list") { ids(activity).takeIf { it == listOf("doc-1") } }
            // Clears the filter so later steps see both rows.
            activity.onFiltersReset()

            // a row at rest hides its delete strip under an opaque layer
            assertEquals(PixelFormat.OPAQUE, row(activity, "doc-1").swipeLayer.getChildAt(1).background?.opacity)
            row(activity, "doc-1").itemView.performClick()
            val opened = waitFor("viewer") { shadowOf(activity).nextStartedActivity }
            // The tap starts BookViewer with doc-1's viewform link.
            assertEquals("com.ralralio.cotg.viewer.BookViewer", opened.component!!.className)
            assertEquals("cotg://viewform/doc-1", opened.dataString)
        }
    }

    /** The sort options as the user picks them: by title, hashtag first or not, reversed. */
    @Test
    fun myLibrarySorts() {
        install("doc-1", "form-1")
        // A title with a hashtag, so tag-first sorting has something to act on.
        ContentHelper.updateBookItemsByBundle("form-1", "Title", "Zone report #east")
        Robolectric.buildActivity(LibraryActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            waitFor("both documents") { ids(activity).takeIf { it.size == 2 } }
            activity.onOptionsItemSelected(activity.toolbar!!.menu.findItem(R.id.mitem_sort))
            val sort = waitFor("sort options") { activity.supportFragmentManager.findFragmentByTag("sort")?.view }
            // The third sort option, which the next wait shows is by title.
            sort.findViewById<View>(SortFragment.ITEM_IDS[2]).performClick()
            waitFor("by title, hashtag first") { ids(activity).takeIf { it == listOf("form-1", "doc-1") } }
            // The option sheet's two checkboxes, in view order: reverse first, then tag-first.
            val (reverse, tagFirst) = views(sort, CheckBox::class.java)
            tagFirst.performClick()
            waitFor("by title") { ids(activity).takeIf { it == listOf("doc-1", "form-1") } }
            reverse.performClick()
            waitFor("by title, reversed") { ids(activity).takeIf { it == listOf("form-1", "doc-1") } }
        }
    }

    /** Pull to refresh checks the server's pending downloads. */
    @Test
    fun pullToRefreshChecksPendingDownloads() {
        install("doc-1")
        val cotg = app as Cotg
        // Registers a session on the active network, so the app counts as online and checks the
        // server.
        cotg.activeSessions.add(cotg.connManager.activeNetwork!!)
        Robolectric.buildActivity(LibraryActivity::class.java).setup().use { controller ->
            val pending = { cotg.downloadChecker.pendingDownloads.map { it.bundleId } }
            // Only form-1 is pending, since doc-1 is already installed.
            waitFor("the screen's own check") { pending().takeIf { it == listOf("form-1") } }
            // Installed now, so the pull's check finds nothing pending.
            install("form-1")
            val swipe = controller.get().findViewById<RalralioSwipeRefreshLayout>(R.id.swipe_refresh)
            // the pull's gesture and spinner are the support library's; at their end it calls the listener the screen handed it
            swipe.isRefreshing = true
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            // takeIf turns the boolean into null until refreshing has stopped.
            waitFor("check done") { (!swipe.isRefreshing).takeIf { it } }
            assertEquals(emptyList<String>(), pending())
            assertEquals(app.getString(R.string.got_no_pending_downloads), ShadowToast.getTextOfLatestToast())
        }
    }

    /** The templates screen lists the templates only; one opened asks the new form's title, then opens a new form made from it. */
    @Test
    fun templateOpensANewForm() {
        com.ralralio.cotg.forgetFileProviderRoots()
        install("doc-1", "form-1")
        // DocType 1 makes form-1 the entry the templates screen is expected to list.
        ContentHelper.updateBookItemsByBundle("form-1", "DocType", "1")
        Robolectric.buildActivity(TemplatesActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            waitFor("the template") { ids(activity).takeIf { it == listOf("form-1") } }
            row(activity, "form-1").itemView.performClick()
            val dialog = waitFor("title dialog") { ShadowDialog.getLatestDialog() as? AlertDialog }
            views(dialog.window!!.decorView, EditText::class.java).single().setText("Route 7")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowDialog.reset()
            val opened = waitFor("viewer") { shadowOf(activity).nextStartedActivity }
            // The new form is found by the title typed in the dialog; it has docType 0 and its own
            // bundle id.
            val form = ContentHelper.searchBookItemsByTitle(user, "Route 7", false).single()
            assertEquals(0, form.docType)
            assertEquals("cotg://openform/${form.bundleId}", opened.dataString)
            // Opens the viewer with the started intent; the page must be form.html from the new
            // form's directory.
            Robolectric.buildActivity(FormViewerActivity::class.java, opened).setup().use {
                val page = shadowOf(it.get().findViewById<WebView>(R.id.webview))
                assertEquals(Uri.fromFile(File(form.file, "form.html")).toString(), page.lastLoadedUrl)
            }
        }
    }

    /** The info panel, a queued form marked opened, delete by swipe and by selection. */
    @Test
    fun infoMarkOpenedAndDeletes() {
        install("doc-1", "form-1")
        // Queued form: status 2 with a reason, which the info panel offers to cancel.
        ContentHelper.setInstallState("form-1", owner("form-1"), 2, false, "no network", true)
        // a second form, from the same bundle files
        val form = ContentHelper.findBookItemById(ContentHelper.findBookItemByBundle("form-1", user)!!.rowId, user)!!
        ContentHelper.saveItem(com.ralralio.cotg.repository.BookItemDetails(
            com.ralralio.cotg.repository.BookItemDetails.BookItemDetailsDraft(form).apply { rowId = 0; bundleId = "form-2"; title = "Second report" }))
        BookItem.bookDirectory("form-1", form.user).copyRecursively(BookItem.bookDirectory("form-2", form.user))

        Robolectric.buildActivity(LibraryActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            waitFor("three documents") { ids(activity).takeIf { it.size == 3 } }

            // info of the book, closed by a tap outside
            row(activity, "doc-1").infoButton.performClick()
            val info = waitFor("info") { activity.supportFragmentManager.findFragmentByTag("bookInfo")?.view }
            waitFor("details") { texts(info).takeIf { it.contains("Type: PDF document") } }
            // A click on the panel's own view closes it, which the next wait checks.
            info.performClick()
            waitFor("info closed") { (activity.supportFragmentManager.findFragmentByTag("bookInfo") == null).takeIf { it } }

            // the queued form is marked opened from its info
            row(activity, "form-1").infoButton.performClick()
            val formInfo = waitFor("form info") { activity.supportFragmentManager.findFragmentByTag("bookInfo")?.view }
            // Cancelling the queued submission and confirming sets the form to status 1.
            waitFor("cancel button") { formInfo.findViewById<View>(R.id.cancel_submission) }.performClick()
            confirm()
            waitFor("opened") { ContentHelper.findBookItemByBundle("form-1", user)!!.status.takeIf { it == 1 } }
            formInfo.performClick()

            // swipe, then delete
            val layer = row(activity, "form-2").swipeLayer
            // A horizontal drag at mid-height from x 200 to 0, which must leave the swipe layer
            // open.
            for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 200f, MotionEvent.ACTION_MOVE to 160f, MotionEvent.ACTION_MOVE to 0f, MotionEvent.ACTION_UP to 0f))
                layer.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, layer.height / 2f, 0))
            assertEquals(SwipeDismissLayout.Status.Open, layer.openStatus)
            row(activity, "form-2").deleteButton.performClick()
            confirm()
            // Lets the delete run on the looper, then drains the work QueuedWork deferred.
            looper.idleFor(Duration.ofMillis(500))
            runQueuedWork()
            waitFor("one deleted") { ids(activity).takeIf { it.size == 2 && "form-2" !in it } }

            // selection mode: long press, select all, delete
            row(activity, "doc-1").itemView.performLongClick()
            val mode = waitFor("selection mode") { activity.contentAdapter.actionMode }
            // Pressed twice; the test expects both remaining rows to end up selected.
            mode.menu.performIdentifierAction(R.id.mitem_toggle, 0)
            mode.menu.performIdentifierAction(R.id.mitem_toggle, 0)
            assertEquals(2, activity.contentAdapter.selectedItems.size())
            mode.menu.performIdentifierAction(R.id.mitem_delete, 0)
            confirm()
            runQueuedWork()
            waitFor("all deleted") { ids(activity).takeIf { it.isEmpty() } }
            // Deleting the item also removes its bundle directory.
            assertTrue(!BookItem.bookDirectory("doc-1", form.user).exists())
        }
    }
}
