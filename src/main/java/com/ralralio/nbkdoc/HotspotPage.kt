package com.ralralio.nbkdoc

import app.links.Hotspot
import com.ralralio.pdfengine.PDFPage

class HotspotPage(var active: Boolean, val left: Int, val top: Int, val right: Int, val bottom: Int) : PDFPage() {

  /**
   * Read from the page's link annotations once, on first access.
   */
  val hotspots: Lazy<List<Hotspot>> = lazy { IBKPageHotspots(this).hotspots() }

}
