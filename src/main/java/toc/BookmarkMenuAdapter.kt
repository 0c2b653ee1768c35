/*
 * Builds the bookmark popup for a navigator, with one adapter serving as the list's data source
 * and click listener. The adapter's constructor works out, once, whether the shown pages are
 * bookmarked, which pages a removal hits, and which labels lie just before and after the view. Its
 * rows are an add/remove action, optional previous and next actions, a separator, and one row per
 * bookmark label. A click either edits the document's bookmarks or navigates to a link.
 */
package toc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import app.links.Bookmark
import com.ralralio.cotg.viewer.navigation.BookNavigator
import com.ralralio.media.Hyperlink
import com.objectiflune.captureonthego.R
import kotlin.math.abs

object BookmarkMenuFactory {
    @JvmStatic
    fun show(navigator: BookNavigator, toplevelLabels: ArrayList<Bookmark>, delta: Int): View {
        val inflater = LayoutInflater.from(navigator.viewer)
        val adapter = BookmarkMenuAdapter(inflater, navigator, toplevelLabels, delta)
        val layout = inflater.inflate(R.layout.bookmark_menu, null, false)
        val list = layout.findViewById<ListView>(R.id.list_content)
        list.adapter = adapter
        // The adapter also handles clicks, so row positions are read with the same layout it
        // reports to the list.
        list.onItemClickListener = adapter
        return layout
    }
}

