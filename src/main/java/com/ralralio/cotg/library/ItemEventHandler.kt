package com.ralralio.cotg.library

import android.content.Context
import android.view.View

/**
 * Forwards the events of the library items to the listener of the adapter.
 */
internal class ItemEventHandler(private val adapter: BookListAdapter) : LibraryItemViewHolder.ItemActionListener {

    /**
     * Invoked when the user long-presses an item.
     */
    override fun onItemLongClick(context: Context, holder: LibraryItemViewHolder): Boolean {
        // Returns true only when the listener is still attached and was notified. It returns false
        // once the listener has been collected.
        return if (adapter.listener.get()?.let {
                    it.onItemLongPress(holder.bookItem)
                    true
                } != null) {
            // Listener still attached
            true
        } else {
            // Listener is gone
            false
        }
    }

    /**
     * Invoked when the item is activated: it is opened, or handed to the adapter in selection mode.
     */
    override fun onItemSwipe(context: Context, holder: LibraryItemViewHolder) {
        // In selection mode, activating an item goes to bindExtras instead of opening it.
        if (!adapter.isSelectionMode()) {
            adapter.listener.get()?.onItemClick(holder.bookItem)
        } else {
            adapter.bindExtras(context, holder)
        }
    }

    /**
     * Invoked when the user asks for the item popup.
     */
    override fun onInfoClick(infoButton: View, holder: LibraryItemViewHolder) {
        // The click is ignored when the listener has been collected.
        adapter.listener.get()?.onInfoClick(infoButton, holder.bookItem)
    }
}
