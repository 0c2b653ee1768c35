package com.ralralio.cotg.library

import android.content.Context
import android.graphics.Point
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.HashtagParser
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.repository.BookItem
import com.ralralio.utility.swipedismiss.SwipeController
import com.ralralio.utility.swipedismiss.SwipeDismissLayout
import swipe.SwipeAdapter
import swipe.SwipeLayoutProvider
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.text.DateFormat

/**
 * Internal drawing of the library book list items.
 */
open class BookListAdapter(private val inflater: LayoutInflater,
        listener: ItemListener, screenSize: Point,
        val selectionAllowed: Boolean, val swipeAllowed: Boolean) : SwipeAdapter<LibraryItemViewHolder>() {

    /**
     * Local container of items to show.
     */
    var items: Array<BookItem> = emptyArray()

    /**
     * Hooks the list to the parent view.
     */
    val listener: WeakReference<ItemListener?>

    /**
     * Delegate listener for operations on item cells.
     */
    interface ItemListener {
        val context: Context
        val scope: CoroutineScope?
        fun onItemClick(item: BookItem)
        fun onInfoClick(view: View, item: BookItem)
        fun onItemLongPress(item: BookItem)
    }

    /**
     * Definition of the style of the cell: large and reduced.
     * The style is chosen for the screen size when the adapter is created.
     */
    var cellStyle = 0

    /**
     * Updates the style of the drawing for the screen size.
     */
    init {
        // Hook the list to the parent view
        this.listener = WeakReference(listener)
        // Set flag for new full sized cells if we have a minimum effective screen width
        val act = Cotg.instance
        val large = act.resources.getDimensionPixelSize(R.dimen.lib_large_cell_size)
        // The style is fixed for the adapter's lifetime. Style 1 selects the large layout when the
        // screen width reaches lib_large_cell_size.
        cellStyle = if (screenSize.x >= large) 1 else 0
        // We have to define the stable IDs for the entries
        setHasStableIds(true)
    }

    override fun getSwipeLayout(view: View): SwipeDismissLayout? {
        return view as SwipeDismissLayout
    }

    /**
     * Creates a view holder also setting the corresponding events.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LibraryItemViewHolder {
        val view = inflater.inflate(if (cellStyle != 0) R.layout.library_cell else R.layout.library_cell_reduced, parent, false)
        val handler = ItemEventHandler(this)
        return LibraryItemViewHolder(view, handler, selectionAllowed, swipeAllowed)
    }

    /**
     * Returns the number of items in the list.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Gets the stable ID of the item at a given position.
     * These IDs help to map items to the ViewHolders efficiently.
     */
    override fun getItemId(position: Int): Long {
        // Stable ids require rowId to be unique among items.
        return items[position].rowId
    }

    /**
     * Defines a different view type for each cell style, and for items with a hashtag in their titles.
     */
    override fun getItemViewType(position: Int): Int {
        // This gives four view types (0 to 3). For example, a large cell whose title has a hashtag
        // is 2*1+1 = 3. Keeping them apart means recycled holders only ever match their own layout
        // variant.
        return 2 * cellStyle +
                if (HashtagParser.hasHashtag(items[position].title)) 1 else 0
    }

    /**
     * Gets called by the framework when it wants to update contents in a view holder.
     * We should reset or increment the contents as needed.
     */
    override fun onBindViewHolder(holder: LibraryItemViewHolder, position: Int) {
        val swipeCallback = swipeController.SwipeCallback(position)
        val swipeLayout = (swipeController.adapter as SwipeLayoutProvider).getSwipeLayout(holder.swipeLayer)
                ?: throw IllegalStateException("can not find SwipeLayout in target view")
        // The tag marks a layout whose callbacks were already attached. Without it, every rebind
        // would add another pair of listeners to the same layout.
        var swipeTag = swipeLayout.getTag(R.id.swipelayout_tag) as SwipeController.SwipeTag?
        if (swipeTag == null) {
            // First binding of this layout: attach both callbacks and remember them in its tag
            val tagCallback = swipeController.TagCallback(position)
            swipeLayout.listeners.add(tagCallback)
            if (swipeLayout.swipeListeners == null) {
                swipeLayout.swipeListeners = ArrayList()
            }
            swipeLayout.swipeListeners!!.add(swipeCallback)
            swipeTag = SwipeController.SwipeTag(tagCallback, swipeCallback)
            swipeLayout.setTag(R.id.swipelayout_tag, swipeTag)
            swipeController.layouts.add(swipeLayout)
        } else {
            // A recycled layout keeps its original callbacks, so only their positions follow the
            // new binding.
            swipeTag.swipeCallback.position = position
            swipeTag.tagCallback.position = position
        }
        // Book item linked to this cell
        val item = items[position]
        // Listener linked with the list
        val hook = listener.get() ?: return
        // If the listener was collected or there is no scope, binding stops after the swipe
        // wiring, and the holder keeps showing its previous item.
        val scope = hook.scope ?: return
        // Detect status flags in the item
        val selectionMode = isSelectionMode()
        val checked = isItemChecked(item.rowId)
        val highlight = isItemHighlighted(item.rowId)
        // Check if we have to change the data shown
        val oldItem = holder.bookItem
        // Text fields are rebuilt only when the holder moves to a different rowId. Rebinding the
        // same item skips them.
        val sameItem = oldItem.rowId == item.rowId
        // A status change alone refreshes only the icon emblem, not the text.
        val changedStatus = oldItem.status != item.status
        // Store the last shown item
        holder.bookItem = item

        // Label display
        if (selectionMode) {
            // Selection is active
            holder.infoButton.visibility = View.GONE
            holder.selectedCheck.visibility = View.VISIBLE
            holder.selectedCheck.isChecked = checked
            holder.swipeLayer.setSwipeEnabled(false)
            if (checked) {
                holder.highLayer.setBackgroundColor(holder.overlayColor)
            } else {
                holder.highLayer.background = null
            }
        } else {
            //  Selection is not visible here
            holder.infoButton.visibility = if (holder.showInfoButton) View.VISIBLE else View.GONE
            holder.selectedCheck.visibility = View.GONE
            holder.swipeLayer.setSwipeEnabled(holder.selectionMode)
            holder.highLayer.background = null
        }
        // The dim layer is reset on every bind because a recycled holder may still carry an
        // earlier highlight.
        holder.overlay.visibility = View.GONE
        if (highlight) {
            holder.overlay.visibility = View.VISIBLE
            holder.overlay.alpha = .7f
        }

        // Textual item info: filename and status
        if (!sameItem) {
            val (title, status) = HashtagParser.splitHashtag(item.title)
            holder.titleText.text = title
            holder.authorText.text = item.author
            val date = item.installed
            if (date != null) {
                val ctx = Cotg.instance
                holder.dateText.text = ctx.getString(R.string.date_and_time,
                        DateFormat.getDateInstance().format(date),
                        DateFormat.getTimeInstance(DateFormat.SHORT).format(date))
                holder.dateText.visibility = View.VISIBLE
            } else {
                holder.dateText.text = ""
                holder.dateText.visibility = View.GONE
            }
            holder.descriptionText?.text = item.description
            // Status is shown when present
            if (status != null) {
                var label = holder.statusLabel
                if (label == null) {
                    // The status label is inflated from its stub on first use and reused
                    // afterwards, because a stub can be inflated only once.
                    val stub = holder.hashtagStub.inflate()
                    label = stub as TextView
                    holder.statusLabel = label
                }
                label.text = status
                label.visibility = View.VISIBLE
            } else {
                holder.statusLabel?.visibility = View.GONE
            }
            // UI elements
            holder.deleteButton.setOnClickListener { v -> LibraryItemViewHolder.onDeleteClick(holder, scope, v) }
        }

        // General information that needs to careful memory management
        if (!sameItem || changedStatus) {
            val format = item.format
            val docType = item.docType
            val status = item.status
            // Initial bind uses async icon (expensive)
            val icon = holder.bookIcon
            // The icon is reloaded asynchronously when the item changes or no drawable is set.
            // Otherwise only the emblem is redrawn.
            if (!sameItem || icon.drawable == null) {
                // We have to load the icon
                holder.loadJob?.cancel()
                // The icon and emblem are cleared first so the old item's picture is not shown
                // while loading.
                icon.setImageDrawable(null)
                icon.setEmblemResource(0)
                holder.loadJob = scope.launch {
                    holder.loadBookIcon(item, icon, format, docType, status)
                }
            } else {
                // Overlaying an emblem to a stable icon is cheap
                icon.setEmblemResource(when (format) {
                    3 -> when (docType) {
                        1 -> R.drawable.emblem_template
                        else -> when (status) {
                            1 -> R.drawable.emblem_filled // opened
                            2 -> R.drawable.emblem_attention // queued
                            3 -> R.drawable.emblem_checked // submitted
                            4 -> R.drawable.emblem_failed // failed
                            else -> R.drawable.emblem_empty // unopened
                        }
                    }
                    else -> 0 // no emblem
                })
            }
        }

        // Swipe info in case we have enabled and swipe is not already compacted
        val contract = holder.swipeLayer.openStatus != SwipeDismissLayout.Status.Close
        // The swipe state is bound asynchronously, and only when the layer is not closed.
        if (contract) {
            scope.launch {
                resetSwipeLayout(holder.swipeLayer)
            }
        }
    }

    /**
     * These hooks are for subclasses: the base adapter has no selection, checks, highlights or
     * extras.
     */
    open fun isSelectionMode(): Boolean = false

    open fun isItemChecked(itemId: Long): Boolean = false

    open fun isItemHighlighted(itemId: Long): Boolean = false

    open fun bindExtras(context: Context, holder: LibraryItemViewHolder) { }

    /**
     * Callable only from a coroutine or another suspend function.
     */
    suspend fun resetSwipeLayout(swipeLayout: SwipeDismissLayout) {

        // Reset swiping behavior
        swipeLayout.close(false, true)
    }
}
