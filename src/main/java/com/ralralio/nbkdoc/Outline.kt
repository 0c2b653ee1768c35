/*
 * Describes a document's table of contents as a titled tree of items, each with an optional link
 * and child items.
 */
package com.ralralio.nbkdoc

import com.ralralio.media.Hyperlink

interface Outline {

  val title: String

  val items: List<OutlineItem>

  interface OutlineItem {

    val title: String

    val link: Hyperlink?

    val children: List<OutlineItem>
  }
}
