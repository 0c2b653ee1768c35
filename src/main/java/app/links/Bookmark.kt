package app.links

import com.ralralio.media.Hyperlink

/** A bookmarked place in a book: the page's title and the link to it. */
class Bookmark(val title: String, val link: Hyperlink)
