/*
 * Writes the fixed PDF that the viewer, search and media tests open. Each page gets one line of
 * text from texts, and then link annotations, an outline and a page-labels number tree are
 * attached before the file is saved. Other tests assert on the exact strings, rectangles and page
 * indices set here, so changing any of them changes what they expect.
 */
package com.ralralio.nbkdoc

import java.io.File
import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSDictionary
import org.apache.pdfbox.cos.COSInteger
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSString
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem

/**
 * A small book for the tests, made with PDFBox: three pages labelled i, ii, p1; an outline
 * (Intro on page 0, Body on page 1); on page 0 a link to page 2 and a web link; on page 1 a
 * mailto link with a cc; some text.
 */
object TestBook {
  /**
   * Index i is the text of page i. The middle string carries the upper- and lower-case hello and
   * the accented ö that the search tests depend on.
   */
  val texts = listOf("Intro page", "Hello wörld, hello again", "The end")

  fun make(file: File): File {
    PDDocument().use { doc ->
      val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
      val pages = texts.map { text ->
        PDPage(PDRectangle.LETTER).also { page ->
          doc.addPage(page)
          PDPageContentStream(doc, page).use {
            it.beginText()
            it.setFont(font, 24f)
            // These are PDF points measured from the bottom-left of the 612 x 792 Letter page, so
            // the text sits near the top.
            it.newLineAtOffset(72f, 700f)
            it.showText(text)
            it.endText()
          }
        }
      }
      fun dest(index: Int) = PDPageFitDestination().apply { page = pages[index] }
      pages[0].annotations = listOf(
        PDAnnotationLink().apply {
          // PDRectangle takes x, y, width, height, so this link spans y 600 to 640, the range
          // IBKDocumentTest turns into a top-down rect.
          rectangle = PDRectangle(72f, 600f, 200f, 40f)
          action = PDActionGoTo().apply { destination = dest(2) }
        },
        PDAnnotationLink().apply {
          rectangle = PDRectangle(72f, 500f, 200f, 40f)
          action = PDActionURI().apply { uri = "http://localhost/info" }
        }
      )
      pages[1].annotations = listOf(PDAnnotationLink().apply {
        rectangle = PDRectangle(72f, 500f, 200f, 40f)
        action = PDActionURI().apply { uri = "mailto:harbour@example.org?subject=Tides&cc=pilot@example.org" }
      })
      val outline = PDDocumentOutline()
      for ((title, index) in listOf("Intro" to 0, "Body" to 1)) {
        outline.addLast(PDOutlineItem().apply {
          this.title = title
          destination = dest(index)
        })
      }
      doc.documentCatalog.documentOutline = outline
      val nums = COSArray()
      nums.add(COSInteger.get(0))
      // Number-tree pairs of start page and style: from page 0, lowercase roman (i, ii); from page
      // 2, decimal with prefix p, counting again from 1.
      nums.add(COSDictionary().apply { setItem(COSName.S, COSName.getPDFName("r")) })
      nums.add(COSInteger.get(2))
      nums.add(COSDictionary().apply {
        setItem(COSName.S, COSName.getPDFName("D"))
        setItem(COSName.P, COSString("p"))
      })
      doc.documentCatalog.cosObject.setItem(COSName.PAGE_LABELS, COSDictionary().apply { setItem(COSName.NUMS, nums) })
      doc.save(file)
    }
    return file
  }
}
