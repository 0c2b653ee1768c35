/*
 * Backs the library book list with a user-scoped adapter that supports selection and swipe. Its
 * sort, tag-first and status-filter state comes from per-user preferences, and the keys are
 * rewritten for template libraries. refreshContents snapshots that state and loads rows on the IO
 * dispatcher. It then publishes them and ends any action mode if the list comes back empty. While
 * an action mode is open, selection lives in selectedItems, and rows awaiting deletion are marked
 * through pendingRemoval.
 */
package com.ralralio.cotg.library

import android.content.Context
import android.graphics.Point
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import androidx.appcompat.view.ActionMode
import app.util.ConnectionConfig
import app.util.getUserBoolean
import app.util.getUserInt
import app.util.getUserLong
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.repository.ContentHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.AppPrefs

class LibraryAdapter(
        inflater: LayoutInflater,
        listener: BookListAdapter.ItemListener,
        val settings: Settings,
        val profile: ConnectionConfig)
    : BookListAdapter(
            inflater, listener, settings.screenSize, selectionAllowed = true, swipeAllowed = true) {
    /**
     * Preference-backed fields are set in init and are read by refreshContents.
     */
    var sortOrder: Int
    var sortTagFirst: Boolean
    /**
     * Bit mask of statuses; bit n set means status n is shown, and only bits 0 to 4 are consulted.
     */
    var statusFilter: Long
    var textFilter: String? = null
    /**
     * Keys are row ids truncated to Int, as used by isItemChecked and bindExtras.
     */
    val selectedItems = SparseBooleanArray()
    /**
     * Rows reported as highlighted by isItemHighlighted; the delete handlers replace it wholesale.
     */
    var pendingRemoval: SparseBooleanArray? = null
    var actionMode: ActionMode? = null

    data class Settings(
            val docTypeFilter: Int,
            val isStatusFilterAvailable: Boolean,
            var screenSize: Point
    )

    init {
        val prefs = AppPrefs.get(Cotg.instance)
        sortOrder = getUserInt(prefs, profile.user, preferenceKey("SortOrder.library"), 0)
        sortTagFirst = getUserBoolean(prefs, profile.user, preferenceKey("SortTag.library"))
        /**
         * Without status filtering the mask defaults to Long.MAX_VALUE, whose low five bits are
         * all set, so refreshContents never filters.
         */
        statusFilter = if (settings.isStatusFilterAvailable)
            getUserLong(prefs, profile.user, preferenceKey("StatusFilter.library"), Long.MAX_VALUE)
        else
            Long.MAX_VALUE
    }

    override fun isSelectionMode() = actionMode != null
    override fun isItemChecked(id: Long) = selectedItems.get(id.toInt())
    override fun isItemHighlighted(id: Long) = pendingRemoval?.get(id.toInt()) ?: false

    /**
     * Acts as a toggle: each call in selection mode flips the row's checked state, check box and
     * overlay. It then invalidates the action mode so its menu can react to the new selection;
     * outside selection mode it does nothing.
     */
    override fun bindExtras(context: Context, holder: LibraryItemViewHolder) {
        val actionMode = actionMode ?: return
        val rowId = holder.bookItem.rowId.toInt()
        if (selectedItems.get(rowId)) {
            selectedItems.delete(rowId)
            holder.selectedCheck.isChecked = false
            holder.highLayer.background = null
        } else {
            selectedItems.put(rowId, true)
            holder.selectedCheck.isChecked = true
            holder.highLayer.setBackgroundColor(holder.overlayColor)
        }
        actionMode.invalidate()
    }

    // Template libraries keep their settings under their own keys
    fun preferenceKey(key: String): String {
        var k = key
        when (settings.docTypeFilter) {
            0 -> {
            }
            // For example, "SortOrder.library" becomes "SortOrder.template", and a key without a
            // dot simply gets ".template" appended.
            1 -> k = k.substringBeforeLast('.', k) + ".template"
            else -> throw IllegalArgumentException("You must add case for doctype: ${settings.docTypeFilter}")
        }
        return k
    }

    /**
     * Example: a mask of 0b00101 reports bits 0 and 2 as set and bit 1 as clear.
     */
    fun isStatusFilterSet(bit: Int) = (statusFilter and (1L shl bit)) != 0L

    fun refreshContents() {
        // Fields are copied to locals so the background query uses the values current at call
        // time, even if they change before it runs.
        val docTypeFilter = settings.docTypeFilter
        val textFilter = textFilter
        val sortedByTag = sortTagFirst
        val sortOrder = sortOrder
        // Status filtering only applies when some, but not all five, status bits are set
        val useStatusFilter = settings.isStatusFilterAvailable
                && statusFilter != 0L && (statusFilter and 0x1fL) != 31L
        // If there is no listener or scope, the refresh is silently skipped.
        listener.get()?.scope?.launch {
            this@LibraryAdapter.items = withContext(Dispatchers.IO) {
                profile.user?.let { user ->
                    if (textFilter.isNullOrBlank()) {
                        val statuses = if (useStatusFilter) {
                            (0 until 5).filter { isStatusFilterSet(it) }.toIntArray()
                        } else {
                            null
                        }
                        ContentHelper.queryBookItems(
                            user, true, docTypeFilter, statuses, sortOrder, sortedByTag)
                    } else {
                        ContentHelper.getBookItemList(
                            user,
                            true,
                            docTypeFilter,
                            textFilter,
                            sortedByTag,
                            ContentHelper.allSearchColumns)
                    }
                }.orEmpty().toList().toTypedArray()
            }
            notifyDataSetChanged()
            // Closing the action mode when nothing remains avoids keeping a selection over an
            // empty list.
            if (this@LibraryAdapter.items.isEmpty()) {
                actionMode?.finish()
            }
        }
    }
}
