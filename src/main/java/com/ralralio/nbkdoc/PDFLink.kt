/*
 * Turns a PDF link annotation or outline entry into a hotspot. parseLink reads the annotation's
 * action, or its Dest entry, and builds a PDFLink for a URI, a launched file or a jump within the
 * document, with its rectangle scaled to the page's crop box. For a jump by name the page stays
 * unresolved until resolvePageIndex searches the catalog and caches the result. Links pass between
 * components as a Parcel, and the read order must mirror writeToParcel.
 */
package com.ralralio.nbkdoc

import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.ralralio.media.Hyperlink
import com.ralralio.pdfengine.PDFDocument
import com.ralralio.pdfengine.PDFObject
import app.links.Hotspot
import java.io.File
import common.fileExtension
import playback.UriChecks

internal class PDFLink : Hotspot {

  /**
   * Page jumps have no URI. For every other type, target holds a mailto or tel string, a URI with
   * a scheme, or a file URI built by parseLink.
   */
  override val uri: Uri?
    get() = if (type != Hyperlink.Type.GOTO_PAGE) Uri.parse(target) else null

  override val bounds: RectF
    get() = rect

  override fun getRotation(): Int {
    return 0
  }

  /**
   * Page index within the document; -1 marks a named destination that has not been looked up yet.
   */
  var destIndex: Int

  /**
   * Result of pageResolver, -1 until resolvePageIndex sets it.
   */
  var pageIndex: Int

  override val type: Hyperlink.Type

  override val annotFlags: Int
    get() = 0

  val target: String

  override val rect: RectF

  constructor(type: Hyperlink.Type, destIndex: Int, pageIndex: Int, target: String, rect: RectF) {
    this.type = type
    this.destIndex = destIndex
    this.pageIndex = pageIndex
    this.target = target
    this.rect = rect
  }

  /**
   * Reads the fields in the order writeToParcel writes them. The type is restored by ordinal, and
   * a missing string or rect becomes "" or an empty RectF.
   */
  constructor(`in`: Parcel) : this(Hyperlink.Type.values()[`in`.readInt()], `in`.readInt(), `in`.readInt(), `in`.readString() ?: "", `in`.readParcelable(RectF::class.java.classLoader) ?: RectF())

  override fun transform(matrix: Matrix): PDFLink {
    if (matrix.isIdentity) return this
    val bounds = RectF(rect)
    // The copy holds the same RectF object as bounds, so mapping bounds afterwards moves only the
    // copy's rect and leaves this link's rect unchanged.
    val link = PDFLink(type, destIndex, pageIndex, target, bounds)
    matrix.mapRect(bounds)
    return link
  }

  // PDFObject type 6 is a dictionary, type 5 an array.
  override fun resolvePageIndex(pdfDoc: PDFDocument, pageResolver: (Int) -> Int): Int {
    // Only unresolved page jumps do any work; every other case returns the stored pageIndex
    // unchanged.
    if (pageIndex < 0 && type == Hyperlink.Type.GOTO_PAGE) {
      // A negative destIndex marks a named jump. The search tries the catalog's Names/Dests name
      // tree first, then the catalog's Dests dictionary, whose value is either an array or a
      // dictionary holding the array under D.
      if (destIndex < 0) {
        var index = 0
        val catalog = pdfDoc.catalog
        val names = catalog.get("Names")
        val destTree = if (names.type == PDFObject.TYPE_DICT) names.get("Dests") else null
        val destResolved = if (destTree != null && destTree.type == PDFObject.TYPE_DICT) locateInArray(destTree, target) else null
        if (destResolved != null && destResolved.type == PDFObject.TYPE_ARRAY) {
          index = pdfDoc.findPageIndex(destResolved.getItem(0))
        } else {
          val dest = catalog.get("Dests")
          if (dest.type == PDFObject.TYPE_DICT) {
            val destValue = dest.get(target)
            when (destValue.type) {
              PDFObject.TYPE_ARRAY -> {
                index = pdfDoc.findPageIndex(destValue.getItem(0))
              }
              PDFObject.TYPE_DICT -> {
                val d = destValue.get("D")
                if (d.type == PDFObject.TYPE_ARRAY) {
                  index = pdfDoc.findPageIndex(d.getItem(0))
                }
              }
            }
          }
        }
        // Caches the lookup so later calls skip the search. Because index starts at 0, a name
        // found in neither place is stored as 0.
        destIndex = index
        if (index >= 0) {
          pageIndex = pageResolver(index)
        }
      } else {
        // An explicit destination already got its index in parseGoto, so only the mapping through
        // pageResolver remains.
        pageIndex = pageResolver(destIndex)
      }
    }
    return pageIndex
  }

