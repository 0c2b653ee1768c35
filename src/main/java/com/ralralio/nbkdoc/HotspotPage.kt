package com.ralralio.nbkdoc

import com.ralralio.pdfengine.PDFPage

internal class HotspotPage(var active: Boolean, val left: Int, val top: Int, val right: Int, val bottom: Int) : PDFPage() {

  /**
   * PageHotspots is created now, but it runs only once, on first access.
   */
  val hotspots: Lazy<Any?> = lazy(PageHotspots(this))

}
