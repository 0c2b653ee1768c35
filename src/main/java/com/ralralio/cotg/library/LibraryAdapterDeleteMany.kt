/*
 * Runs when a multi-item delete is confirmed. It keeps the current selection highlighted as
 * pending removal, clears the selection and closes the action mode. The listed books are then
 * queued for LibraryService on its background job.
 */
package com.ralralio.cotg.library

import android.content.DialogInterface
import android.content.Intent
import androidx.core.app.JobIntentService
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.logging.LogSource
import com.ralralio.cotg.repository.BookItem

internal class LibraryAdapterDeleteMany(private val adapter: LibraryAdapter, private val itemsToDelete: ArrayList<BookItem>)
    : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // Cloning before clear keeps the highlighted rows intact after the selection is emptied.
        adapter.pendingRemoval = adapter.selectedItems.clone()
        adapter.selectedItems.clear()
        adapter.actionMode?.finish()
        val intent = Intent("RemoveBook.Library")
        intent.putParcelableArrayListExtra("bookItems", ArrayList(itemsToDelete))
        intent.putExtra("source", LogSource.USER_ACTION.value)
        JobIntentService.enqueueWork(Cotg.instance, LibraryService::class.java, LibraryService.JOB_ID, intent)
    }
}