  override fun toString(): String {
    return if (pageIndex >= 0) Integer.toString(pageIndex) else target
  }

  override fun writeToParcel(out: Parcel, flags: Int) {
    out.writeInt(type.ordinal)
    out.writeInt(destIndex)
    out.writeInt(pageIndex)
    out.writeString(target)
    out.writeParcelable(rect, flags)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {

    // A string is a named destination, an array an explicit destination array.
    private fun parseGoto(document: PDFDocument, dest: PDFObject, rectParser: () -> RectF): PDFLink? = when (dest.type) {
      // A named jump keeps the name as target, with both indexes -1 until resolvePageIndex runs.
      PDFObject.TYPE_STRING -> PDFLink(Hyperlink.Type.GOTO_PAGE, -1, -1, dest.toString(), rectParser())
      // The first array element is the page reference, so an explicit destination gets its
      // document index at once and an empty target.
      PDFObject.TYPE_ARRAY -> PDFLink(Hyperlink.Type.GOTO_PAGE, document.findPageIndex(dest.getItem(0)), -1, "", rectParser())
      else -> null
    }

    /**
     * Returns file unchanged only when its canonical path is the base folder or lies under it,
     * otherwise null; a null base means the current directory. Example: for base /docs,
     * /docs/../etc/x becomes /etc/x, which does not start with "/docs/", so the result is null.
     * The added separator stops /docs2 from matching /docs.
     */
    private fun containedIn(base: File?, file: File): File? {
      val baseDir = (base ?: File("")).canonicalFile
      val resolved = file.canonicalFile
      val prefix = if (baseDir.path.endsWith(File.separator)) baseDir.path else baseDir.path + File.separator
      return if (resolved == baseDir || resolved.path.startsWith(prefix)) file else null
    }

    /**
     * Searches a name tree. The Limits strings bound the names a node can hold, Kids are searched
     * depth first and the first hit wins, and a leaf's Names array alternates keys and values. A
     * match returns an explicit array or the D entry of a dictionary value; any other value
     * returns null.
     */
    private fun locateInArray(dict: PDFObject, name: String): PDFObject? {
      val limits = dict.get("Limits")
      if (limits.type == PDFObject.TYPE_ARRAY) {
        val lower = limits.getItem(0).toString()
        val upper = limits.getItem(1).toString()
        if (name < lower || name > upper) {
          return null
        }
      }
      val kids = dict.get("Kids")
      if (kids.type == PDFObject.TYPE_ARRAY) {
        return (0 until kids.size())
            .asSequence()
            .map { kids.getItem(it) }
            .filter { it.type == PDFObject.TYPE_DICT }
            .mapNotNull { locateInArray(it, name) }
            .firstOrNull()
      }
      val names = dict.get("Names")
      if (names.type == PDFObject.TYPE_ARRAY) {
        val n = names.size()
        var i = 0
        // Stopping at n - 1 keeps i + 1 in range when the array ends with a key that has no value.
        while (i < n - 1) {
          if (names.getItem(i).toString() == name) {
            val dest = names.getItem(i + 1)
            when (dest.type) {
              PDFObject.TYPE_ARRAY -> return dest
              PDFObject.TYPE_DICT -> return dest.get("D")
              else -> return null
            }
          }
          i += 2
        }
      }
      return null
    }

    fun parseLink(document: PDFDocument, annotDict: PDFObject, pageCropBox: FloatArray?): PDFLink? {
      // Runs only when a link is actually built. It scales Rect to fractions of the crop box and
      // turns y from bottom-up to top-down; without a crop box the rect stays empty. Example: crop
      // [0,0,600,800] and Rect [100,700,200,750] give left 0.167, top (800-750)/800 = 0.0625,
      // right 0.333 and bottom 0.125.
      val srcRectParser: () -> RectF = {
        val srcRect = RectF()
        if (pageCropBox != null) {
          val rect = annotDict.get("Rect")
          if (rect.type == PDFObject.TYPE_ARRAY) {
            val l = rect.getItem(0).asFloat
            val t = rect.getItem(1).asFloat
            val r = rect.getItem(2).asFloat
            val b = rect.getItem(3).asFloat
            // min and max put the corners in order, whatever order Rect lists them in.
            val x0 = Math.min(l, r)
            val y0 = Math.min(t, b)
            val x1 = Math.max(l, r)
            val y1 = Math.max(t, b)
            val pageWidth = pageCropBox[2] - pageCropBox[0]
            val pageHeight = pageCropBox[3] - pageCropBox[1]
            srcRect.set(
                    (x0 - pageCropBox[0]) / pageWidth, (pageHeight - y1 + pageCropBox[1]) / pageHeight, (x1 - pageCropBox[0]) / pageWidth, (pageHeight - y0 + pageCropBox[1]) / pageHeight)
          }
        }
        srcRect
      }
      val action = annotDict.get("A")
      if (action.type == PDFObject.TYPE_DICT) {
        val subtype = action.get("S").toString()
        // Action subtypes other than these three fall through to return null.
        when (subtype) {
          "URI" -> {
            var uri = action.get("URI").toString()
            // Mail and phone links return before the extension check and the path handling.
            if (uri.startsWith("mailto:") || uri.startsWith("tel:")) {
              return PDFLink(Hyperlink.Type.EXTERNAL, -1, -1, uri, srcRectParser())
            }
            // The extension picks the type: the embedded lists first, then the popup lists,
            // otherwise external.
            val ext = fileExtension(uri).lowercase()
            val linkType = when {
              ext in UriChecks.embeddedExtensions || ext in UriChecks.embeddedExtensionsAlt ->
                Hyperlink.Type.EMBEDDED
              ext in UriChecks.popupExtensions || ext in UriChecks.popupExtensionsAlt ->
                Hyperlink.Type.POPUP
              else -> Hyperlink.Type.EXTERNAL
            }
            // Without a scheme, the URI is a path relative to the PDF's folder. If it resolves
            // outside that folder, no link is made.
            if (!uri.contains("://")) {
              val base = document.file.parentFile
              val file = containedIn(base, File(base, uri)) ?: return null
              uri = Uri.fromFile(file).toString()
            }
            return PDFLink(linkType, -1, -1, uri, srcRectParser())
          }
          "GoTo" ->
            return parseGoto(document, action.get("D"), srcRectParser)
          "Launch" -> {
            val dosPath = action.get("F").get("F").toString()
            // Both slash forms become the platform separator. A leading separator makes the path
            // absolute, but it must still pass the folder check.
            val path = dosPath.replace("\\", File.separator).replace('/', File.separatorChar)
            val base = document.file.parentFile
            val file = containedIn(base, if (path.startsWith(File.separator)) File(path) else File(base, path)) ?: return null
            val ext = fileExtension(path).lowercase()
            val linkType = when {
              ext in UriChecks.embeddedExtensions || ext in UriChecks.embeddedExtensionsAlt ->
                Hyperlink.Type.EMBEDDED
              ext in UriChecks.popupExtensions || ext in UriChecks.popupExtensionsAlt ->
                Hyperlink.Type.POPUP
              else -> Hyperlink.Type.EXTERNAL
            }
            return PDFLink(linkType, -1, -1, Uri.fromFile(file).toString(), srcRectParser())
          }
        }
      } else {
        // Without an action dictionary, a Dest entry is read as a jump in the same way as a GoTo
        // action.
        val dest = annotDict.get("Dest")
        // Type 7 means the entry is absent.
        if (dest.type != PDFObject.TYPE_NULL) {
          return parseGoto(document, dest, srcRectParser)
        }
      }
      return null
    }

    @JvmField
    val CREATOR: Parcelable.Creator<PDFLink> = object: Parcelable.Creator<PDFLink> {
      // Rebuilds the link through the Parcel constructor, which reads the fields in
      // writeToParcel's order.
      override fun createFromParcel(p: Parcel): PDFLink {
        return PDFLink(p)
      }

      override fun newArray(size: Int): Array<PDFLink?> {
        return arrayOfNulls(size)
      }
    }
  }

}
