/*
 * Acts as the root of an outline: its title is supplied by the caller rather than read from the
 * node, items are the root node's children, and the root has no link.
 */
package com.ralralio.nbkdoc

import com.ralralio.media.Hyperlink
import com.ralralio.pdfengine.PDFDocument
import com.ralralio.pdfengine.PDFObject

class OutlineRoot(
    document: PDFDocument,
    override val title: String,
    node: PDFObject
) : OutlineNode(document, node), Outline {

  override val items: List<Outline.OutlineItem>
    get() {
      return children
    }

  override val link: Hyperlink?
    get() {
      return null
    }
}
