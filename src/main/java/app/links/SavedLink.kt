package app.links

import com.ralralio.media.Hyperlink

/** A link that keeps as text in the preferences, to come back to its place in a later session. */
interface SavedLink : Hyperlink {
  fun toPrefString(): String

  object Parser {
    /** The link that a toPrefString text stands for, or null for any other text. */
    fun parse(text: String): Hyperlink? =
      if (text.startsWith("page:")) text.substring(5).toIntOrNull()?.let { PageLink(it) } else null
  }
}
