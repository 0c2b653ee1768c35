/*
 * Holds one native page handle, handed over by PDFDocument.openPage, and exposes rendering,
 * crop-box geometry, the page dictionary and text search. A page object can be reused: open
 * releases the previous handle before taking the new one. close, or finalize as a fallback,
 * releases the current handle and zeroes it. The owning document is held only weakly, so a page
 * does not keep it alive.
 */
package com.ralralio.pdfengine

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import com.ralralio.cotg.Cotg
import java.io.Closeable
import java.lang.ref.WeakReference

open class PDFPage : Closeable {
  class SearchResult(val text: String, val rects: List<RectF>)

  private external fun drawPage(
    handle: Long, pageNum: Int, assetManager: AssetManager,
    bitmap: Bitmap, matrix: FloatArray?
  )

  private external fun getPageCropBox(handle: Long, box: FloatArray)

  private external fun getPageDict(handle: Long): Any?

  private external fun releasePage(handle: Long)

  private external fun searchText(
    handle: Long, text: String, flags: Int,
    output: Array<Any?>
  ): Int

  var handle: Long = 0
  var document: WeakReference<PDFDocument> = WeakReference(null)
  /**
   * The box is filled only once, on first access, from whichever handle is current at that moment.
   */
  val cropBox = lazy {
    val box = FloatArray(4)
    fillCropBox(this, handle, box)
    box
  }

  val pageDict: PDFObject
    get() {
      return PDFObject(getPageDict(handle))
    }

  val cropBoxRect: RectF
    get() {
      val box = cropBox.value
      // The rect is moved to the origin, so a box of [10, 20, 110, 220] gives a 100 by 200 rect at
      // (0, 0).
      return RectF(0f, 0f, box[2] - box[0], box[3] - box[1])
    }

  fun open(pdfDocument: PDFDocument, pageHandle: Long) {
    if (handle != 0L) {
      releasePage(handle)
    }
    handle = pageHandle
    document = WeakReference(pdfDocument)
  }

  override fun close() {
    if (handle != 0L) {
      releasePage(handle)
      handle = 0
    }
  }

  protected fun finalize() {
    close()
  }

  fun render(cotg: Cotg, width: Int, height: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // The bitmap is painted white first, so any area the native draw leaves untouched shows as
    // white.
    bitmap.eraseColor(Color.WHITE)
    drawPage(handle, 0, cotg.assets, bitmap, null)
    return bitmap
  }

  fun search(text: String, flags: Int): List<SearchResult> {
    val output = arrayOfNulls<Any?>(3)
    val matchCount = searchText(handle, text, flags, output)
    if (matchCount > 0) {
      // The native call fills three slots: the match texts, a rect count for each match, and a
      // flat float array with four values per rect.
      val matchText = output[0] as Array<String>
      val lineCounts = output[1] as IntArray
      val matchRc = output[2] as FloatArray
      val matches = ArrayList<SearchResult>(matchCount)
      var idx = 0
      for (matchIndex in 0 until matchCount) {
        val lineIdx = lineCounts[matchIndex]
        val lineRects = ArrayList<RectF>(lineIdx)
        for (lineIndex in 0 until lineIdx) {
          // idx runs across all matches, so counts of [2, 1] read floats 0 to 7 for the first
          // match and 8 to 11 for the second. Each vertical value becomes 1 - y with top and
          // bottom swapped, so [0.1, 0.2, 0.5, 0.3] becomes RectF(0.1, 0.7, 0.5, 0.8).
          val rc = RectF(matchRc[idx], 1f - matchRc[idx + 3], matchRc[idx + 2], 1f - matchRc[idx + 1])
          idx += 4
          lineRects.add(rc)
        }
        matches.add(SearchResult(matchText[matchIndex], lineRects))
      }
      return matches
    }
    return emptyList()
  }

  companion object {
    init {
      System.loadLibrary("c++_shared")
      System.loadLibrary("pdfengine")
    }

    /**
     * Gives the lazy crop-box initializer a way to reach the private native getter.
     */
    @JvmStatic fun fillCropBox(obj: PDFPage, handle: Long, box: FloatArray) {
      obj.getPageCropBox(handle, box)
    }
  }
}
