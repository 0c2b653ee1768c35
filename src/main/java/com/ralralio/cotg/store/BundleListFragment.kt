/*
 * Shows the book items passed in the "items" argument as a list, and can optionally highlight one
 * selected row with a triangle background and inverse text colors. A click stores the row index
 * and redraws the rows when highlighting is on. It then tells a listener, which is looked up on
 * the parent fragment or the host context when the fragment is attached. The selected index and
 * the highlight flag are kept in the saved state, and a restored valid selection is reported to
 * the listener again in onCreate. The inner adapter reuses row views through a holder keyed by
 * bundle id. It loads covers in a coroutine and sets the image only if the holder still shows the
 * same bundle.
 */
package com.ralralio.cotg.store

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.CoverImage
import com.ralralio.utility.EmblemableImageView
import com.objectiflune.captureonthego.R
import app.model.HashtagParser
import app.util.BaseFragment
import app.util.ConnectionConfig
import app.util.TriangleDrawable
import app.common.themeColor
import kotlinx.coroutines.launch

/**
 * The BundleListFragment displays a list of Bundle items.
 */
class BundleListFragment : BaseFragment() {

    /**
     * The adapter reads this list directly, so any later change shows only after
     * notifyDataSetChanged.
     */
    var items: List<BookItem> = emptyList()
    var selectedIndex = 0
    /**
     * The theme colors and selectionBackground are only set up in onCreateView when this is true,
     * so it must be set before the view is created.
     */
    var selectionVisible = false
    var onBookListener: OnBookSelectedListener? = null

    private lateinit var selectionBackground: TriangleDrawable
    /**
     * These gray defaults stay in use unless onCreateView reads the theme colors.
     */
    private var primaryTextColor = 0xff888888.toInt()
    private var secondaryTextColor = 0xff888888.toInt()
    private var primaryInverseTextColor = 0xff888888.toInt()
    private var secondaryInverseTextColor = 0xff888888.toInt()

    /**
     * The index is stored even if it is past the end of items, but the listener only hears about
     * positions that are inside the list.
     */
    override fun onListItemClick(listView: ListView, cell: View, position: Int, id: Long) {
        selectedIndex = position
        if (selectionVisible) (listAdapter as BaseAdapter).notifyDataSetChanged()
        if (position < items.size) {
            onBookListener?.onBookSelected(items[position])
        }
    }