class BookmarkMenuAdapter(private val inflater: LayoutInflater,
                          private val navigator: BookNavigator,
                          bookmarks: ArrayList<Bookmark>, delta: Int) : BaseAdapter(), AdapterView.OnItemClickListener {
    /** The pages whose bookmarks are removed by the first action. */
    private val pageIndices: IntArray = intArrayOf(-1, -1)

    /** A boolean flag indicating that a shown page is bookmarked. */
    private val isBookmarked: Boolean

    /** The link to bookmark and the adjacent bookmarks. */
    private val firstLink: Hyperlink?
    private val previousLink: Hyperlink?
    private val nextLink: Hyperlink?

    /** The bookmark labels. */
    private val bookmarks: ArrayList<Bookmark>

    init {
        val delta = delta
        val doc = navigator.document

        // A list of page indices pointed to by the bookmarks.
        val linkIndices = ArrayList<Int>(bookmarks.size)
        for (label in bookmarks) {
            linkIndices.add(doc.getPageIndex(label.link))
        }
        val bookmarkLinks = navigator.currentState.bookmarks
        // With fewer than two current links, delta is ignored. Otherwise a positive delta skips
        // that many links at the start and a negative one skips that many at the end.
        val deltaLagAdj = if (bookmarkLinks.size < 2) 0 else delta
        val n = bookmarkLinks.size - abs(deltaLagAdj)
        val bmPageIndices = IntArray(n)
        // Example: with 3 links and delta 1, i runs over 1 and 2, so bmPageIndices holds the pages
        // of links 1 and 2 and n is 2. Delta -1 keeps links 0 and 1.
        for (i in Math.max(0, deltaLagAdj) until bookmarkLinks.size + Math.min(0, deltaLagAdj)) {
            bmPageIndices[i - Math.max(0, deltaLagAdj)] = doc.getPageIndex(bookmarkLinks[i])
        }
        var foundBm = false
        for (i in 0 until n) {
            // binarySearch gives correct answers only when linkIndices is in ascending order, so
            // the labels must come sorted by page.
            if (linkIndices.binarySearch(bmPageIndices[i]) >= 0) {
                foundBm = true
                break
            }
        }
        // True when any shown page is the page of some label; this decides whether row 0 adds or
        // removes.
        isBookmarked = foundBm
        var previousIndex = -1
        var nextIndex = -1

        if (!bookmarkLinks.isEmpty()) {
            // The link to add is the first current link for a negative delta and the last one
            // otherwise.
            firstLink = if (deltaLagAdj < 0) {
                bookmarkLinks[0]
            } else {
                bookmarkLinks[bookmarkLinks.size - 1]
            }
            val firstViewPg = bmPageIndices[0]
            val lastViewPg = bmPageIndices[n - 1]

            // Choose the pages whose bookmarks get removed, depending on the delta.
            when (deltaLagAdj) {
                -1 -> pageIndices[0] = firstViewPg
                // With no delta, both ends of the shown range may carry bookmarks, so both are
                // removed. The second slot stays -1 when both ends are the same page.
                0 -> {
                    pageIndices[0] = firstViewPg
                    if (lastViewPg != firstViewPg) pageIndices[1] = lastViewPg
                }
                else -> pageIndices[0] = lastViewPg
            }

            // Scan the list of bookmarks to find the indices of neighbours of the shown pages.
            run {
                // This walks backwards from the end; after previous(), nextIndex() is the index of
                // the element just returned. Example: linkIndices [2, 5, 9] and firstViewPg 6 give
                // previousIndex 1.
                val it = linkIndices.listIterator(linkIndices.size)
                while (it.hasPrevious()) {
                    if (it.previous() < firstViewPg) {
                        previousIndex = it.nextIndex()
                        break
                    }
                }
            }
            run {
                var i = 0
                // This finds the first label whose page lies after the shown range: [2, 5, 9] with
                // lastViewPg 6 gives nextIndex 2. Either scan leaves -1 when no such label exists,
                // which makes the link null.
                for (index in linkIndices) {
                    if (index > lastViewPg) {
                        nextIndex = i
                        break
                    }
                    ++i
                }
            }
            previousLink = if (previousIndex >= 0) bookmarks[previousIndex].link else null
            nextLink = if (nextIndex >= 0) bookmarks[nextIndex].link else null
        }
        else {
            // Without current links there is nothing to add or navigate from, so all three links
            // are null.
            firstLink = null
            nextLink = firstLink
            previousLink = nextLink
        }
        this.bookmarks = bookmarks
    }

    private val previousLinkCount: Int
        get() = if (previousLink != null) 1 else 0

    /**
     * Example: with previous and next present and three labels, the count is 1 + 1 + 1 + 3 + 1 =
     * 7, with the separator at position 3. With no labels there is no separator row.
     */
    override fun getCount(): Int {
        // +1 for the add/remove item, the previous/next items, the bookmarks and a separator if there are any.
        return 1 + previousLinkCount + (if (nextLink != null) 1 else 0) + bookmarks.size + (if (bookmarks.isEmpty()) 0 else 1)
    }

    override fun getItem(position: Int): Any? {
        // j counts the action rows and is also the separator's position. Bookmark rows start at j
        // + 1, so position 4 with j 3 maps to bookmarks[0]. Actions and the separator have no
        // item.
        val j = 1 + previousLinkCount + if (nextLink != null) 1 else 0
        return if (position > j) bookmarks[position - j - 1] else null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getViewTypeCount(): Int {
        return 3
    }

    override fun getItemViewType(position: Int): Int {
        val j = 1 + previousLinkCount + if (nextLink != null) 1 else 0
        // Row types let the list pass getView only a recycled view of the matching kind, which the
        // convertView reuse below relies on.
        return if (position < j) TYPE_ACTION else if (position == j) TYPE_SEPARATOR else TYPE_BOOKMARK
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val context = inflater.context
        val j = 1 + previousLinkCount + if (nextLink != null) 1 else 0
        return if (position < j) {
            // First section: action menu.
            val view = convertView
                    ?: inflater.inflate(if (position == j) R.layout.list_separator else R.layout.bookmark_menu_cell, parent, false)
            val titleView = view.findViewById<TextView>(R.id.label_title)
            // Position 1 is the previous action only when a previous link exists; otherwise that
            // position, or position 2, is the next action.
            if (position == 0) {
                titleView.setText(if (isBookmarked) R.string.remove_bookmark else R.string.add_bookmark)
            } else if (position == 1 && previousLinkCount != 0) {
                titleView.setText(R.string.previous_bookmark)
            } else {
                titleView.setText(R.string.next_bookmark)
            }
            view
        } else if (position == j) {
            convertView ?: inflater.inflate(R.layout.list_separator, parent, false) // Separator view.
        } else {
            val view = convertView ?: inflater.inflate(R.layout.bookmark_menu_cell, parent, false) // Second section: a list of scanned bookmarks.
            val label = bookmarks[position - j - 1]
            val titleView = view.findViewById<TextView>(R.id.label_title)
            titleView.text = label.title
            val pageView = view.findViewById<TextView>(R.id.label_page)
            val doc = navigator.document
            val pageIndex = doc.getPageIndex(label.link)
            // A label whose link resolves to a negative page index shows no page text.
            val pageNumber = if (pageIndex >= 0) doc.getPageLabel(pageIndex) else null
            pageView.text = pageNumber?.let { context.getString(R.string.page, it) } ?: null
            view
        }
    }

    override fun onItemClick(listView: AdapterView<*>, cell: View, position: Int, id: Long) {
        val j = 1 + previousLinkCount + if (nextLink != null) 1 else 0
        if (position < j) {
            // First section: an action.
            if (position == 0) {
                // Removal works on the shown pages chosen in the constructor, not on a label's
                // index: one or two removeBookmark calls.
                if (isBookmarked) {
                    if (pageIndices[0] >= 0) {
                        navigator.document.removeBookmark(pageIndices[0])
                        if (pageIndices[1] >= 0) {
                            navigator.document.removeBookmark(pageIndices[1])
                        }
                    }
                } else if (firstLink != null) {
                    navigator.document.addBookmark(firstLink)
                }
                // Only the add/remove action refreshes and closes the navigator; the navigation
                // rows do not call these.
                navigator.refresh()
                navigator.close()
            } else if (position == 1 && previousLinkCount != 0) {
                if (previousLink != null) {
                    // The link is opened and then gone to, the same two steps used for a bookmark
                    // row.
                    navigator.openHyperlink(previousLink)
                    navigator.goToHyperlink(previousLink)
                }
            } else {
                if (nextLink != null) {
                    navigator.openHyperlink(nextLink)
                    navigator.goToHyperlink(nextLink)
                }
            }
        } else if (position > j) {
            // Second section: a bookmark from the list.
            val label = bookmarks[position - j - 1]
            navigator.openHyperlink(label.link)
            navigator.goToHyperlink(label.link)
        } // Third section: a separator; do nothing.
    }

    companion object {
        /**
         * These codes are what getItemViewType returns. They must stay within 0 until
         * getViewTypeCount, which is 3.
         */
        const val TYPE_ACTION = 0
        const val TYPE_SEPARATOR = 1
        const val TYPE_BOOKMARK = 2
    }
}
