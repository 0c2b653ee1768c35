package app.links

import android.graphics.Matrix
import android.graphics.RectF
import com.ralralio.media.MediaHotspot
import com.ralralio.pdfengine.PDFDocument

/**
 * A link on a page: its rect and bounds are in page units (0..1, y down). The size an embedded
 * player asks for comes from the uri's w and h query parameters, as in UriHotspot.
 */
interface Hotspot : MediaHotspot {
  override val rect: RectF
  val bounds: RectF
  val annotFlags: Int

  fun getRotation(): Int

  fun transform(matrix: Matrix): Hotspot

  fun resolvePageIndex(pdfDoc: PDFDocument, pageResolver: (Int) -> Int): Int

  fun toPolygon(): RectF = bounds

  override val width: Int
    get() = uri?.getQueryParameter("w")?.toIntOrNull() ?: 0

  override val height: Int
    get() = uri?.getQueryParameter("h")?.toIntOrNull() ?: 0
}