    /** Redraws the rows, so the highlight follows [selectedIndex]. */
    fun updateSelection() = (listAdapter as BaseAdapter).notifyDataSetChanged()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment that implements the interface wins over the context; if neither
        // implements it, clicks only move the selection.
        onBookListener = parentFragment as? OnBookSelectedListener
                ?: context as? OnBookSelectedListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments give an empty list.
        items = arguments?.getParcelableArrayList("items") ?: emptyList()
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("SelectedIndex", 0)
            selectionVisible = savedInstanceState.getBoolean("SelectionVisible")
        }
        // Reports the restored selection to the listener again; the range check skips an index
        // that no longer fits the current items.
        if (selectionVisible && selectedIndex in items.indices) {
            onBookListener?.onBookSelected(items[selectedIndex])
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        val list = view.findViewById<ListView>(android.R.id.list)
        list?.apply {
            dividerHeight = 1
            cacheColorHint = Color.TRANSPARENT
        }

        if (selectionVisible) {
            val context = view.context
            // An alpha of 18 out of 255 lays a faint black tint behind the rows.
            list?.setBackgroundColor(Color.argb(18, 0, 0, 0))
            val accentColor = context.themeColor(android.R.attr.colorAccent, 0)
            // If the theme gives no background color, the fallback is opaque white.
            val backgroundColor = context.themeColor(android.R.attr.colorBackground, 0xffffffff.toInt())
            selectionBackground = TriangleDrawable(accentColor, backgroundColor)
            primaryTextColor = context.themeColor(android.R.attr.textColorPrimary, 0xff888888.toInt())
            secondaryTextColor = context.themeColor(android.R.attr.textColorSecondary, 0xff888888.toInt())
            primaryInverseTextColor = context.themeColor(android.R.attr.textColorPrimaryInverse, 0xff888888.toInt())
            secondaryInverseTextColor = context.themeColor(android.R.attr.textColorSecondaryInverse, 0xff888888.toInt())
        }

        // The adapter is set last, so the first getView already sees the colors read above.
        listAdapter = MyListAdapter(inflater)
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener stops clicks and cover loads from reaching a host that is no
        // longer attached.
        onBookListener = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("SelectedIndex", selectedIndex)
        outState.putBoolean("SelectionVisible", selectionVisible)
    }

    private inner class MyListAdapter(private val inflater: LayoutInflater): BaseAdapter() {

        override fun getCount() = items.size

        override fun getItem(position: Int) = items[position]

        /**
         * Unlike getView, which tells rows apart by bundleId, this id comes from rowId.
         */
        override fun getItemId(position: Int) = items[position].rowId

        /**
         * Ids come from rowId, which several rows may share, so ids are not stable.
         */
        override fun hasStableIds() = false

        /**
         * The method reuses or inflates the cell, updates the highlight, and returns early if the
         * cell already shows this bundle. Otherwise it clears and refills the text, the hashtag,
         * the emblem and the cover.
         */
        override fun getView(position: Int, cell: View?, parent: ViewGroup): View {
            var b = cell
            val h: ItemDataHolder
            if (b == null) {
                b = inflater.inflate(R.layout.bundle_list_item, parent, false)
                h = ItemDataHolder(b)
                b.tag = h
            }
            else h = b.tag as ItemDataHolder

            if (selectionVisible) {
                // Toggle click triangle
                val selected = position == selectedIndex
                // The colors change only when the state differs from the cell's, and the check
                // compares by identity with the shared drawable. For example, a recycled cell that
                // still has selectionBackground from row 3 is reset to no background and normal
                // colors when selectedIndex is 5.
                if (selected != (b!!.background === selectionBackground))
                    if (selected) {
                        b.background = selectionBackground
                        h.titleView.setTextColor(primaryInverseTextColor)
                        h.summaryView.setTextColor(secondaryInverseTextColor)
                    }
                    else {
                        b.background = null
                        h.titleView.setTextColor(primaryTextColor)
                        h.summaryView.setTextColor(secondaryTextColor)
                    }
            }

            val idx = position
            val item = items[idx]
            // Rows fetched from the server and not yet in the catalog all have rowId 0, so the
            // bundle id tells the rows apart.
            val id = item.bundleId
            // The highlight above is updated even on this early return, so selection changes do
            // not force a rebind.
            if (id == h.itemId) // View already set up
                return b!!
            // The id is stored before the cover load starts, so the coroutine can detect that the
            // cell has been reused for another bundle.
            h.itemId = id

            // Clear content
            h.titleView.text = null
            h.summaryView.text = null
            h.iconView.setImageBitmap(null)

            // Setup shared data for this view
            val (title, subtitle) = HashtagParser.splitHashtag(item.title)
            h.titleView.text = title

            if (subtitle != null) {
                // The stub is inflated only on the first hashtag, and the view it inflates is kept
                // in the holder for later rows.
                val hashtagView = h.hashtagView ?: (h.hashtagStub.inflate() as TextView).apply { h.hashtagView = this }
                hashtagView.text = subtitle
                hashtagView.visibility = View.VISIBLE
            }
            else
                h.hashtagView?.visibility = View.GONE
            
            h.summaryView.text = item.author
            
            val coverUrl = item.coverUrl
            // A docType of 1 shows the template emblem, and 0 clears any emblem left from a
            // previous row.
            h.iconView.setEmblemResource(if (item.docType == 1) R.drawable.emblem_template else 0)

            // Fill in cover (if any)
            val profile = onBookListener?.profile
            if (!coverUrl.isNullOrEmpty() && profile != null) {
                // The fixed sizes from the layout params are sent as the requested image size.
                val width = h.iconView.layoutParams.width
                val height = h.iconView.layoutParams.height
                this@BundleListFragment.launch {
                    val bmap = CoverImage.getImage(width, height, profile, item.bundleId, coverUrl)
                    // The cell may have been rebound while the image loaded, and this check keeps
                    // a late cover off the wrong row.
                    if (id == h.itemId) {
                        if (bmap != null)
                            h.iconView.setImageBitmap(bmap)
                        // Cover not available, select a generic image instead
                        else h.iconView.setImageResource(
                                when (item.format) {
                                    // Format 1 gets the PDF icon, and every other format gets the
                                    // HTML form icon.
                                    1 -> R.drawable.pdf_document_small
                                    else -> R.drawable.html_form_small
                                })

                    }
                }
            }
            else // No cover
                h.iconView.setImageResource(
                        when (item.format) {
                            1 -> R.drawable.pdf_document_small
                            else -> R.drawable.html_form_small
                        })

            return b!!
        }
    }

    /**
     *  The ViewHolder pattern is used to speed up the list view population.
     */
    private class ItemDataHolder(cell: View) {
        val iconView: EmblemableImageView = cell.findViewById(R.id.book_icon)
        val titleView: TextView = cell.findViewById(R.id.title)
        val summaryView: TextView = cell.findViewById(R.id.summary)
        val hashtagStub: ViewStub = cell.findViewById(R.id.hashtag)
        /**
         * This stays null until a row with a hashtag inflates the stub.
         */
        var hashtagView: TextView? = null
        /**
         * The bundle id of the bound row; null until the first bind, so an unbound cell never
         * matches a row in getView.
         */
        var itemId: String? = null
    }

    /**
     * The parent activity or fragment needs to implement this:
     */
    interface OnBookSelectedListener {

        /**
         * This profile is passed to CoverImage.getImage; when it is null, cover loading is
         * skipped.
         */
        val profile: ConnectionConfig?
        fun onBookSelected(item: BookItem)
    }
}
