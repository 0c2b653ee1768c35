/*
 * Collects a page's link annotations as PDFLink objects. It reads the page dictionary's Annots
 * array, keeps the entries whose Subtype is Link, and parses each against the crop box, dropping
 * any that parseLink returns as null. The result is empty when the page's document yields null or
 * Annots is not an array.
 */
package com.ralralio.nbkdoc

import com.ralralio.pdfengine.PDFObject

private val isLinkAnnotation: (PDFObject) -> Boolean = { it["Subtype"].toString() == "Link" }

internal class IBKPageHotspots(private val page: HotspotPage) {

    fun hotspots(): List<PDFLink> {
        val doc = page.document.get() ?: return emptyList()
        val annots = page.pageDict["Annots"]
        val box = page.cropBox.value
        val result = mutableListOf<PDFLink>()
        if (annots.type == PDFObject.TYPE_ARRAY) {
            for (annot in annots.arrayItems().filter(isLinkAnnotation)) {
                val link = PDFLink.parseLink(doc, annot, box)
                if (link != null) result.add(link)
            }
        }
        return result
    }
}
