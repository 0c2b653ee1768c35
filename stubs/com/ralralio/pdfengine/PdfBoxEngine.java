/*
 * Stand-in for the native PDF engine (libpdfengine): the document, object and page side of its JNI
 * surface, done with PDFBox. The Robolectric shadows ShadowPDFDocument, ShadowPDFObject and
 * ShadowPDFPage route the `external` functions of the Kotlin classes here.
 *
 * Handles: documents and pages get plain ids; PDF arrays get even ids and dictionaries odd ids (as
 * PDFObject.typeOf expects), one id per COS object while any PDFObject still holds it.
 */
package com.ralralio.pdfengine;

import android.graphics.Bitmap;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public final class PdfBoxEngine {
  private PdfBoxEngine() {}

  static final class Doc {
    final PDDocument pdf;
    PDFRenderer renderer;
    /** Page index to the title of the outline item that starts there (built by buildOutlineMap). */
    final TreeMap<Integer, String> outlineMap = new TreeMap<>();

    Doc(PDDocument pdf) {
      this.pdf = pdf;
    }
  }

  static final class Page {
    final Doc doc;
    final PDPage page;
    final int index;

    Page(Doc doc, PDPage page, int index) {
      this.doc = doc;
      this.page = page;
      this.index = index;
    }
  }

  private static long nextId = 16;
  private static final Map<Long, Doc> docs = new HashMap<>();
  private static final Map<Long, Page> pages = new HashMap<>();
  private static final Map<Long, COSBase> objects = new HashMap<>();
  private static final Map<Long, Integer> objectRefs = new HashMap<>();
  private static final Map<COSBase, Long> objectIds = new IdentityHashMap<>();

  // ---- documents

  static synchronized long loadPDF(String path) {
    try {
      long id = nextId += 2;
      docs.put(id, new Doc(Loader.loadPDF(new File(path))));
      return id;
    } catch (IOException e) {
      return 0;
    }
  }

  static synchronized Doc doc(long handle) {
    return docs.get(handle);
  }

  static synchronized void unloadPDF(long handle) {
    Doc doc = docs.remove(handle);
    if (doc != null) {
      try {
        doc.pdf.close();
      } catch (IOException ignored) {
        // already closed
      }
    }
  }

  static Object getCatalog(long handle) {
    return wrap(doc(handle).pdf.getDocumentCatalog().getCOSObject());
  }

  static int pageCount(long handle) {
    return doc(handle).pdf.getNumberOfPages();
  }

  static synchronized long getPDFPage(long handle, int pageIndex) {
    Doc doc = docs.get(handle);
    if (doc == null || pageIndex < 0 || pageIndex >= doc.pdf.getNumberOfPages()) {
      return 0;
    }
    long id = nextId += 2;
    pages.put(id, new Page(doc, doc.pdf.getPage(pageIndex), pageIndex));
    return id;
  }

  static int getPageIndex(long handle, long pageRef) {
    COSBase ref = object(pageRef);
    if (!(ref instanceof COSDictionary)) {
      return -1;
    }
    return doc(handle).pdf.getPages().indexOf(new PDPage((COSDictionary) ref));
  }

  /** Maps each page an outline item points at to the item's title, depth first. */
  static void buildOutlineMap(long handle) {
    Doc doc = doc(handle);
    doc.outlineMap.clear();
    PDOutlineNode root = doc.pdf.getDocumentCatalog().getDocumentOutline();
    if (root != null) {
      addOutline(doc, root);
    }
  }

  private static void addOutline(Doc doc, PDOutlineNode node) {
    for (PDOutlineItem item : node.children()) {
      try {
        PDPage page = item.findDestinationPage(doc.pdf);
        if (page != null) {
          int index = doc.pdf.getPages().indexOf(page);
          if (index >= 0 && !doc.outlineMap.containsKey(index)) {
            doc.outlineMap.put(index, item.getTitle() == null ? "" : item.getTitle());
          }
        }
      } catch (IOException ignored) {
        // an item without a usable destination names no page
      }
      addOutline(doc, item);
    }
  }

  /** The title of the section a page is in: the last outline entry at or before it. */
  static String getPageOutline(long handle, int index) {
    Map.Entry<Integer, String> entry = doc(handle).outlineMap.floorEntry(index);
    return entry == null ? null : entry.getValue();
  }

  // ---- objects

  static synchronized COSBase object(long handle) {
    return objects.get(handle);
  }

  /** A COS value as the engine hands it to PDFObject: null, Boolean, Int, Float, String or a handle. */
  static synchronized Object wrap(COSBase base) {
    if (base instanceof COSObject) {
      base = ((COSObject) base).getObject();
    }
    if (base == null) {
      return null;
    } else if (base instanceof COSBoolean) {
      return ((COSBoolean) base).getValue();
    } else if (base instanceof COSInteger) {
      return ((COSInteger) base).intValue();
    } else if (base instanceof COSFloat) {
      return ((COSFloat) base).floatValue();
    } else if (base instanceof COSName) {
      return ((COSName) base).getName();
    } else if (base instanceof COSString) {
      return ((COSString) base).getString();
    } else if (base instanceof COSArray || base instanceof COSDictionary) {
      Long id = objectIds.get(base);
      if (id == null) {
        id = (nextId += 2) + (base instanceof COSDictionary ? 1 : 0);
        objectIds.put(base, id);
        objects.put(id, base);
      }
      objectRefs.merge(id, 1, Integer::sum);
      return id;
    }
    return null;
  }

  static synchronized void releaseObject(long handle) {
    Integer refs = objectRefs.get(handle);
    if (refs == null) {
      return;
    }
    if (refs > 1) {
      objectRefs.put(handle, refs - 1);
    } else {
      objectRefs.remove(handle);
      objectIds.remove(objects.remove(handle));
    }
  }

  static int getArrayCount(long handle) {
    COSBase base = object(handle);
    return base instanceof COSArray ? ((COSArray) base).size() : 0;
  }

  static Object getArrayItem(long handle, int index) {
    COSBase base = object(handle);
    if (base instanceof COSArray && index >= 0 && index < ((COSArray) base).size()) {
      return wrap(((COSArray) base).get(index));
    }
    return null;
  }

  static Object getDictItem(long handle, String key) {
    COSBase base = object(handle);
    if (base instanceof COSDictionary && key != null) {
      return wrap(((COSDictionary) base).getDictionaryObject(COSName.getPDFName(key)));
    }
    return null;
  }

  // ---- pages

  static synchronized Page page(long handle) {
    return pages.get(handle);
  }

  static synchronized void releasePage(long handle) {
    pages.remove(handle);
  }

  static void getPageCropBox(long handle, float[] box) {
    PDRectangle crop = page(handle).page.getCropBox();
    box[0] = crop.getLowerLeftX();
    box[1] = crop.getLowerLeftY();
    box[2] = crop.getUpperRightX();
    box[3] = crop.getUpperRightY();
  }

  static Object getPageDict(long handle) {
    return wrap(page(handle).page.getCOSObject());
  }

  /**
   * Draws the page into the bitmap: the whole crop box scaled to the bitmap when matrix is null,
   * else through the matrix (Android's nine values, from crop-box points to bitmap pixels).
   */
  static void drawPage(long handle, Bitmap bitmap, float[] matrix) {
    Page page = page(handle);
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    image.setRGB(0, 0, width, height, pixels, 0, width);
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setBackground(new Color(0, 0, 0, 0));
    PDRectangle crop = page.page.getCropBox();
    float scaleX = width / crop.getWidth();
    float scaleY = height / crop.getHeight();
    if (matrix != null) {
      g.transform(new AffineTransform(matrix[0], matrix[3], matrix[1], matrix[4], matrix[2], matrix[5]));
      scaleX = 1f;
      scaleY = 1f;
    }
    try {
      synchronized (page.doc) {
        if (page.doc.renderer == null) {
          page.doc.renderer = new PDFRenderer(page.doc.pdf);
        }
        page.doc.renderer.renderPageToGraphics(page.index, g, scaleX, scaleY);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      g.dispose();
    }
    image.getRGB(0, 0, width, height, pixels, 0, width);
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
  }

  /** The page's characters in reading order, each with its glyph (null for separators). */
  private static final class PageText extends PDFTextStripper {
    final StringBuilder text = new StringBuilder();
    final List<TextPosition> glyphs = new ArrayList<>();

    @Override
    protected void writeString(String string, List<TextPosition> positions) {
      for (TextPosition position : positions) {
        String unicode = position.getUnicode();
        for (int i = 0; i < unicode.length(); i++) {
          text.append(unicode.charAt(i));
          glyphs.add(position);
        }
      }
    }

    @Override
    protected void writeWordSeparator() {
      text.append(' ');
      glyphs.add(null);
    }

    @Override
    protected void writeLineSeparator() {
      text.append('\n');
      glyphs.add(null);
    }
  }

  /** One char folded as the flags ask: 1 keeps case, 4 keeps accents. */
  private static char fold(char c, int flags) {
    if ((flags & 4) == 0) {
      String plain = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD)
          .replaceAll("\\p{M}", "");
      if (!plain.isEmpty()) {
        c = plain.charAt(0);
      }
    }
    return (flags & 1) == 0 ? Character.toLowerCase(c) : c;
  }

  private static boolean isWordChar(CharSequence s, int i) {
    return i >= 0 && i < s.length() && Character.isLetterOrDigit(s.charAt(i));
  }

  /**
   * Finds text on the page. Flags: 1 case-sensitive, 2 whole word, 4 accent-sensitive. Fills
   * output with the matched texts, the rect count of each match (one rect per line) and four floats
   * per rect (left, bottom, right, top), page-normalised with y going up. Returns the match count.
   */
  static int searchText(long handle, String needle, int flags, Object[] output) throws IOException {
    Page page = page(handle);
    PageText stripper = new PageText();
    stripper.setStartPage(page.index + 1);
    stripper.setEndPage(page.index + 1);
    stripper.setSortByPosition(true);
    stripper.getText(page.doc.pdf);

    StringBuilder hay = new StringBuilder(stripper.text.length());
    for (int i = 0; i < stripper.text.length(); i++) {
      hay.append(fold(stripper.text.charAt(i), flags));
    }
    StringBuilder key = new StringBuilder(needle.length());
    for (int i = 0; i < needle.length(); i++) {
      key.append(fold(needle.charAt(i), flags));
    }
    if (key.length() == 0) {
      return 0;
    }
    PDRectangle crop = page.page.getCropBox();
    float width = crop.getWidth();
    float height = crop.getHeight();
    List<String> texts = new ArrayList<>();
    List<Integer> counts = new ArrayList<>();
    List<Float> rects = new ArrayList<>();
    int from = 0;
    int at;
    while ((at = hay.indexOf(key.toString(), from)) >= 0) {
      int end = at + key.length();
      from = at + 1;
      if ((flags & 2) != 0 && (isWordChar(hay, at - 1) || isWordChar(hay, end))) {
        continue;
      }
      int count = 0;
      float[] line = null;
      for (int i = at; i < end; i++) {
        TextPosition glyph = stripper.glyphs.get(i);
        if (glyph == null) {
          continue;
        }
        float left = glyph.getXDirAdj();
        float right = left + glyph.getWidthDirAdj();
        float top = glyph.getYDirAdj() - glyph.getHeightDir();
        float bottom = glyph.getYDirAdj();
        if (line != null && Math.abs(line[3] - bottom) < glyph.getHeightDir() / 2) {
          line[0] = Math.min(line[0], left);
          line[1] = Math.min(line[1], top);
          line[2] = Math.max(line[2], right);
        } else {
          if (line != null) {
            addRect(rects, line, width, height);
            count++;
          }
          line = new float[] {left, top, right, bottom};
        }
      }
      if (line != null) {
        addRect(rects, line, width, height);
        count++;
      }
      texts.add(stripper.text.substring(at, end));
      counts.add(count);
    }
    output[0] = texts.toArray(new String[0]);
    int[] countArray = new int[counts.size()];
    for (int i = 0; i < countArray.length; i++) {
      countArray[i] = counts.get(i);
    }
    output[1] = countArray;
    float[] rectArray = new float[rects.size()];
    for (int i = 0; i < rectArray.length; i++) {
      rectArray[i] = rects.get(i);
    }
    output[2] = rectArray;
    return texts.size();
  }

  /** line is left, top, right, bottom in points from the top-left. */
  private static void addRect(List<Float> rects, float[] line, float width, float height) {
    rects.add(line[0] / width);
    rects.add(1f - line[3] / height);
    rects.add(line[2] / width);
    rects.add(1f - line[1] / height);
  }
}
