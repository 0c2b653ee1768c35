/*
 * Confirms a single-book delete, highlighting only that row as pending and dropping it from any
 * selection. The action mode is then closed and LibraryService asked to remove it.
 */
package com.ralralio.cotg.library

import android.content.DialogInterface
import android.util.SparseBooleanArray
import com.ralralio.cotg.repository.BookItem

internal class LibraryAdapterDeleteOne(
        private val adapter: LibraryAdapter,
        private val recordId: Int,
        private val item: BookItem)
    : (DialogInterface) -> Unit {
    override fun invoke(x: DialogInterface) {
        val pendingRemoval = SparseBooleanArray(1)
        pendingRemoval.put(recordId, true)
        adapter.pendingRemoval = pendingRemoval
        adapter.selectedItems.delete(this.recordId)
        adapter.actionMode?.finish()
        LibraryService.requestRemove(item)
    }
}
