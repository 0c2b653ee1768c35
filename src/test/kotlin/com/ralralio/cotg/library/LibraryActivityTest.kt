package com.ralralio.cotg.library

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.ContentHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The library screens (J13-J15), on bundles installed from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [QueuedWork::class])
class LibraryActivityTest : LibraryFixture() {
    private val looper get() = shadowOf(Looper.getMainLooper())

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

    private fun ids(a: LibraryBaseActivity) = a.contentAdapter.items.map { it.bundleId }

    private fun row(a: LibraryBaseActivity, id: String) = waitFor("row $id") {
        val position = a.contentAdapter.items.indexOfFirst { it.bundleId == id }
        (a.listView.findViewHolderForAdapterPosition(position) as? LibraryItemViewHolder)?.takeIf { it.bookItem.bundleId == id }
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun confirm() {
        val dialog = waitFor("dialog") { ShadowDialog.getLatestDialog() as? AlertDialog }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowDialog.reset()
    }

    /** J13: the list, the debounced and folded search, the status filter, a tap opening the viewer. */
    @Test
    fun myLibrarySearchesFiltersAndOpens() {
        install("doc-1", "form-1")
        ContentHelper.setInstallState("form-1", owner("form-1"), 4, false, null, true)
        Robolectric.buildActivity(LibraryActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            waitFor("both documents") { ids(activity).takeIf { it.size == 2 } }

            val search = waitFor("search") { activity.toolbar?.menu?.findItem(R.id.mitem_search)?.actionView as? SearchView }
            search.setQuery("GUIDÉ", false)
            looper.idleFor(Duration.ofMillis(300))
            assertEquals(2, ids(activity).size)
            waitFor("search result") { ids(activity).takeIf { it == listOf("doc-1") } }
            search.setQuery("", false)
            waitFor("whole list") { ids(activity).takeIf { it.size == 2 } }

            // the filter's "failed" row hides the failed form
            activity.onOptionsItemSelected(activity.toolbar!!.menu.findItem(R.id.mitem_filter))
            val filters = waitFor("filters") { activity.supportFragmentManager.findFragmentByTag("filters")?.view }
            fun boxes(v: View): List<CheckBox> = (v as? CheckBox)?.let { listOf(it) }
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { boxes(g.getChildAt(it)) } }.orEmpty()
            boxes(filters)[3].performClick()
            waitFor("filtered list") { ids(activity).takeIf { it == listOf("doc-1") } }
            activity.onFiltersReset()

            row(activity, "doc-1").itemView.performClick()
            val opened = waitFor("viewer") { shadowOf(activity).nextStartedActivity }
            assertEquals("com.ralralio.cotg.viewer.BookViewer", opened.component!!.className)
            assertEquals("cotg://viewform/doc-1", opened.dataString)
        }
    }

    /** J14: the templates screen lists the templates only. */
    @Test
    fun templatesListsOnlyTemplates() {
        install("doc-1", "form-1")
        ContentHelper.updateBookItemsByBundle("form-1", "DocType", "1")
        Robolectric.buildActivity(TemplatesActivity::class.java).setup().use { controller ->
            waitFor("the template") { ids(controller.get()).takeIf { it == listOf("form-1") } }
        }
    }

    /** J15: the info panel, a queued form marked opened, delete by swipe and by selection. */
    @Test
    fun infoMarkOpenedAndDeletes() {
        install("doc-1", "form-1")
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
            info.performClick()
            waitFor("info closed") { (activity.supportFragmentManager.findFragmentByTag("bookInfo") == null).takeIf { it } }

            // the queued form is marked opened from its info
            row(activity, "form-1").infoButton.performClick()
            val formInfo = waitFor("form info") { activity.supportFragmentManager.findFragmentByTag("bookInfo")?.view }
            waitFor("cancel button") { formInfo.findViewById<View>(R.id.cancel_submission) }.performClick()
            confirm()
            waitFor("opened") { ContentHelper.findBookItemByBundle("form-1", user)!!.status.takeIf { it == 1 } }
            formInfo.performClick()

            // swipe, then delete
            row(activity, "form-2").deleteButton.performClick()
            confirm()
            looper.idleFor(Duration.ofMillis(500))
            runQueuedWork()
            waitFor("one deleted") { ids(activity).takeIf { it.size == 2 && "form-2" !in it } }

            // selection mode: long press, select all, delete
            row(activity, "doc-1").itemView.performLongClick()
            val mode = waitFor("selection mode") { activity.contentAdapter.actionMode }
            mode.menu.performIdentifierAction(R.id.mitem_toggle, 0)
            mode.menu.performIdentifierAction(R.id.mitem_toggle, 0)
            assertEquals(2, activity.contentAdapter.selectedItems.size())
            mode.menu.performIdentifierAction(R.id.mitem_delete, 0)
            confirm()
            runQueuedWork()
            waitFor("all deleted") { ids(activity).takeIf { it.isEmpty() } }
            assertTrue(!BookItem.bookDirectory("doc-1", form.user).exists())
        }
    }
}
