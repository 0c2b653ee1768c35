/*
 * Decides whether a PDF object is a link annotation by checking that its Subtype entry equals
 * "Link".
 */
package com.ralralio.nbkdoc

import com.ralralio.pdfengine.PDFObject

private object LinkAnnotPredicate : (PDFObject) -> Boolean {
  override fun invoke(obj: PDFObject): Boolean {
    return (obj.get("Subtype") as Any) == "Link"
  }
}
