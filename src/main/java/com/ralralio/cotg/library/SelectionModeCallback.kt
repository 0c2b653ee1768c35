/*
 * Runs the contextual action mode for multi-selecting library books, keeping the selection in the
 * adapter's selectedItems, keyed by each book's rowId converted to Int. Creation seeds the
 * selection and inflates the menu. Each invalidate re-runs onPrepareActionMode, which sets the
 * delete and toggle items from the selection count. Clicks either confirm deletion of the selected
 * books or toggle between none and all. Destruction clears the selection and nulls
 * adapter.actionMode.
 */
package com.ralralio.cotg.library

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.repository.BookItem
import app.util.DialogUtils
import java.util.ArrayList

class SelectionModeCallback(
        val adapter: LibraryAdapter,
        val item: BookItem?
) : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        adapter.selectedItems.clear()
        // the item the selection mode was started for is selected first
        item?.let {
            adapter.selectedItems.put(it.rowId.toInt(), true)
        }
        // Rebinds every row so the cleared and seeded selection shows at once.
        adapter.notifyDataSetChanged()
        mode.menuInflater.inflate(R.menu.selection_mode, menu)
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // The toggle branch only acts while adapter.actionMode is non-null, so after this, toggle
        // clicks change nothing.
        adapter.actionMode = null
        adapter.selectedItems.clear()
        adapter.notifyDataSetChanged()
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        if (adapter.items.isNotEmpty()) {
            val selectedCount = adapter.selectedItems.size()
            val selectionState = when {
                selectedCount == 0 -> SelectionState.NO_SELECTION
                // Compares only counts, e.g. 3 items with 3 selected gives ALL_SELECTED and with 2
                // gives PARTIAL_SELECTED.
                selectedCount == adapter.items.size -> SelectionState.ALL_SELECTED
                else -> SelectionState.PARTIAL_SELECTED
            }

            menu.findItem(R.id.mitem_delete).isEnabled = (selectionState != SelectionState.NO_SELECTION)

            val toggleItem = menu.findItem(R.id.mitem_toggle)
            when (selectionState) {
                SelectionState.NO_SELECTION -> {
                    toggleItem.setIcon(R.drawable.ic_check_box_blank_24dp)
                }
                SelectionState.ALL_SELECTED -> {
                    toggleItem.setIcon(R.drawable.ic_check_box_24dp)
                }
                else -> {
                    toggleItem.setIcon(R.drawable.ic_indeterminate_check_box_24dp)
                }
            }
            toggleItem.isEnabled = true

        } else {
            // With an empty list, neither delete nor toggle can be used, and the toggle shows its
            // disabled blank icon.
            menu.findItem(R.id.mitem_delete).isEnabled = false

            val item = menu.findItem(R.id.mitem_toggle)
            item.setIcon(R.drawable.ic_check_box_blank_disabled_24dp)
            item.isEnabled = false
        }
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mitem_delete -> {
                // If get() returns null, no dialog is shown but the click is still consumed.
                val host = adapter.listener.get()
                if (host != null) {
                    val size = adapter.selectedItems.size()
                    // With one selected book, it is found by its key; if no item in the list
                    // matches, the method returns without a dialog.
                    if (size == 1) {
                        val keyAt = adapter.selectedItems.keyAt(0)
                        for (bookItem in adapter.items) {
                            // Keys were stored from rowId.toInt(), so the key is widened back to
                            // Long to compare.
                            if (bookItem.rowId == keyAt.toLong()) {
                                LibraryItemViewHolder.confirmDeleteOne(host.context, bookItem,
                                    LibraryAdapterDeleteOne(adapter, keyAt, bookItem))
                                return true
                            }
                        }
                        return true
                    }
                    if (size > 1) {
                        // Books are gathered in list order, not selection order.
                        val bookItems = ArrayList<BookItem>(size)
                        for (bookItem in adapter.items) {
                            if (adapter.selectedItems.get(bookItem.rowId.toInt())) {
                                bookItems.add(bookItem)
                            }
                        }
                        val context = host.context
                        val onConfirm = LibraryAdapterDeleteMany(adapter, bookItems)
                        // status 2 marks items still waiting in the queue
                        val queuedCount = bookItems.count { it.status == 2 }
                        // Example: 5 selected books with 2 at status 2 give the queued wording
                        // with counts 5 and 2.
                        val message = if (queuedCount > 0)
                            context.getString(R.string.delete_selected_queued_confirm, bookItems.size, queuedCount)
                        else
                            context.getString(R.string.delete_selected_confirm, bookItems.size)
                        // The deletion itself runs only through LibraryAdapterConfirmDeleteMany,
                        // which wraps the LibraryAdapterDeleteMany action.
                        DialogUtils.buildMessageDialog(context, message, context.getString(R.string.delete_publications),
                                LibraryAdapterConfirmDeleteMany(onConfirm)).builder.show()
                    }
                }
                return true
            }
            R.id.mitem_toggle -> {
                if (adapter.items.isNotEmpty()) {
                    val actionMode = adapter.actionMode
                    if (actionMode != null) {
                        // Toggle selects all only when nothing is selected; a partial or full
                        // selection is cleared, e.g. 2 of 3 selected becomes 0.
                        if (adapter.selectedItems.size() == 0) {
                            for (bookItem in adapter.items) {
                                adapter.selectedItems.put(bookItem.rowId.toInt(), true)
                            }
                        } else {
                            adapter.selectedItems.clear()
                        }
                        adapter.notifyDataSetChanged()
                        // Re-runs onPrepareActionMode so the toggle icon and the delete item's
                        // enabled state follow the new selection.
                        actionMode.invalidate()
                    }
                }
                return true
            }
            else -> return false
        }
    }
}

/** How much of the list is selected: it sets the toggle's icon. */
enum class SelectionState { NO_SELECTION, ALL_SELECTED, PARTIAL_SELECTED }
