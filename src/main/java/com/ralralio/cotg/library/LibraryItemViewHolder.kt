/*
 * Backs one row of the library list as a two-layer swipeable cell: a low layer holding the delete
 * button and a high layer holding the cover, text, check box and dim overlay. The init block wires
 * the info button, the swipe and the long click to the ItemActionListener, passing this holder
 * along, and derives a faint accent tint. Deletion goes from the static onDeleteClick to the
 * private one, then through the confirm dialog, and on confirmation fades the row and removes the
 * item after a short delay. bookItem and loadJob hold the per-row state set by whoever binds the
 * holder.
 */
package com.ralralio.cotg.library

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.view.ViewStub
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.listener.PairClickListener
import app.ui2.CallbackDialogListener
import app.ui2.ItemLongClickListener
import app.ui2.NoOpDialogListener
import app.util.DialogUtils
import com.ralralio.cotg.repository.BookItem
import com.ralralio.utility.EmblemableImageView
import com.ralralio.utility.swipedismiss.SwipeDismissLayout
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.common.themeColor

/**
 * showInfoButton is read once in init, so changing visibility later means touching infoButton
 * directly.
 */
class LibraryItemViewHolder(view: View,
                            listener: ItemActionListener,
                            val showInfoButton: Boolean,
                            val selectionMode: Boolean):
    RecyclerView.ViewHolder(view) {

    val swipeLayer = itemView as SwipeDismissLayout
    private val lowLayer = itemView.findViewById<View>(R.id.low_layer)
    val deleteButton = lowLayer.findViewById<View>(R.id.delete_button)
    val highLayer = itemView.findViewById<View>(R.id.high_layer)
    private val cellContent = highLayer.findViewById<View>(R.id.cell_content)
    internal val bookIcon = cellContent.findViewById<EmblemableImageView>(R.id.book_icon)
    val titleText = cellContent.findViewById<TextView>(R.id.title)
    val authorText = cellContent.findViewById<TextView>(R.id.author)
    val dateText = cellContent.findViewById<TextView>(R.id.date)
    val descriptionText = cellContent.findViewById<TextView>(R.id.description)
    val hashtagStub = cellContent.findViewById<ViewStub>(R.id.hashtag)
    val infoButton = cellContent.findViewById<View>(R.id.info_button)
    val selectedCheck = cellContent.findViewById<CheckBox>(R.id.check_selected)
    val overlay = highLayer.findViewById<View>(R.id.overlay)

    /**
     * Read from the item view's theme at construction and used only to derive overlayColor.
     */
    private val colorAccent = itemView.context.themeColor(android.R.attr.colorAccent, 0)
    val overlayColor: Int
    var statusLabel: TextView? = null
    /**
     * Starts as an item built from an empty draft so the field is never null before the first
     * bind.
     */
    var bookItem = BookItem(BookItem.BookItemDraft())
    /**
     * Slot for the coroutine that fills this row; nothing in this class starts or cancels it.
     */
    var loadJob: Job? = null

    init {
        // The click listener is attached only when the button is shown; a hidden button has no
        // listener.
        if (showInfoButton) {
            infoButton.setOnClickListener(PairClickListener(4, listener, this))
            infoButton.visibility = View.VISIBLE
        } else {
            infoButton.visibility = View.GONE
        }
        // Each holder adds its own swipe callback to its layer's callback list.
        with (SwipeDismissCallback(listener, this)) {
            swipeLayer.callbacks.add(this)
        }
        swipeLayer.setOnLongClickListener(ItemLongClickListener(listener, this))
        // Keeps the accent's RGB with alpha 32 of 255, about 12.5% opacity; for example an accent
        // of 0xFF2196F3 becomes 0x202196F3.
        overlayColor = Color.argb(32, Color.red(colorAccent),
            Color.green(colorAccent), Color.blue(colorAccent))
    }

    /**
     * This is used to implement the effect of tapping the "delete" button. Note that deletion is
     * actually performed only after 400 ms, allowing enough time to give a visual feedback.
     */
    private fun onDeleteClick(scope: CoroutineScope, view: View) {
        val context = view.context
        // Captures the item bound at tap time, so the delayed removal still targets it if the
        // holder is rebound meanwhile.
        val bookItem = bookItem
        // Without a context no dialog is shown and nothing is deleted.
        if (context != null) {
            confirmDeleteOne(context, bookItem) {
                swipeLayer.close(true, true)
                // The overlay starts transparent and fades to 0.7 so the row looks dimmed while
                // removal is pending.
                overlay.visibility = View.VISIBLE
                overlay.alpha = 0.0f
                overlay.animate().alpha(0.7f)
                // Runs in the caller's scope; if that scope is cancelled during the 400 ms delay,
                // the remove request is never sent.
                scope.launch {
                    delay(400)
                    LibraryService.requestRemove(bookItem)
                }
            }
        }
    }

    /**
     * Callbacks a row reports to its owner; each receives this holder so the owner can read its
     * bookItem.
     */
    interface ItemActionListener {
        fun onInfoClick(view: View, viewHolder: LibraryItemViewHolder)
        fun onItemLongClick(context: Context, viewHolder: LibraryItemViewHolder): Boolean
        fun onItemSwipe(context: Context, viewHolder: LibraryItemViewHolder)
    }

    companion object {
        const val NO_FLAGS = 0

        /**
         * The handler runs only when the positive button is pressed; cancel closes the dialog
         * without any action.
         */
        fun confirmDeleteOne(context: Context, bookItem: BookItem,
                          deleteHandler: (DialogInterface) -> Unit) {
            // Status 2 marks a form rather than a book
            val resId =
                if (bookItem.status == 2) R.string.delete_form_confirm
                else R.string.delete_book_confirm
            val message = context.getString(resId, bookItem.title)
            DialogUtils.buildMessageDialog(context, message, context.getString(R.string.delete_publication))
            {
                builder.setPositiveButton(R.string.delete, CallbackDialogListener(deleteHandler))
                builder.setNegativeButton(android.R.string.cancel, NoOpDialogListener())
            }.builder.show()
        }

        /**
         * Exposed as a static method so Java callers can reach the private member without an
         * instance call.
         */
        @JvmStatic
        fun onDeleteClick(viewHolder: LibraryItemViewHolder, scope: CoroutineScope, view: View) =
            viewHolder.onDeleteClick(scope, view)
    }
}
