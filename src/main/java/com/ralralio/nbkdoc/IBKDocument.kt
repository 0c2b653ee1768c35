/*
 * Opens a book's PDF page cache and presents it as a run of view pages, mapping view indexes to
 * PDF page indexes through ranges built from the PDF's PageLabels tree. The constructor loads the
 * settings and bookmark preferences, parses the bookmarks, opens the document and derives layout
 * flags from the page count. Rendering, titles, labels and bookmarks all translate an index
 * through findPageRange. Each bookmark edit writes the whole sorted list back to the bookmark
 * preferences.
 */
package com.ralralio.nbkdoc

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.util.Log
import com.ralralio.media.Hyperlink
import com.ralralio.pdfengine.PDFDocument
import com.ralralio.pdfengine.PDFObject
import com.objectiflune.captureonthego.R
import androidx.core.content.res.ResourcesCompat
import java.io.File
import app.common.CoroutineHelpers
import app.links.Bookmark
import app.links.Hotspot
import app.links.PageLink
import app.links.PageRange

class IBKDocument(
    context: Context,
    val documentId: String,
    settingsName: String,
    val title: String,
    val bookDir: File,
    pageCacheFileName: String
) {
    val pageCacheFile: File = File(bookDir, pageCacheFileName)
    /**
     * Index 0 is the page background, and renderPage passes entries 0, 1 and 3 to each page.
     */
    val pageColors: IntArray
    val settingsPrefs: SharedPreferences
    val bookmarkPrefs: SharedPreferences
    /**
     * Kept ascending by addBookmark's sorted insert, which the binarySearch calls in renderPage
     * and addBookmark rely on.
     */
    val bookmarks: ArrayList<Int>
    /**
     * Null when opening or parsing fails. pageRanges is then empty, so renderPage and getPageTitle
     * return null and getPageLabel returns an empty string.
     */
    val pdfDocument: PDFDocument?
    val pageRanges: List<PageRange>
    val layoutFlags: Int

    /**
     * Built once, on the first getTableOfContent call. It is null without a document or when the
     * catalog's Outlines entry is not a dictionary.
     */
    private val tableOfContent: Lazy<OutlineRoot?> = lazy {
        pdfDocument?.let { doc ->
            val outlines = doc.catalog["Outlines"]
            if (outlines.type == PDFObject.TYPE_DICT) OutlineRoot(doc, title, outlines) else null
        }
    }

    /**
     * One past the last view index. For example, a last range starting at 4 with 6 pages gives 10.
     * It is 0 when there are no ranges.
     */
    val pageCount: Int
        get() = pageRanges.lastOrNull()?.let { it.pageStart + it.count } ?: 0

    init {
        val res = context.resources
        pageColors = intArrayOf(
            ResourcesCompat.getColor(res, R.color.pdf_viewer_bg, null),
            Color.argb(26, 255, 0, 0),
            Color.argb(26, 255, 0, 0),
            Color.argb(128, 229, 229, 25)
        )

        // An empty document id is replaced by a fixed id, so both preference lookups use the same
        // non-empty key.
        val prefsId = if (documentId == "") "bidon" else documentId
        settingsPrefs = CoroutineHelpers.getBookPrefs(context, prefsId, settingsName)
        bookmarkPrefs = CoroutineHelpers.getSyncPrefs(context, prefsId, settingsName)

        // Bookmarks are stored as one space-separated string. Tokens that are not integers,
        // including the single empty token from an empty string, are dropped.
        val bmStr = bookmarkPrefs.getString("Bookmarks", "")!!
        bookmarks = bmStr.split(' ').mapNotNull { it.toIntOrNull() }.toCollection(ArrayList())

        // A document that fails to open or parse is left null
        val doc: Pair<PDFDocument?, List<PageRange>> = try {
            val document = PDFDocument.Opener.open(context, pageCacheFile)
            val ranges = ArrayList<PageRange>()
            val pageLabels = document.catalog["PageLabels"]
            if (pageLabels.type == PDFObject.TYPE_DICT) {
                // Passing the last PDF page index lets the final label range end on the document's
                // last page.
                PageLabelParser.parsePageLabels(ranges, pageLabels, document.pageCount - 1)
            } else {
                // Without PageLabels, one decimal range starting at view and PDF index 0 covers
                // every page.
                ranges.add(PageRange(0, document.pageCount, -1, "", 'D'.code.toChar(), 0))
            }
            document.buildOutline()
            Pair(document, ranges)
        } catch (e: Exception) {
            Log.w("IBKDocument", e.message ?: e::class.java.name)
            Pair(null, emptyList<PageRange>())
        }
        pdfDocument = doc.first
        pageRanges = doc.second

        // Flags start at 339, become 322 for one page or none, and lose bit 0x40 below six pages.
        // So three pages give 275, and one page gives 258.
        var flags = 339
        if (pageCount <= 1) flags = 322
        if (pageCount < 6) flags = flags and 0x40.inv()
        layoutFlags = flags
    }

    fun renderPage(index: Int): HotspotPage? {
        val doc = pdfDocument ?: return null
        val range = findPageRange(index) ?: return null
        val colors = pageColors
        // The page is marked bookmarked when its view index is in the sorted bookmark list.
        val page = HotspotPage(bookmarks.binarySearch(index) >= 0,
            index,
            colors[0],
            colors[1],
            colors[3])
        // Converts the view index to a PDF page by the range's offset. For example, pageStart 4,
        // pageIndex 6 and index 5 open PDF page 7. A page that fails to open yields null.
        if (!doc.openPage(range.pageIndex + index - range.pageStart, page)) return null
        return page
    }

    fun getPageTitle(index: Int): String? {
        val doc = pdfDocument ?: return null
        val range = findPageRange(index) ?: return null
        val t = doc.getPageOutlineTitle(range.pageIndex + index - range.pageStart)
        // An empty outline title becomes null, which getBookmarkEntries turns back into an empty
        // title.
        return t.ifEmpty { null }
    }

    fun getTableOfContent(): OutlineRoot? = tableOfContent.value

    fun getPageLabel(index: Int): String {
        val range = findPageRange(index) ?: return ""
        // Counts from the range's start number, so pageStart 4, startNumber 1 and index 6 give 3.
        // The number is then formatted by style with the prefix in front, and an unknown style
        // leaves only the prefix.
        val num = range.startNumber + index - range.pageStart
        val number = when (range.style) {
            'D'.code.toChar() -> StringBuilder().append(num).toString()
            'R'.code.toChar() -> PageRange.toRoman(num, false)
            'r'.code.toChar() -> PageRange.toRoman(num, true)
            'A'.code.toChar() -> PageRange.toAlpha(num, false)
            'a'.code.toChar() -> PageRange.toAlpha(num, true)
            else -> ""
        }
        return range.prefix + number
    }

    fun findPageRange(index: Int): PageRange? {
        if (pageRanges.isEmpty()) return null
        // The probe carries index as its start page. On an exact hit that range is returned.
        // Otherwise -pos - 2 is the range just before the insertion point. For example, ranges
        // starting at 0, 4 and 10 (10 having 5 pages) give index 6 the range at 4, index 12 the
        // last range, and index 20 or a negative index null.
        val pos = pageRanges.binarySearch(PageRange(index, 0, 1, "", 0.toChar(), -1))
        if (pos >= 0) return pageRanges[pos]
        val i = -pos - 2
        if (i >= 0) {
            if (i < pageRanges.size - 1) return pageRanges[i]
            val last = pageRanges.last()
            // Only the last range is checked against its page count.
            if (index < last.pageStart + last.count) return last
        }
        return null
    }

    fun addBookmark(link: Hyperlink) {
        val index = getPageIndex(link)
        val pos = bookmarks.binarySearch(index)
        if (pos >= 0) return // already bookmarked
        // Inserting at the binary-search insertion point keeps the list ascending.
        bookmarks.add(-pos - 1, index)
        bookmarkPrefs.edit().putString("Bookmarks", bookmarks.joinToString(" ")).apply()
    }

    fun removeBookmark(index: Int) {
        // Removes the page number as a value, not the element at that position. An absent value
        // still rewrites the unchanged string.
        bookmarks.remove(index)
        bookmarkPrefs.edit().putString("Bookmarks", bookmarks.joinToString(" ")).apply()
    }

    fun getBookmarkEntries(): ArrayList<Bookmark> {
        val out = ArrayList<Bookmark>(bookmarks.size)
        for (idx in bookmarks) {
            val title = getPageTitle(idx) ?: ""
            out.add(Bookmark(title, PageLink(idx)))
        }
        return out
    }

    /**
     * Returns a PageLink's index directly. A Hotspot resolves to a PDF page, which is mapped back
     * through the first range containing it, or to -1 when none does. It returns 0 without a
     * document or for other link kinds.
     */
    fun getPageIndex(hyperlink: Hyperlink): Int {
        when (hyperlink) {
            is PageLink -> return hyperlink.pageIndex
            is Hotspot -> {
                val doc = pdfDocument ?: return 0
                return hyperlink.resolvePageIndex(doc) { v ->
                    pageRanges.firstOrNull { v in it.pageIndex..(it.pageIndex + it.count - 1) }
                        ?.let { r -> r.pageStart + v - r.pageIndex } ?: -1
                }
            }
            else -> return 0
        }
    }

    /**
     * Flattens a PDF page-label number tree into PageRange entries appended to the list in tree
     * order.
     */
    object PageLabelParser {
        private class PageLabelRange {
            var pageStart = 0
            var count = 0
            var startNumber = 1
            var prefix: String = ""
            var style: Char = 0.toChar()
            var pageIndex = -1
        }

        fun parsePageLabels(list: ArrayList<PageRange>, obj: PDFObject, lastPageIndex: Int) {
            val obj1 = obj["Nums"]
            if (obj1.type == PDFObject.TYPE_ARRAY) {
                var prev: PageLabelRange? = null
                // Nums holds key/value pairs, so the loop steps by two and ignores a trailing
                // unpaired key.
                val len = obj1.size() - 2
                var i = 0
                while (i in 0..len) {
                    val r1 = PageLabelRange()
                    r1.pageIndex = obj1.getItem(i).asInt
                    if (prev != null) {
                        val s = r1.pageIndex - prev.pageIndex
                        prev.count = s
                        r1.pageStart = prev.pageStart + s
                    } else if (list.isNotEmpty()) {
                        val last = list[list.size - 1]
                        r1.pageStart = last.pageStart + r1.pageIndex - last.pageIndex
                    }

                    val obj2 = obj1.getItem(i + 1)
                    val obj3 = obj2["P"]
                    if (obj3.type == PDFObject.TYPE_STRING) r1.prefix = obj3.toString()
                    val obj4 = obj2["S"]
                    // The style is the first character of S. Prefix P and start number St keep
                    // their defaults when absent or of another type.
                    if (obj4.type == PDFObject.TYPE_STRING) r1.style = obj4.toString()[0]
                    val obj5 = obj2["St"]
                    if (obj5.type == PDFObject.TYPE_INT) r1.startNumber = obj5.asInt

                    // A range's count is known only once the next key is read, so each range is
                    // added one step late. For example, keys 0 and 4 give the first range 4 pages.
                    if (prev != null) {
                        list.add(
                            PageRange(
                                prev.pageStart, prev.count, prev.startNumber, prev.prefix, prev.style, prev.pageIndex
                            )
                        )
                    }

                    prev = r1
                    i += 2
                }

                if (prev != null) {
                    // The final range runs through lastPageIndex. For example, key 4 with
                    // lastPageIndex 9 gives 6 pages.
                    val s = lastPageIndex - prev.pageIndex + 1
                    prev.count = s
                    list.add(
                        PageRange(
                            prev.pageStart, s, prev.startNumber, prev.prefix, prev.style, prev.pageIndex
                        )
                    )
                }
            } else {
                // An intermediate node recurses into each kid. Each kid is bounded by the upper
                // key in its Limits or, without Limits, by the caller's bound.
                val kids = obj["Kids"]
                if (kids.type == PDFObject.TYPE_ARRAY) {
                    var i = 0
                    val size = kids.size()
                    while (i < size) {
                        val node = kids.getItem(i)
                        val limits = node["Limits"]
                        val limit =
                            if (limits.type == PDFObject.TYPE_ARRAY) limits.getItem(1).asInt else lastPageIndex
                        parsePageLabels(list, node, limit)
                        i++
                    }
                }
            }
        }
    }
}
