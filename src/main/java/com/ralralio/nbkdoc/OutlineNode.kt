/*
 * Exposes one PDF outline dictionary as an outline item, reading its title, link and children from
 * the node each time they are asked for. It holds the document only weakly, so once the document
 * is gone, link returns null and children is empty.
 */
package com.ralralio.nbkdoc

import com.ralralio.media.Hyperlink
import com.ralralio.pdfengine.PDFDocument
import com.ralralio.pdfengine.PDFObject
import java.lang.ref.WeakReference

open class OutlineNode(document: PDFDocument, val node: PDFObject) : Outline.OutlineItem {

  /**
   * Weak, so that outline items do not keep the document alive.
   */
  private val documentRef = WeakReference(document)

  override val title: String
    get() {
      return node.get("Title").toString()
    }

  override val link: Hyperlink?
    get() {
      val document: PDFDocument? = documentRef.get()
      // A null crop box means the link's rectangle stays empty, since outline entries have no area
      // on a page.
      return if (document != null) PDFLink.parseLink(document, node, null) else null
    }

  final override val children: List<Outline.OutlineItem>
    get() {
      val document: PDFDocument? = documentRef.get()
      if (document != null) {
        val list = ArrayList<Outline.OutlineItem>()
        var item = node.get("First")
        // The walk ends at the first entry that is not a dictionary, such as a missing Next.
        while (item.type == PDFObject.TYPE_DICT) {
          list.add(OutlineNode(document, item))
          item = item.get("Next")
        }
        return list
      }
      return emptyList()
    }
}
