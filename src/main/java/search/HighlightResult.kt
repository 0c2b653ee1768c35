package search

import android.graphics.RectF
import app.links.PageLink

/** A hit on a page with the rects to highlight there, in page units (0..1, y down). */
class HighlightResult(label: String, link: PageLink, val rects: List<RectF>) : SearchResult(label, link)
